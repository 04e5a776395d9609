/*
 * Launches MainActivity under Robolectric with native graphics on a 411dp by 891dp xxhdpi screen
 * and prints the URL its WebView last loaded. It then draws the whole window into a bitmap and
 * saves it as a PNG, so the first screen can be looked at outside the test.
 */
package com.fenlarex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

// The start: plays Android's part, launching MainActivity, and shows what it put on screen.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test
  public void start() throws Exception {
    // DeviceWebView.start sets a WebView package before building the activity and takes it through
    // resume.
    MainActivity activity = DeviceWebView.start().get();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    System.out.println("Loaded URL: " + webView.getLastLoadedUrl());

    View window = activity.getWindow().getDecorView();
    // At xxhdpi's 3x density the screen is about 1233 by 2673 pixels, the size the laid-out decor
    // view should have.
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    // The relative path resolves against the working directory, and FileOutputStream throws
    // FileNotFoundException if target does not exist.
    File file = new File("target/launch.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Window: " + file.getAbsolutePath());
  }
}
