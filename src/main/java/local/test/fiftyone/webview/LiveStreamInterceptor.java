/*
 * Serves WebView requests for stream URLs accepted by RelayEndpoint.stream by fetching them
 * natively instead of in the page. maybeIntercept answers CORS preflights itself, re-issues GET
 * requests with HttpURLConnection while carrying over the X-Playback-Proof and Range headers, and
 * retries once on a quick gateway error. It returns the body wrapped in a stream that logs bytes
 * and timing. Returning null hands a request back to WebView's own loader, which happens for other
 * URLs, other methods and any exception. warm separately sends a throttled background HEAD to the
 * primary relay host.
 */
package local.test.fiftyone.webview;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Owns the native playback transport without depending on Activity. */
public final class LiveStreamInterceptor {
  private static final String TAG = "51LiveProxy";
  /**
   * This is the earliest elapsedRealtime at which warm may run again; it is guarded by the class
   * lock.
   */
  private static long nextWarm;

  /**
   * Numbers this instance's requests for the log sampling below.
   */
  private final AtomicInteger hitCounter = new AtomicInteger(0);

  static synchronized void warm() {
    long now = SystemClock.elapsedRealtime();
    if (now < nextWarm) return;
    // The 20 s window is set before the host check, so a rejected host also waits.
    nextWarm = now + 20000;
    final String host = RelayEndpoint.primary();
    if (!RelayEndpoint.stream("https://" + host + "/live/warm.m3u8")) return;
    new Thread(
            () -> {
              HttpURLConnection connection = null;
              try {
                connection =
                    (HttpURLConnection) new URL("https://" + host + "/healthz").openConnection();
                // This is a short HEAD to /healthz whose result is ignored; the timeouts bound the
                // thread, and any IOException is dropped.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(1800);
                connection.setReadTimeout(1600);
                connection.setRequestMethod("HEAD");
                InputStream handshake = connection.getInputStream();
                if (handshake != null) handshake.close();
              } catch (IOException failure) {
                if (connection != null) connection.disconnect();
              }
            },
            "LiveHandshake")
        .start();
  }

  private static Map<String, String> corsHeaders(String origin) {
    Map<String, String> map = new HashMap<>();
    // Echoes the page's Origin when present; otherwise any origin is allowed with "*".
    map.put(
        "Access-Control-Allow-Origin",
        (origin == null || origin.isEmpty()) ? "*" : origin);
    map.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
    // X-Playback-Proof and Range must be listed here for the page to send them cross-origin.
    map.put("Access-Control-Allow-Headers", "X-Playback-Proof, Range, Accept, Origin, Content-Type");
    map.put("Access-Control-Expose-Headers", "Content-Length, Content-Range, Content-Type");
    map.put("Access-Control-Max-Age", "86400");
    map.put("Cache-Control", "no-store");
    return map;
  }

  public WebResourceResponse maybeIntercept(WebResourceRequest request) {
    if (request == null) return null;
    Uri uri = request.getUrl();
    if (uri == null) return null;
    String url = uri.toString();
    if (!RelayEndpoint.stream(url)) return null;

    String target = uri.getPath();
    String method = request.getMethod() == null ? "GET" : request.getMethod().toUpperCase();
    Map<String, String> reqHeaders = request.getRequestHeaders();
    String proof = null;
    String origin = null;
    String range = null;
    if (reqHeaders != null) {
      // Header names are compared case-insensitively; with duplicates, the last one seen wins.
      for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
        String key = entry.getKey();
        if (key == null) continue;
        if ("Origin".equalsIgnoreCase(key)) {
          origin = entry.getValue();
        } else if ("X-Playback-Proof".equalsIgnoreCase(key)) {
          proof = entry.getValue();
        } else if ("Range".equalsIgnoreCase(key)) {
          range = entry.getValue();
        }
      }
    }

    // Preflights are answered locally with an empty 200 and the CORS headers and never reach the
    // relay.
    if ("OPTIONS".equals(method)) {
      return new WebResourceResponse(
          "text/plain",
          "UTF-8",
          200,
          "OK",
          corsHeaders(origin),
          new ByteArrayInputStream(new byte[0]));
    }
    // HEAD and other methods go back to WebView's loader.
    if (!"GET".equals(method)) return null;

    long requestStartedAt = SystemClock.elapsedRealtime();
    boolean playlist = target.endsWith(".m3u8");
    int hitNumber = hitCounter.incrementAndGet();
    String prefix = "HLS #" + hitNumber + " path=" + (playlist ? "m3u8" : "segment");
    HttpURLConnection conn = null;
    // There are at most two attempts: retryable allows a repeat only after attempt 0, so the
    // second attempt always returns inside the loop.
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        // Redirects are not followed; a 3xx is turned into a 502 below.
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setConnectTimeout(2800);
        // Segments get a longer read timeout than playlists.
        conn.setReadTimeout(playlist ? 4000 : 6500);
        conn.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Mobile Safari/537.36");
        if (proof != null && !proof.isEmpty()) {
          conn.setRequestProperty("X-Playback-Proof", proof);
        }
        if (range != null && !range.isEmpty()) {
          conn.setRequestProperty("Range", range);
        }
        int code = conn.getResponseCode();
        // A retry waits 180 ms, then opens a fresh connection; it is skipped once the thread is
        // interrupted.
        if (retryable(
            code,
            attempt,
            SystemClock.elapsedRealtime() - requestStartedAt,
            conn.getHeaderField("Retry-After"))
            && !Thread.currentThread().isInterrupted()) {
          conn.disconnect();
          SystemClock.sleep(180);
          continue;
        }
        if (code >= 300 && code < 400) {
          conn.disconnect();
          return new WebResourceResponse(
              "text/plain",
              "UTF-8",
              502,
              "Unexpected relay redirect",
              corsHeaders(origin),
              new ByteArrayInputStream(new byte[0]));
        }
        long headersMs = SystemClock.elapsedRealtime() - requestStartedAt;

        String mime = conn.getContentType();
        // Parameters are dropped, so "application/vnd.apple.mpegurl; charset=utf-8" becomes
        // "application/vnd.apple.mpegurl"; with no type, the path's extension picks one.
        if (mime != null && mime.contains(";")) mime = mime.substring(0, mime.indexOf(';')).trim();
        if (mime == null || mime.isEmpty()) {
          mime =
              target.endsWith(".m3u8")
                  ? "application/vnd.apple.mpegurl"
                  : "video/mp2t";
        }

        InputStream stream;
        // A 3xx has already returned, so in practice 2xx reads the body and 4xx/5xx read the error
        // body, which may be null.
        if (code >= 200 && code < 400) stream = conn.getInputStream();
        else stream = conn.getErrorStream();
        if (stream == null) stream = new ByteArrayInputStream(new byte[0]);

        String reason = conn.getResponseMessage();
        // WebResourceResponse rejects an empty reason phrase, so a placeholder is used.
        if (reason == null || reason.isEmpty()) {
          reason = code == 200 ? "OK" : "Status";
        }
        final String statusReason = reason;

        Map<String, String> headers = corsHeaders(origin);
        // getContentLength gives -1 when the length is unknown, and the header is then left out.
        int contentLength = conn.getContentLength();
        if (contentLength >= 0) {
          headers.put("Content-Length", String.valueOf(contentLength));
        }
        for (String headerName : new String[] {"Content-Range", "Accept-Ranges", "Retry-After"}) {
          String value = conn.getHeaderField(headerName);
          if (value != null) headers.put(headerName, value);
        }

        final String summary = prefix + " code=" + code + " headersMs=" + headersMs;
        // Only the first 6 requests, every 15th one and any error status are logged.
        if (hitNumber <= 6
            || hitNumber % 15 == 0
            || code >= 400) {
          Log.i(TAG, summary);
        }
        // Logs transferred bytes and total time once the body ends or is closed.
        FilterInputStream loggedStream =
            new FilterInputStream(new BufferedInputStream(stream, 32768)) {
              private long total = 0;
              private boolean loggedEnd = false;

              @Override
              public int read(byte[] b, int off, int len) throws IOException {
                int n = in.read(b, off, len);
                if (n > 0) total += n;
                if (n == -1) logEnd("eof");
                return n;
              }

              @Override
              public int read() throws IOException {
                int n = in.read();
                if (n < 0) logEnd("eof");
                else total++;
                return n;
              }

              private void logEnd(String reason) {
                // This runs only once, even if end of stream is followed by close.
                if (loggedEnd) return;
                loggedEnd = true;
                long ms = SystemClock.elapsedRealtime() - requestStartedAt;
                // The end log also reports any transfer that took 1500 ms or more.
                if (hitNumber <= 6
                    || hitNumber % 15 == 0
                    || ms >= 1500
                    || code >= 400) {
                  Log.i(TAG, summary + " bytes=" + total + " elapsedMs=" + ms + " end=" + reason);
                }
              }

              @Override
              public void close() throws IOException {
                try {
                  // The end is recorded as "close" if no eof was seen first, even when closing
                  // throws.
                  super.close();
                } finally {
                  logEnd("close");
                }
              }
            };

        return new WebResourceResponse(
            mime, null, code, statusReason, headers, loggedStream);
      } catch (Exception e) {
        // Any failure, including one on the retry, releases the connection and lets WebView load
        // the URL itself.
        if (conn != null) conn.disconnect();
        Log.w(
            TAG,
            prefix
                + " webFallback="
                + e.getClass().getSimpleName()
                + " elapsedMs="
                + (SystemClock.elapsedRealtime() - requestStartedAt));
        return null;
      }
    }
    return null;
  }

  /**
   * This is true only for a first-attempt 502, 503 or 504 without Retry-After within 1800 ms: a
   * 503 at 900 ms retries, but at 2000 ms it does not.
   */
  static boolean retryable(int code, int attempt, long elapsed, String retryAfter) {
    return attempt == 0
        && elapsed < 1800
        && retryAfter == null
        && (code == 502 || code == 503 || code == 504);
  }
}
