package com.fenlarex.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// The part of a device's WebView that Robolectric lacks: an installed WebView package and a
// ServiceWorkerController. robolectric.properties registers this shadow for every test.
@Implements(ServiceWorkerController.class)
public class DeviceWebView {
  // No page loads here, so the client that Capacitor sets is never asked for a response.
  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {}
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }

  // Starts MainActivity as Android does: created, started, resumed and visible.
  static ActivityController<MainActivity> start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }
}
