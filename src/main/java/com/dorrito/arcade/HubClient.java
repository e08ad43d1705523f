/*
 * Fetches game data from the hub over HttpURLConnection and checks the URLs the game screen
 * depends on. The static checks accept only https URLs with a given host and path shape;
 * resolveEntry turns a play URL into a Launch, and catalog wraps the catalog JSON as a
 * WebResourceResponse. Every request goes through open, which disables redirects and sets
 * timeouts. Bodies must pass requireJson, meaning status 200 and a JSON content type, and may be
 * at most MAX_HUB_RESPONSE bytes. Only catalog keeps state: the last valid body and its ETag,
 * guarded by synchronizing on the instance.
 */
package com.dorrito.arcade;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class HubClient {
  static final String ORIGIN = "https://api.portal.example";
  static final String CHANNEL = "all";
  static final String LOCAL_CATALOG_PATH = "/hub/catalog.json";
  /**
   * 4 * 1024 * 1024 = 4194304 bytes, the cap enforced in read.
   */
  private static final int MAX_HUB_RESPONSE = 4 * 1024 * 1024;
  /**
   * Lowercase hex groups of 8, 4, 4, 4 and 12 characters separated by hyphens; uppercase hex does
   * not match.
   */
  private static final String ID = "[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}";
  /**
   * The last catalog body that passed validation, paired with the ETag from that same response.
   */
  private byte[] catalogBody;
  private String catalogEtag;

  static final class Launch {
    final String entryUrl, title;
    Launch(String entryUrl, String title) { this.entryUrl = entryUrl; this.title = title; }
  }

  /**
   * Thrown for 404 or 409 from the launch endpoint, so callers can show an unavailable message
   * instead of a connection message.
   */
  static final class UnavailableGameException extends IOException {}

  /**
   * Example: port 443 or no port passes, port 8443 fails, and any user info in the authority also
   * fails.
   */
  static boolean isHttps(Uri url) {
    return url != null && "https".equals(url.getScheme()) && url.getHost() != null
      && url.getUserInfo() == null
      && (url.getPort() == -1 || url.getPort() == 443);
  }

  /**
   * The whole path must be /play/all/ followed by one id, with no query or fragment, so the last
   * path segment is the id.
   */
  static boolean isPlayUrl(Uri url) {
    return isHttps(url) && "api.portal.example".equals(url.getHost())
      && url.getQuery() == null && url.getFragment() == null
      && url.getEncodedPath() != null
      && url.getEncodedPath().matches("/play/" + CHANNEL + "/" + ID);
  }

  /**
   * Example: /demo/space-run/ passes, while /demo/space--run/, /demo/Space/ and /demo/space-run
   * without the trailing slash all fail.
   */
  static boolean isEntryUrl(Uri url) {
    return isHttps(url) && "cdn.demo-site.example".equals(url.getHost())
      && url.getQuery() == null && url.getFragment() == null
      && url.getEncodedPath() != null
      && url.getEncodedPath().matches("/demo/[a-z0-9]+(?:-[a-z0-9]+)*/");
  }

  synchronized WebResourceResponse catalog() {
    HttpURLConnection connection = null;
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    try {
      connection = open(ORIGIN + "/v1/catalog/" + CHANNEL + "?lang=en");
      // A conditional request is sent only when a cached body exists, since a 304 is useful only
      // then.
      if (catalogBody != null && catalogEtag != null)
        connection.setRequestProperty("If-None-Match", catalogEtag);

      int status = connection.getResponseCode();
      // A 304 with nothing cached falls through to requireJson, which rejects it as a non-200
      // status.
      if (status == HttpURLConnection.HTTP_NOT_MODIFIED && catalogBody != null) {
        headers.put("X-Hub-Cache", "revalidated");
      } else {
        requireJson(connection, status);
        byte[] body = read(connection.getInputStream());
        JSONObject catalog = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (catalog.optJSONArray("games") == null || !catalog.has("catalogVersion"))
          throw new IOException("Invalid catalog");
        // The cache changes only after parsing and shape checks succeed; the ETag may become null
        // if the server sends none.
        catalogBody = body;
        catalogEtag = connection.getHeaderField("ETag");
        headers.put("X-Hub-Cache", "fresh");
      }

      if (catalogEtag != null) headers.put("ETag", catalogEtag);
      return response(200, "OK", headers, catalogBody);
    } catch (IOException | JSONException error) {
      // Any network, status, size or parse failure becomes a 503 JSON error; the cached body is
      // left as it was.
      return response(503, "Service Unavailable", headers,
        "{\"error\":\"Game library unavailable\"}"
          .getBytes(StandardCharsets.UTF_8));
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  static Launch resolveEntry(String playUrl) throws IOException {
    Uri play = Uri.parse(playUrl);
    if (!isPlayUrl(play)) throw new IOException("Invalid play URL");
    String id = play.getLastPathSegment();
    HttpURLConnection connection = open(ORIGIN + "/v1/launch/" + CHANNEL + "/" + id + "?lang=en");
    try {
      int status = connection.getResponseCode();
      // Both 404 and 409 mean the game itself is unavailable rather than a network problem.
      if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_CONFLICT)
        throw new UnavailableGameException();
      requireJson(connection, status);
      JSONObject launch = new JSONObject(new String(
        read(connection.getInputStream()), StandardCharsets.UTF_8));
      String entryUrl = launch.getString("entryUrl");
      // Reject launch data that does not match the requested game.
      if (!id.equals(launch.getString("id")) || !playUrl.equals(launch.getString("playUrl"))
        || !isEntryUrl(Uri.parse(entryUrl)))
        throw new IOException("Invalid launch response");
      return new Launch(entryUrl, launch.getString("title"));
    } catch (JSONException error) {
      throw new IOException("Invalid launch response", error);
    } finally {
      // Runs on success and on every exception path, so the connection is always released.
      connection.disconnect();
    }
  }

  private static HttpURLConnection open(String raw) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(raw).openConnection();
    connection.setInstanceFollowRedirects(false); // Keep every Hub request same-origin.
    // Connect and read are bounded separately: 4 s to connect and 8 s between reads.
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(8000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "AllYonoGames/" + BuildConfig.VERSION_NAME + " Android");
    return connection;
  }

  private static void requireJson(HttpURLConnection connection, int status) throws IOException {
    String type = connection.getContentType();
    // Any status other than 200, including redirects that open never follows, or any non-JSON type
    // is reported as an IOException.
    if (status != HttpURLConnection.HTTP_OK || type == null
      || !type.toLowerCase(Locale.ROOT).contains("application/json"))
      throw new IOException("Hub response unavailable: " + status);
  }

  private static byte[] read(InputStream raw) throws IOException {
    try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int length;
      while ((length = input.read(buffer)) != -1) {
        // The check runs before each write: with 4194300 bytes stored, a further 8-byte chunk
        // would exceed the cap and throw.
        if (output.size() + length > MAX_HUB_RESPONSE) throw new IOException("Hub response too large");
        output.write(buffer, 0, length);
      }
      return output.toByteArray();
    }
  }

  private static WebResourceResponse response(
    int status, String phrase, Map<String, String> headers, byte[] body) {
    // Every response, including the 503 error, is labeled as UTF-8 JSON.
    return new WebResourceResponse("application/json", "UTF-8", status, phrase, headers,
      new ByteArrayInputStream(body));
  }
}
