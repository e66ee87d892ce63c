/*
 * Checks that a started MainActivity loads the policy's entry page and serves it, startup.js and
 * the bundled index.js. It also holds the get and drain helpers the other test classes reuse.
 */
package local.test.fiftyone.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static String get(WebView view, String url) throws Exception {
        // Sends the URL through the WebView's client via stubs.Start. Null means no interceptor
        // answered.
        WebResourceResponse response = stubs.Start.send(view, url);
        return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Lets queued IO work and the main-thread posts it makes run, three rounds deep. */
    static void drain() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Waiting on an empty task works because io is single-threaded: it finishes only after
            // everything queued before it.
            AppPolicy.io.submit(() -> {}).get(30, TimeUnit.SECONDS);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test public void startLoadsEntryPageWithRoutingTagAndStartupOptions() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = stubs.Start.webView(activity);
        assertEquals("https://cos-a.fiftyone.test/", Shadows.shadowOf(view).getLastLoadedUrl());
        String html = get(view, "https://cos-a.fiftyone.test/");
        // The served entry HTML must start its head with the client-routing script and keep the
        // app element.
        assertTrue(html, html.contains("<head><script src=\"/client-routing.js\"></script>") && html.contains("id=\"app\""));
        assertTrue(get(view, "https://cos-a.fiftyone.test/startup.js").startsWith("window.__wv12options={\"splash\":\"#101018\""));
        assertTrue(get(view, "https://cos-a.fiftyone.test/film-app/index.js").contains("window.__wv12"));
    }
}
