/*
 * Caches cover images from the policy's cover hosts in cache/covers_v2. A miss is fetched over
 * HTTPS and written through a .tmp file; a failed fetch hands the request back to WebView.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

final class CoverInterceptor {
    private final File dir;

    CoverInterceptor(Context context) {
        dir = new File(context.getCacheDir(), "covers_v2");
    }

    WebResourceResponse maybeIntercept(WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        String mime = path == null ? null : URLConnection.guessContentTypeFromName(path);
        if (!"GET".equalsIgnoreCase(request.getMethod()) || !"https".equals(uri.getScheme())
                || mime == null || !mime.startsWith("image/")
                || !Arrays.asList(AppPolicy.hosts("covers", "covers.example")).contains(uri.getHost())) return null;
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(uri.toString().getBytes(StandardCharsets.UTF_8)))
                name.append(String.format("%02x", b & 255));
            File file = new File(dir, name.toString());
            if (!file.isFile()) {
                byte[] body = Health.fetch(uri.toString(), 8 * 1024 * 1024);
                if (body == null) return null;
                dir.mkdirs();
                File tmp = new File(dir, name + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(body); }
                if (!tmp.renameTo(file)) return null;
            }
            return new WebResourceResponse(mime, null, new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    /** Removes every cached cover when all is set, else only leftover .tmp files. */
    void trim(boolean all) {
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) if (all || file.getName().endsWith(".tmp")) file.delete();
    }
}
