/*
 * Checks what MainActivity does once started: its own WebViewClient, colours, loader, progress
 * bar, link handling and back button. Each test gets a freshly launched activity and then drives
 * the client's callbacks directly. It advances the main looper to run animations and reads results
 * through Robolectric shadows. Views in the content frame are found by position: the WebView's
 * parent, the loader right after it, and the progress bar as the last child.
 */
package com.fenlarex.app;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Expected colour of both system bars and of the WebView's background.
   */
  private static final int BACKGROUND = Color.parseColor("#020808");

  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;
  private ViewGroup content;

  /**
   * Runs before every test, so no test sees views or state left by another.
   */
  @Before
  public void start() {
    activity = DeviceWebView.start().get();
    webView = activity.getBridge().getWebView();
    client = shadowOf(webView).getWebViewClient();
    content = activity.findViewById(android.R.id.content);
  }

  @Test
  public void startPutsItsOwnClientOnTheBridgeAndLoadsTheServerUrl() {
    // The client's class is nested in MainActivity, and the bridge reports that same instance.
    assertSame(MainActivity.class, client.getClass().getEnclosingClass());
    assertSame(activity.getBridge().getWebViewClient(), client);
    assertEquals("https://app.nimbra.example", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void systemBarsAndWebViewTakeTheBackgroundColour() {
    Resources resources = activity.getResources();
    // The platform's status bar height must be positive and equal the WebView's top padding,
    // keeping page content below the bar.
    int statusBar = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
    assertEquals(BACKGROUND, activity.getWindow().getStatusBarColor());
    assertEquals(BACKGROUND, activity.getWindow().getNavigationBarColor());
    assertEquals(BACKGROUND, shadowOf(webView).getBackgroundColor());
    assertTrue(statusBar > 0);
    assertEquals(statusBar, webView.getPaddingTop());
  }

  @Test
  public void loaderCoversTheWebViewWithLogoAndLabel() {
    ViewGroup loader = loader();
    // A higher child index draws later, so the loader sits on top of the WebView's container.
    assertTrue(content.indexOfChild(loader) > content.indexOfChild((View) webView.getParent()));
    // A clickable view consumes the touches it gets, so taps on the loader do not reach the
    // WebView below.
    assertTrue(loader.isClickable());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, loader.getLayoutParams().height);
    // Child 0 is not checked; children 1 and 2 are the logo and the label.
    assertNotNull(((ImageView) loader.getChildAt(1)).getDrawable());
    assertEquals("NIMBRA", ((TextView) loader.getChildAt(2)).getText().toString());
  }

  @Test
  public void progressShowsAndSweepsOnPageStartAndFadesOnFinish() {
    View progress = content.getChildAt(content.getChildCount() - 1);
    // Hidden until a page starts.
    assertEquals(0f, progress.getAlpha(), 0f);
    client.onPageStarted(webView, "https://app.nimbra.example/", null);
    float start = progress.getTranslationX();
    // After 490 ms it must be fully shown and moved more than one pixel from its starting offset,
    // which shows the sweep is running.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(490));
    assertEquals(1f, progress.getAlpha(), 0f);
    assertNotEquals(start, progress.getTranslationX(), 1f);
    client.onPageFinished(webView, "https://app.nimbra.example/");
    // One second is long enough for the fade to reach zero.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(0f, progress.getAlpha(), 0f);
  }

  @Test
  public void loaderFadesOutAndIsRemovedOnceOnPageFinish() {
    ViewGroup loader = loader();
    int children = content.getChildCount();
    client.onPageFinished(webView, "https://app.nimbra.example/");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(loader.getParent());
    assertEquals(children - 1, content.getChildCount());
    // A second finished page removes nothing more, so the child count stays one lower.
    client.onPageFinished(webView, "https://app.nimbra.example/next");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(children - 1, content.getChildCount());
  }

  @Test
  public void linksStayBlockOrGoToTheSystem() {
    ShadowActivity shadow = shadowOf(activity);
    // Host matching ignores case, and both overloads are checked; false keeps the load in the
    // WebView, which also holds for the bare parent domain.
    assertFalse(client.shouldOverrideUrlLoading(webView, "https://APP.Nimbra.EXAMPLE/home"));
    assertFalse(client.shouldOverrideUrlLoading(webView, request("https://nimbra.example/")));
    // Plain http to the app host is blocked: handled, but no activity is started.
    assertTrue(client.shouldOverrideUrlLoading(webView, "http://app.nimbra.example/"));
    assertNull(shadow.getNextStartedActivity());

    // A subdomain of the app host is handed to the system as an ACTION_VIEW intent.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://cdn.app.nimbra.example/a")));
    Intent intent = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("https://cdn.app.nimbra.example/a"), intent.getData());

    // Now startActivity throws when nothing resolves the intent, yet the mailto link must still
    // return true with nothing recorded.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:team@nimbra.example"));
    assertNull(shadow.getNextStartedActivity());
  }

  @Test
  public void backGoesBackInHistoryElseMovesTheTaskToTheBack() {
    ShadowWebView shadow = shadowOf(webView);
    shadow.setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadow.getGoBackInvocations());
    assertFalse(shadowOf(activity).isTaskMovedToBack());

    shadow.setCanGoBack(false);
    // The count stays at one, and with no history the task moves back instead of the activity
    // finishing.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadow.getGoBackInvocations());
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }

  private ViewGroup loader() {
    return (ViewGroup) content.getChildAt(content.indexOfChild((View) webView.getParent()) + 1);
  }

  private static WebResourceRequest request(String url) {
    // The proxy answers every call with the parsed Uri, which fits getUrl; a method returning
    // another type would throw ClassCastException.
    return (WebResourceRequest) Proxy.newProxyInstance(
      WebResourceRequest.class.getClassLoader(),
      new Class<?>[] {WebResourceRequest.class},
      (proxy, method, args) -> Uri.parse(url)
    );
  }
}
