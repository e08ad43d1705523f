package com.dorrito.arcade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs against the hub stand-in (stubs/hub), which the build starts. */
@RunWith(RobolectricTestRunner.class)
public class HubClientTest {
  static final String SPACE_RUN = GameActivityTest.SPACE_RUN;
  static final String SPACE_RUN_ENTRY = GameActivityTest.SPACE_RUN_ENTRY;

  static byte[] body(WebResourceResponse response) throws IOException {
    try (InputStream in = response.getData()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
    }
  }

  static JSONObject json(WebResourceResponse response) throws Exception {
    return new JSONObject(new String(body(response), StandardCharsets.UTF_8));
  }

  @Test public void catalogIsFreshFailsAs503ThenRevalidates() throws Exception {
    HubClient hub = new HubClient();
    WebResourceResponse first = hub.catalog();
    assertEquals(200, first.getStatusCode());
    assertEquals("fresh", first.getResponseHeaders().get("X-Hub-Cache"));
    byte[] body = body(first);
    JSONArray games = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("games");
    assertEquals(SPACE_RUN, games.getJSONObject(0).getString("playUrl"));

    // A hub that cannot be reached securely fails; the cached catalog stays for the next request.
    SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
    KeyStore nobody = KeyStore.getInstance(KeyStore.getDefaultType());
    nobody.load(null, null);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(nobody);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    try {
      WebResourceResponse failed = hub.catalog();
      assertEquals(503, failed.getStatusCode());
      assertEquals("Game library unavailable", json(failed).getString("error"));
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
    }

    WebResourceResponse second = hub.catalog();
    assertEquals(200, second.getStatusCode());
    assertEquals("revalidated", second.getResponseHeaders().get("X-Hub-Cache"));
    assertArrayEquals(body, body(second));
  }

  @Test public void resolveEntryGivesTheGamesEntry() throws Exception {
    HubClient.Launch launch = HubClient.resolveEntry(SPACE_RUN);
    assertEquals(SPACE_RUN_ENTRY, launch.entryUrl);
    assertEquals("Space Run", launch.title);
  }

  @Test public void resolveEntryRefusesUnknownWithdrawnAndBadGames() {
    assertThrows(HubClient.UnavailableGameException.class, () -> HubClient.resolveEntry(
      GameActivityTest.PLAY + "00000000-0000-0000-0000-000000000000"));
    assertThrows(HubClient.UnavailableGameException.class, () -> HubClient.resolveEntry(
      GameActivityTest.PLAY + "c0ffee00-1234-4abc-9def-0123456789ab"));
    assertThrows(IOException.class, () -> HubClient.resolveEntry(SPACE_RUN + "?x=1"));
  }

  @Test public void urlRules() {
    assertTrue(HubClient.isPlayUrl(Uri.parse(SPACE_RUN)));
    assertFalse(HubClient.isPlayUrl(Uri.parse(SPACE_RUN.replace("3f1c2a9e", "3F1C2A9E"))));
    assertFalse(HubClient.isPlayUrl(Uri.parse(SPACE_RUN.replace("https:", "http:"))));
    assertFalse(HubClient.isPlayUrl(Uri.parse(SPACE_RUN.replace(".example/", ".example:8443/"))));
    assertFalse(HubClient.isPlayUrl(Uri.parse(SPACE_RUN.replace("https://", "https://me@"))));
    assertTrue(HubClient.isEntryUrl(Uri.parse(SPACE_RUN_ENTRY)));
    assertFalse(HubClient.isEntryUrl(Uri.parse(SPACE_RUN_ENTRY.replace("space-run", "space--run"))));
    assertFalse(HubClient.isEntryUrl(Uri.parse(SPACE_RUN_ENTRY.replace("run/", "run"))));
  }
}
