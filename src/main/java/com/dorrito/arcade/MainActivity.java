/*
 * The lobby, the app's launcher. One WebView shows the lobby page from assets at LOBBY_ORIGIN;
 * the page asks its own origin for HubClient.LOCAL_CATALOG_PATH, which is answered with the one
 * HubClient's catalog. A play link that GameActivity.isGameUrl accepts opens GameActivity, and the
 * lobby stays as it is.
 */
package com.dorrito.arcade;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public final class MainActivity extends Activity {
  static final String LOBBY_HOST = "appassets.androidplatform.net";
  static final String LOBBY_ORIGIN = "https://" + LOBBY_HOST;
  static final String LOBBY_PATH = "/lobby.html";
  private final HubClient hub = new HubClient();

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (GameActivity.isGameUrl(request.getUrl()))
          startActivity(new Intent(MainActivity.this, GameActivity.class)
            .putExtra("gameUrl", request.getUrl().toString()));
        return true;
      }
      @Override public WebResourceResponse shouldInterceptRequest(
        WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!HubClient.isHttps(url) || !LOBBY_HOST.equals(url.getHost()))
          return null;
        if (HubClient.LOCAL_CATALOG_PATH.equals(url.getPath())) return hub.catalog();
        if (!LOBBY_PATH.equals(url.getPath())) return null;
        try {
          return new WebResourceResponse("text/html", "UTF-8", getAssets().open("lobby.html"));
        } catch (IOException error) {
          return null;
        }
      }
    });
    setContentView(web);
    web.loadUrl(LOBBY_ORIGIN + LOBBY_PATH);
  }
}
