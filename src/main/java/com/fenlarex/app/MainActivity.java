/*
 * Hosts a Capacitor bridge WebView and adds native chrome around it: dark system bars, top
 * padding, a full-screen animated splash overlay, a thin looping progress bar and a back handler.
 * load() sets these up once the bridge exists. After that the custom WebView client drives the
 * overlays: it shows the progress bar on each page start, and on each page finish it fades out the
 * splash and the bar. The loader, progress view and animator fields are the state these callbacks
 * share. The same client decides which navigations stay in the WebView and which go to other apps.
 */
package com.fenlarex.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
  /**
   * The running sweep of the progress bar, or null when none runs, so a new page start can cancel
   * the previous sweep before starting its own.
   */
  private ObjectAnimator progressAnimator;
  /**
   * Set to null once the overlay has been removed, so later page finishes skip the fade.
   */
  private FrameLayout fenlarexLoader;
  private View fenlarexProgress;

  @Override
  protected void load() {
    // The following steps read bridge and its WebView, so they run after super.load() has set the
    // bridge up.
    super.load();
    bridge.setWebViewClient(new FenlarexWebViewClient(bridge));
    applySystemBarInsets();
    showFenlarexLoader();
    // Added to the content root after the loader, so the bar is drawn above the splash overlay.
    installTopProgress();
    installNativeBackNavigation();
  }

  private void applySystemBarInsets() {
    Window window = getWindow();
    window.setStatusBarColor(Color.parseColor("#020808"));
    window.setNavigationBarColor(Color.parseColor("#020808"));

    WebView webView = bridge.getWebView();
    // Padding equal to the status bar height keeps web content below the bar; with the fallback on
    // a density-2 screen that is 48 px.
    webView.setPadding(0, getStatusBarHeight(), 0, 0);
    webView.setBackgroundColor(Color.parseColor("#020808"));
  }

  private void showFenlarexLoader() {
    FrameLayout root = findViewById(android.R.id.content);
    fenlarexLoader = new FrameLayout(this);
    // A clickable overlay consumes touches, so the page underneath cannot be tapped until the
    // overlay is removed.
    fenlarexLoader.setClickable(true);
    fenlarexLoader.setBackgroundColor(Color.parseColor("#020808"));

    View glow = new View(this);
    GradientDrawable glowShape = new GradientDrawable();
    glowShape.setShape(GradientDrawable.OVAL);
    glowShape.setColor(Color.parseColor("#3314F5D2"));
    glow.setBackground(glowShape);
    FrameLayout.LayoutParams glowParams = new FrameLayout.LayoutParams(dp(260), dp(260));
    glowParams.gravity = Gravity.CENTER;
    fenlarexLoader.addView(glow, glowParams);

    ImageView image = new ImageView(this);
    // The drawable is resolved by name at runtime through getIdentifier rather than through the
    // generated R field.
    image.setImageResource(getResources().getIdentifier("fenlarex_loader_logo", "drawable", getPackageName()));
    image.setAdjustViewBounds(true);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(dp(150), dp(158));
    imageParams.gravity = Gravity.CENTER;
    fenlarexLoader.addView(image, imageParams);

    TextView label = new TextView(this);
    label.setText("NIMBRA");
    label.setTextColor(Color.parseColor("#DDFDF8"));
    label.setTextSize(13);
    label.setGravity(Gravity.CENTER);
    label.setTypeface(Typeface.DEFAULT_BOLD);
    label.setLetterSpacing(0.24f);
    label.setAlpha(0.9f);
    FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT
    );
    labelParams.gravity = Gravity.CENTER;
    // With centre gravity, FrameLayout adds topMargin to the centred position, so the label sits
    // 226 dp below the vertical centre, clear of the 158 dp logo.
    labelParams.topMargin = dp(226);
    fenlarexLoader.addView(label, labelParams);

    View scan = new View(this);
    GradientDrawable scanShape = new GradientDrawable(
      GradientDrawable.Orientation.LEFT_RIGHT,
      new int[] {
        Color.TRANSPARENT,
        Color.parseColor("#7CFFF0"),
        Color.TRANSPARENT
      }
    );
    scanShape.setCornerRadius(dp(2));
    scan.setBackground(scanShape);
    scan.setAlpha(0.85f);
    FrameLayout.LayoutParams scanParams = new FrameLayout.LayoutParams(dp(170), dp(3));
    scanParams.gravity = Gravity.CENTER;
    // The scan line sits 36 dp below the label.
    scanParams.topMargin = dp(262);
    fenlarexLoader.addView(scan, scanParams);

    root.addView(
      fenlarexLoader,
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
    );

    startLoaderAnimation(image, glow, scan);
  }

  private void installTopProgress() {
    FrameLayout root = findViewById(android.R.id.content);
    fenlarexProgress = new View(this);
    GradientDrawable progressShape = new GradientDrawable(
      GradientDrawable.Orientation.LEFT_RIGHT,
      new int[] {
        Color.parseColor("#0014F5D2"),
        Color.parseColor("#14F5D2"),
        Color.parseColor("#00F5FF")
      }
    );
    progressShape.setCornerRadius(dp(2));
    fenlarexProgress.setBackground(progressShape);
    // The bar starts invisible; showTopProgress raises alpha when a page starts loading.
    fenlarexProgress.setAlpha(0f);
    FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(dp(160), dp(3));
    progressParams.gravity = Gravity.TOP | Gravity.START;
    // Places the bar just under the status bar, level with the top of the padded web content.
    progressParams.topMargin = getStatusBarHeight();
    root.addView(fenlarexProgress, progressParams);
  }

  private void showTopProgress() {
    if (fenlarexProgress == null) return;
    int width = getResources().getDisplayMetrics().widthPixels;
    // Cancels a hide fade still running from the last page finish, so it cannot drive alpha to 0.
    fenlarexProgress.animate().cancel();
    fenlarexProgress.setAlpha(1f);
    if (progressAnimator != null) {
      progressAnimator.cancel();
    }
    // The sweep runs from -170 dp, which hides the 160 dp bar fully off the left, to 16 dp past
    // the right edge; at density 3 on a 1080 px screen that is -510 to 1128 px.
    progressAnimator = ObjectAnimator.ofFloat(
      fenlarexProgress,
      View.TRANSLATION_X,
      -dp(170),
      width + dp(16)
    );
    progressAnimator.setDuration(980);
    // The default RESTART mode makes each pass run left to right until hideTopProgress cancels it.
    progressAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    progressAnimator.start();
  }

  private void hideTopProgress() {
    if (fenlarexProgress == null) return;
    if (progressAnimator != null) {
      progressAnimator.cancel();
      progressAnimator = null;
    }
    // The view stays attached at alpha 0, so the next page start can reuse it.
    fenlarexProgress.animate().alpha(0f).setDuration(180).start();
  }

  private void installNativeBackNavigation() {
    // The enabled callback is tied to this activity's lifecycle and takes over the system back
    // action.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView != null && webView.canGoBack()) {
          webView.goBack();
          return;
        }

        // With no web history left, the task moves to the background instead of finishing, so the
        // WebView and its page survive.
        moveTaskToBack(true);
      }
    });
  }

  private void startLoaderAnimation(ImageView image, View glow, View scan) {
    ObjectAnimator scaleX = ObjectAnimator.ofFloat(image, View.SCALE_X, 0.96f, 1.05f);
    ObjectAnimator scaleY = ObjectAnimator.ofFloat(image, View.SCALE_Y, 0.96f, 1.05f);
    ObjectAnimator logoFloat = ObjectAnimator.ofFloat(image, View.TRANSLATION_Y, -dp(4), dp(4));
    ObjectAnimator glowScaleX = ObjectAnimator.ofFloat(glow, View.SCALE_X, 0.72f, 1.15f);
    ObjectAnimator glowScaleY = ObjectAnimator.ofFloat(glow, View.SCALE_Y, 0.72f, 1.15f);
    ObjectAnimator glowAlpha = ObjectAnimator.ofFloat(glow, View.ALPHA, 0.35f, 0.85f);
    ObjectAnimator scanMove = ObjectAnimator.ofFloat(scan, View.TRANSLATION_X, -dp(74), dp(74));

    AnimatorSet set = new AnimatorSet();
    set.playTogether(scaleX, scaleY, logoFloat, glowScaleX, glowScaleY, glowAlpha, scanMove);
    // A duration set on the AnimatorSet applies to every child animator.
    set.setDuration(1550);
    set.setInterpolator(new AccelerateDecelerateInterpolator());
    // AnimatorSet itself cannot repeat, so each child is set to repeat forever in REVERSE mode.
    // The logo therefore scales 0.96 to 1.05 and back again. The cast holds because each child
    // added above is an ObjectAnimator.
    for (Animator animator : set.getChildAnimations()) {
      ((ObjectAnimator) animator).setRepeatCount(ObjectAnimator.INFINITE);
      ((ObjectAnimator) animator).setRepeatMode(ObjectAnimator.REVERSE);
    }
    set.start();
  }

  private void hideFenlarexLoader() {
    // Returns early on every page finish after the first, because the end action below detaches
    // the overlay and clears the field.
    if (fenlarexLoader == null || fenlarexLoader.getParent() == null) return;
    fenlarexLoader.animate()
      .alpha(0f)
      .scaleX(1.04f)
      .scaleY(1.04f)
      .setDuration(420)
      .withEndAction(() -> {
        // The parent is read again when the fade ends, since the view may have been detached while
        // it ran.
        ViewGroup parent = (ViewGroup) fenlarexLoader.getParent();
        if (parent != null) {
          parent.removeView(fenlarexLoader);
        }
        fenlarexLoader = null;
      })
      .start();
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding; at density 2.75, dp(3) is round(8.25) = 8 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private int getStatusBarHeight() {
    // getIdentifier returns 0 when the platform has no such dimension, which leads to the 24 dp
    // fallback.
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      return getResources().getDimensionPixelSize(resourceId);
    }

    return dp(24);
  }

  private final class FenlarexWebViewClient extends BridgeWebViewClient {
    FenlarexWebViewClient(Bridge bridge) {
      super(bridge);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Both overloads go through handleUrl; returning false lets the WebView load the URL, and
      // returning true cancels the load.
      return handleUrl(request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return handleUrl(Uri.parse(url));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Wrapping the calls in runOnUiThread makes the view and animator changes run on the main
      // thread.
      runOnUiThread(() -> {
        hideFenlarexLoader();
        hideTopProgress();
      });
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      runOnUiThread(() -> showTopProgress());
    }

    // Allowed HTTPS hosts stay in the WebView, plain HTTP is blocked, anything else goes to the system.
    private boolean handleUrl(Uri url) {
      String scheme = url.getScheme();

      if ("https".equalsIgnoreCase(scheme) && isAllowedHost(url.getHost())) {
        return false;
      }

      if ("http".equalsIgnoreCase(scheme)) {
        // Plain HTTP is cancelled outright and opens nowhere else.
        return true;
      }

      // Other schemes, and HTTPS to any host not listed, are handed to the system as ACTION_VIEW,
      // so a tel: link opens the dialer. When no app can handle the URL, navigation is still
      // cancelled without any message.
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, url));
        return true;
      } catch (ActivityNotFoundException exception) {
        return true;
      }
    }

    private boolean isAllowedHost(String host) {
      // Exact, case-insensitive match on two host names; any other subdomain fails, and so does a
      // null host.
      return "app.nimbra.example".equalsIgnoreCase(host) || "nimbra.example".equalsIgnoreCase(host);
    }
  }
}
