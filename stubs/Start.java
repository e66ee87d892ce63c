/*
 * Stand-in for the app's host, run by the README's start command: starts Stub, launches
 * MainActivity under Robolectric through the manifest, then plays the WebView by passing the
 * page's requests through the activity's own WebViewClient and printing what came back.
 */
package stubs;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import local.test.fiftyone.webview.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static WebResourceResponse send(WebView view, String url) {
        // Every request is built with fixed values: GET, no headers, no redirect, and not the main
        // frame, even for the entry page. A real WebView marks the top-level document as the main
        // frame and passes the headers it sends, so client code that branches on these values
        // behaves differently here.
        return Shadows.shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test public void start() throws Exception {
        Stub stub = new Stub(Path.of("stubs/files").toAbsolutePath());
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView view = webView(activity);
            String entry = Shadows.shadowOf(view).getLastLoadedUrl();
            for (String url : new String[]{entry, entry + "startup.js", entry + "film-app/index.js",
                    entry + "film-app/current.json?t=1", entry + "film-app/index.js?_hotraw=1",
                    "https://covers.fiftyone.test/covers/1.png", "https://relay.fiftyone.test/live/1/index.m3u8",
                    "https://relay.fiftyone.test/live/1/0.ts"}) {
                WebResourceResponse response = send(view, url);
                System.out.println("== GET " + url);
                if (response == null) {
                    System.out.println("(left to the WebView)");
                    continue;
                }
                byte[] body = response.getData().readAllBytes();
                Map<String, String> headers = response.getResponseHeaders();
                String mime = response.getMimeType();
                System.out.println(mime + ", " + body.length + " bytes"
                        + (headers != null && headers.containsKey("Content-Length") ? "" : ", no Content-Length"));
                System.out.println(mime.startsWith("video/") || mime.startsWith("image/") ? "(binary)" : new String(body, StandardCharsets.UTF_8));
            }
            System.out.println("== stand-in servers saw: " + stub.requested);
        } finally {
            stub.stop();
        }
    }
}
