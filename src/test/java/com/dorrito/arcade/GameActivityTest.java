package com.dorrito.arcade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  static final String SPACE_RUN = "https://api.portal.example/play/all/3f1c2a9e-8b7d-4e6f-9a1b-2c3d4e5f6a7b";

  static GameActivity start(String gameUrl) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
      .putExtra("gameUrl", gameUrl);
    return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
  }

  /** Whether a shown TextView (or Button) in the activity has the text of the string resource. */
  static boolean shows(GameActivity activity, int text) {
    return find(activity.getWindow().getDecorView(), activity.getString(text)) != null;
  }

  static View find(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
      return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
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

  @Test public void badPlayUrlFinishesAtOnce() {
    assertTrue(start("https://api.portal.example/play/all/not-an-id").isFinishing());
  }

  @Test public void gameScreenOpensWithToolbarFromResources() {
    GameActivity activity = start(SPACE_RUN);
    assertFalse(activity.isFinishing());
    assertTrue(shows(activity, R.string.back_to_lobby));
    assertTrue(shows(activity, R.string.opening_game));
  }
}
