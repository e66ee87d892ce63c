/*
 * The app's own policy, read from the bundled app-policy.json, or from the signed policy stored
 * under "signed" when that verifies: host lists by kind, splash options, notice and route targets,
 * the key for signed app resources, and the client routes handed to the page. request posts a JSON
 * body to the first API host.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppPolicy {
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    static SharedPreferences prefs;
    private static JSONObject policy = new JSONObject();

    private AppPolicy() {}

    static void init(Context context) {
        prefs = context.getSharedPreferences("app_policy", Context.MODE_PRIVATE);
        try (InputStream stream = context.getAssets().open("app-policy.json")) {
            policy = new JSONObject(new String(CosCacheInterceptor.readAll(stream), StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        try {
            policy = verified(prefs.getString("signed", ""));
        } catch (Exception ignored) {}
    }

    /** Stores the API host's signed policy under "signed" only when it verifies. Never throws. */
    static void fetchSigned() {
        try {
            String raw = new String(Health.fetch("https://" + apis()[0] + "/api/v1/public/policy", 32768), StandardCharsets.UTF_8);
            verified(raw);
            prefs.edit().putString("signed", raw).apply();
        } catch (Exception ignored) {}
    }

    /** A signed policy's payload, checked against the current policy's keys; throws when it does not verify. */
    private static JSONObject verified(String raw) throws Exception {
        return CosRoutes.signed(raw, policy.getString("publicKey"), alternate());
    }

    static JSONObject get() { return policy; }

    static String[] apis() { return hosts("apis", "api.example"); }

    static String[] hosts(String kind, String fallback) {
        JSONArray list = policy.optJSONArray(kind);
        if (list == null || list.length() == 0) return new String[]{fallback};
        String[] values = new String[list.length()];
        for (int i = 0; i < values.length; i++) values[i] = list.optString(i);
        return values;
    }

    static String alternate() { return policy.optString("alternate"); }

    static Set<String> targets() { return new LinkedHashSet<>(Arrays.asList(hosts("targets", apis()[0]))); }

    static Set<String> noticeTargets() {
        Set<String> values = new LinkedHashSet<>();
        JSONArray list = policy.optJSONArray("notices");
        for (int i = 0; list != null && i < list.length(); i++) values.add(list.optString(i));
        return values;
    }

    /** The verified app-resources object of a signed policy, or null when none is stored. */
    static JSONObject resources(String signed) throws Exception {
        if (signed == null || signed.isEmpty()) return null;
        return verified(signed).optJSONObject("resources");
    }

    static String clientRoutes() { return policy.optString("clientRoutes", "{}"); }

    /** Posts body to the API host; true only for a 2xx answer. Never throws. */
    static boolean request(JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://" + apis()[0] + "/api/v1/public/report").openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(6000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
