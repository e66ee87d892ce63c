/*
 * The launcher: sets up the app's parts, a WebView whose requests go through the live stream,
 * cover and COS interceptors, serves the bundled entry page and startup.js, and hands the page to
 * Shell.
 */
package local.test.fiftyone.webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    /**
     * Set after the WebViewClient is installed but before loadUrl, so the entry and startup
     * requests the client answers from Shell find it assigned.
     */
    private Shell shell;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Context context = getApplicationContext();
        // Health, InstallSource and AppPolicy come first because the interceptors, the WebView
        // client and the update check read the policy and its preferences.
        Health.init(context);
        InstallSource.init(context);
        AppPolicy.init(context);
        TlsCompat.installAndPrewarm(context);
        // Runs on the shared IO thread. A verified policy is only stored here and AppPolicy.init
        // reads it, so it takes effect from the next start.
        AppPolicy.io.execute(AppPolicy::fetchSigned);
        // An unknown (before Android 8 it can't be asked) or pre-80 WebView gets the ES2017 bundle.
        PackageInfo web = Build.VERSION.SDK_INT >= 26 ? WebView.getCurrentWebViewPackage() : null;
        // For example "86.0.4240.99" and "112.0" match and get the modern bundle, while "79.0" or
        // a missing version name falls back to legacy.
        boolean legacy = web == null || web.versionName == null || !web.versionName.matches("([89][0-9]|[1-9][0-9]{2,})\\..*");
        CosCacheInterceptor cos = new CosCacheInterceptor(context, legacy);
        CoverInterceptor covers = new CoverInterceptor(context);
        UpdateFlow updates = new UpdateFlow(this);
        LiveStreamInterceptor live = new LiveStreamInterceptor();
        String entry = AppPolicy.get().optString("entry");
        String host = Uri.parse(entry).getHost();
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(cos.bridge(), "__51HotCache");
        webView.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                try {
                    // Only an exact match counts, so the entry URL with a query string or fragment
                    // goes on to the interceptors below.
                    if (entry.equals(uri.toString())) return new WebResourceResponse("text/html", "UTF-8", shell.entry("index.html"));
                    if (host.equals(uri.getHost()) && "/startup.js".equals(uri.getPath()))
                        return new WebResourceResponse("application/javascript", "UTF-8", shell.startup());
                } catch (Exception e) {
                    // A Shell read failure yields null, so WebView loads the URL itself.
                    return null;
                }
                // Live streams are tried first, then covers, then COS files. The first non-null
                // response wins and later interceptors are not asked.
                WebResourceResponse response = live.maybeIntercept(request);
                if (response == null) response = covers.maybeIntercept(request);
                if (response == null) {
                    response = cos.maybeIntercept(uri, request.getMethod());
                    // Bundled assets are streamed without a Content-Length; fetched and hot files carry one.
                    if (response != null && "/film-app/index.js".equals(uri.getPath()))
                        shell.bundled = !response.getResponseHeaders().containsKey("Content-Length");
                }
                return response;
            }
        });
        setContentView(webView);
        shell = new Shell(this, webView, cos, covers, updates);
        webView.loadUrl(entry);
        // With notifications on, each start checks silently. Only a newer verified download shows
        // anything, the installer.
        if (AppPolicy.prefs.getBoolean("notify", false)) updates.check(false);
    }

    @Override protected void onResume() {
        super.onResume();
        shell.resume();
        // Called on every resume. ActivationJob returns early while a send is running and does
        // nothing once activated.
        ActivationJob.onForeground(getApplicationContext());
    }

    @Override protected void onPause() {
        shell.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        shell.close();
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        if (code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_MENU) return super.onKeyDown(code, event);
        // Back and menu both open Shell's menu and are consumed here instead of reaching the
        // default handling.
        shell.menu();
        return true;
    }
}
