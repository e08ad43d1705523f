/*
 * Opens one game in a WebView. It checks the play URL it was started with, resolves it through
 * HubClient.resolveEntry on a background thread into an entry URL and a title, and loads that URL
 * on the main thread. The loading panel, the WebView and the error panel share the screen, and
 * launchGame and showError switch which of them is visible. Each launch takes a fresh
 * launchAttempt ticket, so results from older launches or from after destroy are dropped. A
 * fullscreen view from the page covers the whole content until the page, Back or onDestroy leaves
 * fullscreen.
 */
package com.dorrito.arcade;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs hub requests one at a time, in the order launchGame submits them.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * This same instance is posted and removed everywhere, so removeCallbacks always finds the
   * pending deadline.
   */
  private final Runnable loadDeadline = () -> showError(R.string.game_connection_help);
  private WebView web;
  private LinearLayout content, loadingPanel, errorView;
  private ScrollView errorPanel;
  private FrameLayout root;
  private View fullscreen;
  private TextView gameTitle, errorMessage;
  private WebChromeClient.CustomViewCallback fullscreenCallback;
  /**
   * entryUrl is null from the start of each launch until its hub result arrives, so isGameDocument
   * rejects every page in that window.
   */
  private String gameUrl, entryUrl;
  /**
   * Increases on every launch and on destroy; a background result is applied only if its ticket
   * still equals this value.
   */
  private int launchAttempt;
  /**
   * Set by showError and cleared by launchGame, so a page that finishes after an error cannot hide
   * panels or cancel the deadline.
   */
  private boolean pageFailed;

  public static boolean isGameUrl(Uri url) { return HubClient.isPlayUrl(url); }

  /**
   * This is a prefix match on the entry path: with entry path /demo/space-run/,
   * /demo/space-run/index.html passes but /demo/space-runner/ fails, because isEntryUrl requires
   * the trailing slash.
   */
  private boolean isGameDocument(Uri url) {
    return entryUrl != null && HubClient.isHttps(url)
      && "cdn.demo-site.example".equals(url.getHost())
      && url.getEncodedPath() != null && url.getEncodedPath().startsWith(Uri.parse(entryUrl).getPath());
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(8) is round(22.0) = 22 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    gameUrl = getIntent().getStringExtra("gameUrl");
    // Leaves before any view exists, so every view field stays null; onDestroy copes because it
    // null-checks web and leaveFullscreen returns early.
    if (gameUrl == null || !isGameUrl(Uri.parse(gameUrl))) { finish(); return; }
    int bg = Color.rgb(22, 13, 43);
    getWindow().setStatusBarColor(bg);
    getWindow().setNavigationBarColor(bg);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getWindow().setNavigationBarContrastEnforced(false);
    // With edge-to-edge drawing the window no longer insets content, so the listener below pads
    // root itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    root = new FrameLayout(this);
    root.setBackgroundColor(bg);
    // Padding root by the bar and cutout insets keeps the toolbar and panels clear of them; the
    // insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((view, window) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = window.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        view.setPadding(
          window.getSystemWindowInsetLeft(), window.getSystemWindowInsetTop(),
          window.getSystemWindowInsetRight(), window.getSystemWindowInsetBottom());
      }
      return window;
    });
    setContentView(root);

    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    LinearLayout toolbar = new LinearLayout(this);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    toolbar.setPadding(dp(8), dp(4), dp(12), dp(4));
    Button back = new Button(this);
    back.setText(R.string.back_to_lobby);
    styleAction(back, Color.rgb(68, 43, 94), Color.rgb(234, 220, 247));
    back.setOnClickListener(view -> finish());
    toolbar.addView(back, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
    gameTitle = new TextView(this);
    gameTitle.setText(R.string.opening_game);
    gameTitle.setTextSize(16);
    gameTitle.setTextColor(Color.rgb(250, 245, 255));
    gameTitle.setMaxLines(2);
    gameTitle.setPadding(dp(12), 0, dp(8), 0);
    // Zero width with weight 1 gives the title all the space between the back button and the logo.
    toolbar.addView(gameTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.site_app);
    logo.setContentDescription("All Yono Games");
    toolbar.addView(logo, new LinearLayout.LayoutParams(dp(40), dp(40)));
    content.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    FrameLayout gameArea = new FrameLayout(this);
    // Zero height with weight 1 makes the game area fill everything below the toolbar.
    content.addView(gameArea, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    web = new WebView(this);
    web.setBackgroundColor(bg);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setSupportZoom(false);
    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is shown at a time; a second request is dismissed at once through
        // its callback.
        if (fullscreen != null) { callback.onCustomViewHidden(); return; }
        fullscreen = view;
        fullscreenCallback = callback;
        content.setVisibility(View.GONE);
        // Added last to root, so it draws above both content and the error panel.
        root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null)
          getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
      }
      @Override public void onHideCustomView() { leaveFullscreen(); }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // The main frame stays on the game document; subframes may load any https URL.
        return request.isForMainFrame() ? !isGameDocument(url) : !HubClient.isHttps(url);
      }
      @Override public void onPageFinished(WebView view, String urlText) {
        // The URL check means only the game document, and never an unrelated page, can end the
        // loading state.
        if (!pageFailed && isGameDocument(Uri.parse(urlText))) {
          handler.removeCallbacks(loadDeadline);
          loadingPanel.setVisibility(View.GONE);
        }
      }
      @Override public void onReceivedError(
        WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
          Log.w("AllYonoGames", "Game page network error " + error.getErrorCode());
          // A failed host lookup gets its own message; every other main-frame error uses the
          // general connection message.
          showError(error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP
            ? R.string.game_dns_help : R.string.game_connection_help);
        }
      }
      @Override public void onReceivedHttpError(
        WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Errors from subresources are ignored; only a main-frame status of 400 or above shows the
        // error.
        if (request.isForMainFrame() && response.getStatusCode() >= 400)
          showError(R.string.game_unavailable_help);
      }
    });
    gameArea.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    loadingPanel = new LinearLayout(this);
    loadingPanel.setOrientation(LinearLayout.VERTICAL);
    loadingPanel.setGravity(Gravity.CENTER);
    loadingPanel.setBackgroundColor(bg);
    loadingPanel.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(48), dp(48)));
    TextView loading = new TextView(this);
    loading.setText(R.string.opening_game);
    loading.setTextColor(Color.rgb(250, 245, 255));
    loading.setTextSize(18);
    loading.setPadding(dp(20), dp(20), dp(20), 0);
    loadingPanel.addView(loading);
    gameArea.addView(loadingPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    errorPanel = new ScrollView(this);
    errorPanel.setFillViewport(true);
    errorPanel.setBackgroundColor(bg);
    errorView = new LinearLayout(this);
    errorView.setOrientation(LinearLayout.VERTICAL);
    errorView.setGravity(Gravity.CENTER);
    errorView.setPadding(dp(28), dp(20), dp(28), dp(20));
    errorView.setBackgroundColor(bg);
    ImageView errorLogo = new ImageView(this);
    errorLogo.setImageResource(R.drawable.site_app);
    errorLogo.setContentDescription("All Yono Games");
    errorView.addView(errorLogo, new LinearLayout.LayoutParams(dp(112), dp(112)));
    TextView title = new TextView(this);
    title.setText(R.string.game_load_error);
    title.setTextColor(Color.rgb(250, 245, 255));
    title.setTextSize(24);
    title.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams fullWidth =
      new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    fullWidth.topMargin = dp(24);
    errorView.addView(title, fullWidth);
    errorMessage = new TextView(this);
    errorMessage.setText(R.string.game_connection_help);
    errorMessage.setTextColor(Color.rgb(200, 184, 223));
    errorMessage.setTextSize(16);
    errorMessage.setGravity(Gravity.CENTER);
    errorView.addView(errorMessage, fullWidth);
    Button retry = new Button(this);
    retry.setText(R.string.try_again);
    styleAction(retry, Color.rgb(248, 213, 107), Color.rgb(41, 23, 53));
    retry.setOnClickListener(action -> launchGame());
    LinearLayout.LayoutParams buttonLayout =
      new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    buttonLayout.topMargin = dp(24);
    errorView.addView(retry, buttonLayout);
    Button backError = new Button(this);
    backError.setText(R.string.back_to_lobby);
    styleAction(backError, Color.rgb(68, 43, 94), Color.rgb(234, 220, 247));
    backError.setOnClickListener(action -> finish());
    LinearLayout.LayoutParams backLayout =
      new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    backLayout.topMargin = dp(12);
    errorView.addView(backError, backLayout);
    errorPanel.addView(errorView, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    errorPanel.setVisibility(View.GONE);
    // The error panel goes in root, not in the game area, so it also covers the toolbar; its own
    // buttons provide retry and back.
    root.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // From API 33 back gestures come through this callback; older versions reach handleBack
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher()
      .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    launchGame();
    root.requestApplyInsets();
  }

  private void styleAction(Button button, int background, int foreground) {
    GradientDrawable surface = new GradientDrawable();
    surface.setColor(background);
    surface.setCornerRadius(dp(12));
    button.setBackground(new RippleDrawable(
      ColorStateList.valueOf(0x33291735), surface, null));
    button.setTextColor(foreground);
    button.setTextSize(16);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setAllCaps(false);
    button.setMinHeight(dp(48));
    button.setPadding(dp(16), dp(12), dp(16), dp(12));
  }

  private void launchGame() {
    // Example: if launch 1 is still waiting on the hub when Retry starts launch 2, launchAttempt
    // becomes 2 and launch 1's result is dropped by the ticket checks below.
    int ticket = ++launchAttempt;
    pageFailed = false;
    entryUrl = null;
    // Clears any deadline from the previous attempt before the UI returns to the loading state.
    handler.removeCallbacks(loadDeadline);
    errorPanel.setVisibility(View.GONE);
    web.setVisibility(View.VISIBLE);
    loadingPanel.setVisibility(View.VISIBLE);
    network.execute(() -> {
      try {
        HubClient.Launch launch = HubClient.resolveEntry(gameUrl);
        runOnUiThread(() -> {
          // Drops the result if the activity is closing or a newer launch, or onDestroy, has
          // bumped launchAttempt.
          if (isFinishing() || isDestroyed() || ticket != launchAttempt) return;
          entryUrl = launch.entryUrl;
          gameTitle.setText(launch.title);
          // The 60-second deadline starts only when the page load begins; the hub request is
          // bounded by its own connection timeouts.
          handler.postDelayed(loadDeadline, 60000);
          web.loadUrl(entryUrl);
        });
      } catch (IOException error) {
        Log.w("AllYonoGames", "Hub launch failed", error);
        runOnUiThread(() -> {
          // Same ticket check as the success path, so an old failure cannot replace a newer
          // launch's screen.
          if (!isFinishing() && !isDestroyed() && ticket == launchAttempt)
            showError(error instanceof HubClient.UnavailableGameException
              ? R.string.game_unavailable_help : R.string.game_connection_help);
        });
      }
    });
  }

  private void showError(int message) {
    pageFailed = true;
    handler.removeCallbacks(loadDeadline);
    // Stops the current load so later callbacks from the same page do not continue in the
    // background.
    web.stopLoading();
    web.setVisibility(View.GONE);
    loadingPanel.setVisibility(View.GONE);
    errorMessage.setText(message);
    errorPanel.setVisibility(View.VISIBLE);
  }

  private void leaveFullscreen() {
    if (fullscreen == null) return;
    root.removeView(fullscreen);
    fullscreen = null;
    content.setVisibility(View.VISIBLE);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null)
      getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    // fullscreen is already null and the callback is cleared before being called, so if it
    // triggers onHideCustomView, the nested leaveFullscreen returns at once.
    WebChromeClient.CustomViewCallback callback = fullscreenCallback;
    fullscreenCallback = null;
    if (callback != null) callback.onCustomViewHidden();
  }

  private void handleBack() {
    if (fullscreen != null) {
      // Also asks the page to leave DOM fullscreen, ignoring any rejection, so the page's state
      // matches the restored layout.
      web.evaluateJavascript(
        "if (document.fullscreenElement) document.exitFullscreen().catch(() => {})", null);
      leaveFullscreen();
    } else finish();
  }

  @Override public void onBackPressed() { handleBack(); }
  /**
   * Pauses and resumes the WebView with the activity; web is null when onCreate finished early or
   * after destroy.
   */
  @Override protected void onPause() { if (web != null) web.onPause(); super.onPause(); }
  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
  @Override protected void onDestroy() {
    // Bumping the counter invalidates any launch still in flight, and shutdownNow interrupts its
    // thread.
    launchAttempt++;
    handler.removeCallbacksAndMessages(null);
    network.shutdownNow();
    leaveFullscreen();
    if (web != null) { web.destroy(); web = null; }
    super.onDestroy();
  }
}
