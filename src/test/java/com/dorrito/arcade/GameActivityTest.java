package com.dorrito.arcade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs against the hub stand-in (stubs/hub); the test does the game page's part. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  static final String SPACE_RUN = "https://api.portal.example/play/all/3f1c2a9e-8b7d-4e6f-9a1b-2c3d4e5f6a7b";
  static final String SPACE_RUN_ENTRY = "https://cdn.demo-site.example/demo/space-run/";
  static final String PLAY = "https://api.portal.example/play/all/";

  static ActivityController<GameActivity> start(String gameUrl) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
      .putExtra("gameUrl", gameUrl);
    return Robolectric.buildActivity(GameActivity.class, intent).setup();
  }

  /** Lets the network thread's result reach the main looper, for up to 10 s. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  static WebView web(GameActivity activity) { return find(activity.getWindow().getDecorView(), WebView.class); }

  /** Waits until the started game's entry URL is loaded. */
  static GameActivity play(ActivityController<GameActivity> controller) throws InterruptedException {
    await(() -> SPACE_RUN_ENTRY.equals(shadowOf(web(controller.get())).getLastLoadedUrl()));
    return controller.get();
  }

  /** The shown TextView (or Button) whose text is the given text, or null. */
  static TextView shown(GameActivity activity, String text) {
    return find(activity.getWindow().getDecorView(), TextView.class, text);
  }

  static boolean shows(GameActivity activity, int text) { return shown(activity, activity.getString(text)) != null; }

  static <T extends View> T find(View view, Class<T> type, String... text) {
    if (type.isInstance(view) && (text.length == 0 || text[0].contentEquals(((TextView) view).getText())
      && view.isShown())) return type.cast(view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type, text);
        if (found != null) return found;
      }
    return null;
  }

  /** A request as a WebView hands it to its clients. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static WebResourceError error(int code) {
    return new WebResourceError() {
      @Override public int getErrorCode() { return code; }
      @Override public CharSequence getDescription() { return "error " + code; }
    };
  }

  @Test public void badPlayUrlFinishesAtOnce() {
    assertTrue(start(PLAY + "not-an-id").get().isFinishing());
  }

  @Test public void playsTheGameAndKeepsTheMainFrameOnIt() throws Exception {
    ActivityController<GameActivity> controller = start(SPACE_RUN);
    GameActivity game = controller.get();
    assertTrue(shows(game, R.string.back_to_lobby));
    assertTrue(shows(game, R.string.opening_game));
    play(controller);
    assertTrue(shown(game, "Space Run") != null);
    WebView web = web(game);
    WebViewClient client = shadowOf(web).getWebViewClient();

    client.onPageFinished(web, "https://cdn.demo-site.example/demo/tile-match/");
    assertTrue(shows(game, R.string.opening_game));
    client.onPageFinished(web, SPACE_RUN_ENTRY);
    assertFalse(shows(game, R.string.opening_game));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertFalse(shows(game, R.string.game_connection_help));

    assertFalse(client.shouldOverrideUrlLoading(web, request(SPACE_RUN_ENTRY + "level/2.html", true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://cdn.demo-site.example/demo/space-runner/", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/frame", false)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("http://ads.example/frame", false)));

    assertTrue(shadowOf(web).wasOnResumeCalled());
    controller.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
  }

  @Test public void unknownAndWithdrawnGamesAreUnavailableAndRetryLaunchesAgain() throws Exception {
    GameActivity unknown = start(PLAY + "00000000-0000-0000-0000-000000000000").get();
    await(() -> shows(unknown, R.string.game_unavailable_help));

    GameActivity withdrawn = start(PLAY + "c0ffee00-1234-4abc-9def-0123456789ab").get();
    await(() -> shows(withdrawn, R.string.game_unavailable_help));
    shown(withdrawn, withdrawn.getString(R.string.try_again)).performClick();
    assertFalse(shows(withdrawn, R.string.game_unavailable_help));
    assertTrue(shows(withdrawn, R.string.opening_game));
    await(() -> shows(withdrawn, R.string.game_unavailable_help));

    shown(withdrawn, withdrawn.getString(R.string.back_to_lobby)).performClick();
    assertTrue(withdrawn.isFinishing());
  }

  @Test public void pageErrorsAndTheDeadlineShowTheirMessages() throws Exception {
    GameActivity game = play(start(SPACE_RUN));
    WebView web = web(game);
    WebViewClient client = shadowOf(web).getWebViewClient();
    WebResourceResponse notFound = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found",
      Map.of(), new ByteArrayInputStream(new byte[0]));

    client.onReceivedHttpError(web, request(SPACE_RUN_ENTRY + "missing.png", false), notFound);
    client.onReceivedError(web, request(SPACE_RUN_ENTRY + "ad.js", false), error(WebViewClient.ERROR_HOST_LOOKUP));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
    assertTrue(shows(game, R.string.opening_game));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(shows(game, R.string.game_connection_help));

    client.onReceivedError(web, request(SPACE_RUN_ENTRY, true), error(WebViewClient.ERROR_HOST_LOOKUP));
    assertTrue(shows(game, R.string.game_dns_help));
    client.onReceivedError(web, request(SPACE_RUN_ENTRY, true), error(WebViewClient.ERROR_CONNECT));
    assertTrue(shows(game, R.string.game_connection_help));
    client.onReceivedHttpError(web, request(SPACE_RUN_ENTRY, true), notFound);
    assertTrue(shows(game, R.string.game_unavailable_help));
    assertFalse(web.isShown());
  }

  @Test public void fullscreenCoversTheScreenUntilBackOrThePageLeavesIt() throws Exception {
    GameActivity game = play(start(SPACE_RUN));
    WebChromeClient chrome = shadowOf(web(game)).getWebChromeClient();
    View video = new View(game);
    boolean[] hidden = {false};

    chrome.onShowCustomView(video, () -> hidden[0] = true);
    assertTrue(video.isShown());
    assertFalse(shows(game, R.string.back_to_lobby));
    game.onBackPressed();
    assertFalse(video.isShown());
    assertTrue(hidden[0]);
    assertTrue(shows(game, R.string.back_to_lobby));
    assertFalse(game.isFinishing());

    chrome.onShowCustomView(video, () -> {});
    chrome.onHideCustomView();
    assertFalse(video.isShown());
    assertTrue(shows(game, R.string.back_to_lobby));
    game.onBackPressed();
    assertTrue(game.isFinishing());
  }
}
