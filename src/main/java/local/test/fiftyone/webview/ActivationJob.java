/*
 * Sends the install activation (InstallSource.info) once through AppPolicy.request. It stays
 * pending in activation_v1 until the server accepts it; one send runs at a time.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class ActivationJob {
    /**
     * Guarded by the class lock. It is set before the IO task is queued and cleared when that task
     * ends, so overlapping foregrounds start at most one send.
     */
    private static boolean sending;

    private ActivationJob() {}

    static void onForeground(Context context) {
        SharedPreferences store = context.getSharedPreferences("activation_v1", Context.MODE_PRIVATE);
        final String pending;
        synchronized (ActivationJob.class) {
            if (sending) return;
            // The install info is queued only once. After activation neither key is present to
            // refill it, and an existing pending body is reused unchanged.
            if (!store.contains("pending") && !store.getBoolean("activated", false))
                store.edit().putString("pending", InstallSource.info).commit();
            pending = store.getString("pending", "");
            if (pending.isEmpty()) return;
            sending = true;
        }
        AppPolicy.io.execute(() -> {
            boolean ok = false;
            try {
                ok = AppPolicy.request(new JSONObject(pending));
            } catch (Exception ignored) {}
            synchronized (ActivationJob.class) {
                // Only an accepted send clears pending. A failed or refused one stays for the next
                // onForeground.
                if (ok) store.edit().remove("pending").putBoolean("activated", true).commit();
                sending = false;
            }
        });
    }
}
