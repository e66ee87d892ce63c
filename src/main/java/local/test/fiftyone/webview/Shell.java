/*
 * Supervises the WebView page boot and its recovery on the main thread. `begin` starts a new
 * generation with three timers: an offline check, a readiness probe and a 24 s timeout. Each timer
 * drops out once `generation` moves on, `ready` is set or `dead` is set. A timeout first tries one
 * resource fallback and then shows a blocking offline dialog. Reconnects, pause and resume, a 30 s
 * metric poll and the app menu share the same flags.
 */
package local.test.fiftyone.webview;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Shell {
    private final MainActivity activity;
    private final WebView webView;
    private final CosCacheInterceptor cos;
    private final CoverInterceptor covers;
    private final UpdateFlow updates;
    private final ConnectivityManager network;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single runnable instance so `removeCallbacks` can cancel a pending recovery.
     */
    private final Runnable reconnected = this::recover;
    private final Runnable poller = this::poll;
    /**
     * Network callbacks arrive off the main thread, so work is posted to the handler. A burst of
     * `onAvailable` calls collapses into one `recover` 750 ms after the last one.
     */
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
            handler.post(() -> {
                if (dead) return;
                handler.removeCallbacks(reconnected);
                handler.postDelayed(reconnected, 750);
            });
        }
    };
    private AlertDialog offline;
    /**
     * Boot start time used for the `bootMs` metric; reset by `retry`.
     */
    private long started = SystemClock.elapsedRealtime();
    /**
     * Remaining cache in MB. It is written on the IO executor and read on the main thread, hence
     * `volatile`.
     */
    private volatile long cacheSize;
    volatile boolean bundled;
    /**
     * Incremented by each `begin`. Delayed tasks capture the value they were started with and do
     * nothing once it differs, so timers from an earlier load cannot act on a newer one.
     */
    private int generation;
    private boolean retried, ready, paused, dead;

    Shell(MainActivity activity, WebView webView, CosCacheInterceptor cos, CoverInterceptor covers, UpdateFlow updates) {
        this.activity = activity;
        this.webView = webView;
        this.cos = cos;
        this.covers = covers;
        this.updates = updates;
        network = activity.getSystemService(ConnectivityManager.class);
        try {
            network.registerDefaultNetworkCallback(callback);
        } catch (Exception ignored) {}
        begin();
    }

    /**
     * With the offline dialog showing, a returning network triggers a full reload. With a page
     * already loaded, it flushes metrics and tells the page through a `wv51-network` event.
     */
    private void recover() {
        if (dead || paused || !online()) return;
        if (offline != null && offline.isShowing()) retry();
        else if (ready) {
            Health.flush();
            ActivationJob.onForeground(activity.getApplicationContext());
            webView.evaluateJavascript("window.dispatchEvent(new Event('wv51-network'))", null);
        }
    }

    private boolean online() {
        NetworkCapabilities capabilities = network.getNetworkCapabilities(network.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Reads exactly 256 bytes, injects the routing script after `<head>`, and chains the rest of
     * the stream back on. ISO-8859-1 maps each byte to one char and back, so non-ASCII bytes
     * survive. The asset must be at least 256 bytes, or `readFully` throws `EOFException`. The tag
     * is only inserted if `<head>` lies wholly inside that prefix.
     */
    InputStream entry(String asset) throws IOException {
        InputStream stream = activity.getAssets().open(asset);
        byte[] start = new byte[256];
        new DataInputStream(stream).readFully(start);
        String html = new String(start, "ISO-8859-1")
                .replace("<head>", "<head><script src=\"/client-routing.js\"></script>");
        return new SequenceInputStream(new ByteArrayInputStream(html.getBytes("ISO-8859-1")), stream);
    }

    /**
     * Prepends `window.__wv12options={"splash":…,"image":…};` from the policy to `startup.js`. If
     * `put` fails, the object is sent with whatever keys it already has.
     */
    InputStream startup() throws IOException {
        JSONObject policy = AppPolicy.get(), options = new JSONObject();
        try {
            options.put("splash", policy.optString("splash")).put("image", policy.optString("image"));
        } catch (Exception ignored) {}
        return new SequenceInputStream(
                new ByteArrayInputStream(("window.__wv12options=" + options + ";\n").getBytes("UTF-8")),
                activity.getAssets().open("startup.js"));
    }

    private void begin() {
        ready = false;
        final int current = ++generation;
        handler.postDelayed(() -> {
            // After 1800 ms the dialog appears only if the device has no internet capability and
            // no dialog is showing.
            if (!dead && generation == current && !online() && (offline == null || !offline.isShowing())) showOffline();
        }, 1800);
        handler.postDelayed(() -> probe(current), 300);
        handler.postDelayed(() -> timeout(current), 24000);
    }

    /**
     * Polls every 350 ms until `#app` has children and a non-zero height. `evaluateJavascript`
     * returns JSON, so a boolean true arrives as the string `"true"`.
     */
    private void probe(int current) {
        if (dead || ready || current != generation) return;
        String script = "(function(){var a=document.getElementById('app');return !!(a&&a.childElementCount&&a.getBoundingClientRect().height>0)})()";
        webView.evaluateJavascript(script, result -> {
            if (dead || current != generation || ready) return;
            if ("true".equals(result)) {
                ready = true;
                if (offline != null && online()) offline.dismiss();
                // The `cos` resources are confirmed only when the page booted from them rather
                // than from the bundled copy.
                if (!bundled) cos.confirm();
                long elapsed = SystemClock.elapsedRealtime() - started;
                Health.add("start", 1);
                Health.add("bootMs", elapsed);
                Log.i("51Boot", "readyMs=" + elapsed + " fallback=" + retried);
                Health.persist(false);
                // Cancels any queued poll before calling `poll` directly, so only one 30 s chain
                // runs.
                handler.removeCallbacks(poller);
                poll();
            } else handler.postDelayed(() -> probe(current), 350);
        });
    }

    private void timeout(int current) {
        if (dead || ready || current != generation || activity.isFinishing()) return;
        // Only the first timeout while online falls back. If resources are rejected, the activity
        // is recreated. Otherwise a rollback is attempted, and `bundled` becomes true when it
        // fails, before a fresh generation and reload. Later timeouts, or any timeout while
        // offline, show the dialog.
        if (!retried && online()) {
            retried = true;
            Health.add("fallback", 1);
            if (cos.rejectResources()) activity.recreate();
            else {
                bundled = !cos.rollback();
                begin();
                webView.reload();
            }
        } else showOffline();
    }

    private void showOffline() {
        // The dialog is not cancelable, so the user must either reload or exit.
        if (dead || activity.isFinishing() || offline != null && offline.isShowing()) return;
        offline = new AlertDialog.Builder(activity)
                .setTitle(online() ? "页面加载超时" : "网络暂不可用")
                .setMessage("请检查网络，连接恢复后将自动重试。")
                .setCancelable(false)
                .setPositiveButton("重新加载", (dialog, item) -> retry())
                .setNegativeButton("退出", (dialog, item) -> activity.finish())
                .show();
    }

    private void retry() {
        if (dead) return;
        if (offline != null) offline.dismiss();
        started = SystemClock.elapsedRealtime();
        // Clears `retried` so a manual retry may again use the one-time fallback in `timeout`.
        retried = bundled = false;
        begin();
        webView.reload();
    }

    private void poll() {
        if (dead) return;
        // The chain keeps rescheduling while paused; only collection is skipped.
        if (!paused) collect();
        handler.postDelayed(poller, 30000);
    }

    void pause() {
        paused = true;
        webView.evaluateJavascript("window.__wv12&&window.__wv12.pause()", null);
        collect();
    }

    void resume() {
        paused = false;
        if (offline != null && offline.isShowing() && online()) retry();
        Health.flush();
        webView.evaluateJavascript("window.__wv12&&window.__wv12.wake()", null);
    }

    private void collect() {
        // Expects a JSON array of four counters in the order of `names`, each capped at 86400000.
        // A missing entry counts as 0. A non-array result, such as `"null"` when `__wv12` is
        // absent, throws and is ignored, but `persist` still runs.
        webView.evaluateJavascript("window.__wv12&&window.__wv12.take()", result -> {
            try {
                JSONArray data = new JSONArray(result);
                String[] names = {"frame", "frameMs", "stall", "playError"};
                for (int i = 0; i < names.length; i++) Health.add(names[i], Math.min(86400000, data.optInt(i)));
            } catch (Exception ignored) {}
            Health.persist(false);
        });
    }

    void close() {
        dead = true;
        // Cancels every pending probe, timeout, poll and recovery at once.
        handler.removeCallbacksAndMessages(null);
        if (offline != null) offline.dismiss();
        try {
            network.unregisterNetworkCallback(callback);
        } catch (Exception ignored) {}
    }

    void menu() {
        String toggle = AppPolicy.prefs.getBoolean("notify", false) ? "关闭更新通知" : "开启更新通知";
        new AlertDialog.Builder(activity).setTitle("51 短剧")
                .setItems(new String[]{"检查更新", toggle, "管理缓存", "退出应用", "版本信息"}, (dialog, item) -> {
                    if (item == 0) updates.check(true);
                    if (item == 1) updates.toggle();
                    // Sizing runs on the IO executor. The dialog is built back on the main thread
                    // after checking the activity is still alive.
                    if (item == 2) AppPolicy.io.execute(() -> {
                        long size = cache(false) / 1048576;
                        handler.post(() -> {
                            if (dead || activity.isFinishing()) return;
                            new AlertDialog.Builder(activity).setTitle("清理缓存 · " + size + " MB")
                                    .setMessage("仅清理封面和静态资源，保留账号与离线版本。")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("清理", (di, choice) -> {
                                        // Covers are trimmed first. The file sweep then runs on
                                        // the IO executor and reports the remaining size from
                                        // `cacheSize`.
                                        covers.trim(true);
                                        AppPolicy.io.execute(() -> {
                                            cache(true);
                                            handler.post(() -> {
                                                if (!dead) Toast.makeText(activity, "剩余缓存 " + cacheSize + " MB", Toast.LENGTH_SHORT).show();
                                            });
                                        });
                                    }).show();
                        });
                    });
                    if (item == 3) activity.finish();
                    if (item == 4) {
                        try {
                            String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                            new AlertDialog.Builder(activity).setTitle("版本信息")
                                    .setMessage("应用  " + version + "\n资源  " + cos.release() + "\n配置  " + AppPolicy.get().optLong("revision"))
                                    .setPositiveButton("关闭", null).show();
                        } catch (Exception ignored) {}
                    }
                }).setNegativeButton("返回", null).show();
    }

    /**
     * Counts regular files in both cache directories, skipping `.tmp` files. When cleaning, a file
     * adds to the total only if its delete fails. The MB value is truncated: 3,500,000 bytes gives
     * 3.
     */
    private long cache(boolean clean) {
        long total = 0;
        for (String directory : new String[]{"covers_v2", "cos_immutable_v1"}) {
            File[] files = new File(activity.getCacheDir(), directory).listFiles();
            if (files == null) continue;
            for (File file : files) if (file.isFile() && !file.getName().endsWith(".tmp")
                    && (!clean || !file.delete())) total += file.length();
        }
        cacheSize = total / 1048576;
        return total;
    }
}
