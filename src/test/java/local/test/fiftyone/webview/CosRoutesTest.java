/*
 * Drives CosRoutes with a fake network hook and an in-memory state string instead of a server.
 * Each test fills files with URL-to-body entries, then builds routes from an inline config of
 * origins, notice URLs and public key. The hook records every URL it is asked in asked and answers
 * from files. The save callback writes into state, so a second routes call starts from what the
 * first persisted.
 */
package local.test.fiftyone.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Origin failover, path rules and signed notices, with the network hook answering from a map. */
@RunWith(RobolectricTestRunner.class)
public class CosRoutesTest {
    /**
     * A current.json body in the accepted shape, with a 64-character sha256. The second test shows
     * a shorter one refused.
     */
    private static final String POINTER = "{\"sha256\":\"" + "a".repeat(64) + "\",\"ct\":\"" + "c".repeat(24) + "\",\"iv\":\"i\"}";
    /**
     * An index.js body. The second test shows an HTML body served for index.js is refused.
     */
    private static final String INDEX = "fetch('/film-app/current.json')";
    private final Map<String, String> files = new HashMap<>();
    private final List<String> asked = new ArrayList<>();
    private String state = "";

    private CosRoutes routes(String origins, String notices, String key) throws Exception {
        return new CosRoutes("{\"scope\":\"51-webview-v1\",\"revision\":1,\"origins\":" + origins + ",\"notices\":" + notices
                + ",\"publicKey\":\"" + key + "\"}", state, (url, max) -> {
            asked.add(url);
            // The query is dropped before the lookup, so current.json?t=1 and current.json hit the
            // same entry.
            String body = files.get(url.split("[?]")[0]);
            return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        }, saved -> state = saved);
    }

    private static String hex(byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    private static String text(byte[] value) { return value == null ? null : new String(value, StandardCharsets.UTF_8); }

    /**
     * a.test has nothing and b.test only current.json, so c.test, the first origin with both
     * files, is chosen and its bbbb pointer returned.
     */
    @Test public void failoverNeedsAWholeMirrorIsKeptAcrossRestartsAndBlocksAFailedPath() throws Exception {
        files.put("https://b.test/film-app/current.json", POINTER);
        files.put("https://c.test/film-app/current.json", POINTER.replace("aaaa", "bbbb"));
        files.put("https://c.test/film-app/index.js", INDEX);
        CosRoutes routes = routes("[\"https://a.test\",\"https://b.test\",\"https://c.test\"]", "[]", "");
        assertEquals(POINTER.replace("aaaa", "bbbb"), text(routes.fetch("/film-app/current.json?t=1")));
        assertEquals("https://c.test", new JSONObject(state).getString("active"));
        asked.clear();
        // A fresh routes built from the saved state asks c.test straight away, without trying
        // a.test or b.test.
        assertEquals(INDEX, text(routes("[\"https://a.test\",\"https://b.test\",\"https://c.test\"]", "[]", "").fetch("/film-app/index.js")));
        assertEquals(List.of("https://c.test/film-app/index.js"), asked);
        assertNull(routes.fetch("/film-app/missing.css"));
        asked.clear();
        // After missing.css failed once, a repeat asks only the active origin and not the other
        // two.
        assertNull(routes.fetch("/film-app/missing.css"));
        assertEquals(List.of("https://c.test/film-app/missing.css"), asked);
    }

    @Test public void unsafePathsAndInvalidFilesAreRefused() throws Exception {
        files.put("https://a.test/film-app/index.js", "<html>");
        files.put("https://a.test/film-app/current.json", "{\"sha256\":\"short\"}");
        CosRoutes routes = routes("[\"https://a.test\"]", "[]", "");
        // Dot segments, encoded dots or slash, paths outside /film-app/ and fragments are refused
        // before any fetch, as the empty asked list shows.
        for (String path : new String[]{"/film-app/a/../b.js", "/film-app/%2E%2e/b.js", "/film-app/a%2fb.js", "/other/b.js", "/film-app/b.js#x"})
            assertNull(path, routes.fetch(path));
        assertTrue(asked.isEmpty());
        // Reachable but malformed bodies are refused too: HTML as index.js, and a pointer with a
        // short sha256.
        assertNull(routes.fetch("/film-app/index.js"));
        assertNull(routes.fetch("/film-app/current.json"));
    }

    @Test public void onlyAValidlySignedNoticeMovesToItsOrigins() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String payload = "{\"scope\":\"51-webview-v1\",\"revision\":2,\"origins\":[\"https://n.test\"],\"notices\":[]}";
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        // The signature and the DER-encoded public key are passed as hex.
        String signature = hex(signer.sign()), key = hex(pair.getPublic().getEncoded());
        files.put("https://n.test/film-app/current.json", POINTER);
        files.put("https://n.test/film-app/index.js", INDEX);
        String notices = "[\"https://notice.test/routing.json\"]";
        // The notice payload names m.test while the signature covers the n.test payload, so
        // verification fails and nothing is served, since a.test has no files.
        files.put("https://notice.test/routing.json", new JSONObject().put("payload", payload.replace("n.test", "m.test"))
                .put("signature", signature).toString());
        assertNull(routes("[\"https://a.test\"]", notices, key).fetch("/film-app/current.json"));
        files.put("https://notice.test/routing.json", new JSONObject().put("payload", payload).put("signature", signature).toString());
        assertEquals(POINTER, text(routes("[\"https://a.test\"]", notices, key).fetch("/film-app/current.json")));
        assertEquals("https://n.test", new JSONObject(state).getString("active"));
    }
}
