/*
 * Asks the API host for the latest version ({"code", "url", "sha256"}), downloads a newer APK
 * through a .tmp file, checks its SHA-256 and hands UpdateFile.URI to the installer. Toasts only
 * for a manual check. toggle flips the "notify" preference.
 */
package local.test.fiftyone.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

final class UpdateFlow {
    private final Activity activity;
    /**
     * Main-thread handler. check runs on AppPolicy.io, so the toast and the installer launch are
     * posted back through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    UpdateFlow(Activity activity) {
        this.activity = activity;
    }

    /**
     * manual only decides whether a message is toasted. The download and install steps are the
     * same either way.
     */
    void check(boolean manual) {
        AppPolicy.io.execute(() -> {
            String message;
            try {
                // The version answer is capped at 8192 bytes. A null fetch makes the String
                // constructor throw, which ends in the failure message.
                JSONObject latest = new JSONObject(new String(Health.fetch(
                        "https://" + AppPolicy.apis()[0] + "/api/v1/public/version", 8192), StandardCharsets.UTF_8));
                long installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                // Equal codes count as current. With installed 5, a server code of 5 reports up to
                // date and only 6 or higher downloads.
                if (latest.getLong("code") <= installed) message = "已是最新版本";
                else {
                    File target = UpdateFile.file(activity), tmp = new File(target.getPath() + ".tmp");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    HttpURLConnection connection = (HttpURLConnection) new URL(latest.getString("url")).openConnection();
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(6000);
                    // The digest sees exactly the bytes copied into tmp, so the check below covers
                    // the file on disk without a second read.
                    try (InputStream in = new DigestInputStream(connection.getInputStream(), digest);
                         OutputStream out = new FileOutputStream(tmp)) {
                        byte[] block = new byte[8192];
                        for (int count; (count = in.read(block)) != -1; ) out.write(block, 0, count);
                    } finally {
                        connection.disconnect();
                    }
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest.digest()) hex.append(String.format("%02x", b & 255));
                    // The local hex is lowercase from %02x, so equalsIgnoreCase also accepts an
                    // uppercase server digest. The target is written only after the hash matches,
                    // and a mismatch or a failed rename removes tmp.
                    if (!hex.toString().equalsIgnoreCase(latest.getString("sha256")) || !tmp.renameTo(target)) {
                        tmp.delete();
                        message = "更新文件校验失败";
                    } else {
                        // A null message means no toast, even for a manual check, because the
                        // installer takes over.
                        message = null;
                        // The read grant lets the installer open UpdateFile.URI, which serves the
                        // file saved above.
                        handler.post(() -> activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(UpdateFile.URI, UpdateFile.MIME)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
                    }
                }
            } catch (Exception e) {
                message = "检查更新失败";
            }
            final String text = message;
            if (manual && text != null) handler.post(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
        });
    }

    void toggle() {
        // Reads and writes on the caller's thread. The new value is what MainActivity checks at
        // its next onCreate.
        boolean on = !AppPolicy.prefs.getBoolean("notify", false);
        AppPolicy.prefs.edit().putBoolean("notify", on).apply();
        Toast.makeText(activity, on ? "已开启更新通知" : "已关闭更新通知", Toast.LENGTH_SHORT).show();
    }
}
