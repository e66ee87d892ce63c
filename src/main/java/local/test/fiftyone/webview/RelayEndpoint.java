/*
 * The live relay hosts from the policy. stream accepts https playlist and segment URLs under
 * /live/ on one of them.
 */
package local.test.fiftyone.webview;

import android.net.Uri;

import java.util.Arrays;

final class RelayEndpoint {
    private RelayEndpoint() {}

    static String primary() { return AppPolicy.hosts("relays", "relay.example")[0]; }

    static boolean stream(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "https".equals(uri.getScheme()) && path != null && path.startsWith("/live/")
                && (path.endsWith(".m3u8") || path.endsWith(".ts"))
                && Arrays.asList(AppPolicy.hosts("relays", "relay.example")).contains(uri.getHost());
    }
}
