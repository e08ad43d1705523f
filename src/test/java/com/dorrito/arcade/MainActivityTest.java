package com.dorrito.arcade;

import static com.dorrito.arcade.GameActivityTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void lobbyListsTheHubsGamesAndOpensOne() throws Exception {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.dorrito.arcade");
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    MainActivity lobby = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    WebView web = (WebView) ((ViewGroup) lobby.findViewById(android.R.id.content)).getChildAt(0);
    WebViewClient client = shadowOf(web).getWebViewClient();

    String page = shadowOf(web).getLastLoadedUrl();
    WebResourceResponse html = client.shouldInterceptRequest(web, request(page, true));
    assertEquals("text/html", html.getMimeType());
    assertTrue(new String(HubClientTest.body(html), StandardCharsets.UTF_8)
      .contains(HubClient.LOCAL_CATALOG_PATH));

    WebResourceResponse catalog = client.shouldInterceptRequest(web,
      request(MainActivity.LOBBY_ORIGIN + HubClient.LOCAL_CATALOG_PATH, false));
    assertEquals(200, catalog.getStatusCode());
    String playUrl = HubClientTest.json(catalog).getJSONArray("games").getJSONObject(0).getString("playUrl");

    assertTrue(client.shouldOverrideUrlLoading(web, request(playUrl, true)));
    Intent game = shadowOf(lobby).getNextStartedActivity();
    assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
    assertEquals(playUrl, game.getStringExtra("gameUrl"));
  }
}
