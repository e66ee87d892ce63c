/*
 * Serves web-app files under two path prefixes from a set of HTTPS origins, choosing an active
 * origin, failing over between origins and persisting that choice through the Save callback. A
 * bundled JSON policy gives a scope, a revision, origin URLs and notice URLs. RSA-signed notices
 * fetched from the notice URLs can replace the policy with a higher revision. When route APIs are
 * configured, a primary/standby origin pair is steered by route lookups, and the standby serves
 * files only after its index.js matches a SHA-256 integrity value. fetch is the entry point: it
 * tries the active origin, runs route lookups in the background or inline, and otherwise probes
 * mirrors under the object lock, blocking a failed path for three seconds. The constructor
 * restores the state that persist writes.
 */
package local.test.fiftyone.webview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the mutable routing state. Most lookups and origin switches inside fetch and route are
 * done while holding the object's monitor, but the first read in fetch is done without it.
 */
final class CosRoutes {
    private static final String INDEX = "/film-app/index.js";
    private static final String POINTER = "/film-app/current.json";
    private static final String ROOT = "/film-app/";
    private static final String SHARED = "/film-h5/objects/";
    /**
     * Caps a resource body at 16 MiB. https also uses this exact value to pick its longest read
     * timeout.
     */
    private static final int MAX = 16 * 1024 * 1024;

    /**
     * Network hook that returns a body no longer than max, or null. The static https method below
     * has this same shape, and Save receives the serialized state JSON written by persist.
     */
    interface Fetch { byte[] get(String url, int max) throws Exception; }
    interface Save { void put(String state); }

    /**
     * A validated policy: the scope must be "51-webview-v1", the revision must be non-negative,
     * there must be one to five origins, and there may be up to three notice URLs.
     */
    private static final class Config {
        final long revision;
        final Set<String> origins;
        final Set<String> notices;
        Config(JSONObject payload) throws Exception {
            revision = payload.getLong("revision");
            if (!"51-webview-v1".equals(payload.getString("scope")) || revision < 0) {
                throw new IllegalArgumentException();
            }
            origins = urls(payload.getJSONArray("origins"), 5, false);
            notices = urls(payload.getJSONArray("notices"), 3, true);
        }

        private static Set<String> urls(JSONArray source, int maximum, boolean notice) throws Exception {
            Set<String> values = new LinkedHashSet<>();
            // && binds tighter than ||, so the origin list must be non-empty, while the notice
            // list may be empty.
            if (source.length() > maximum || !notice && source.length() == 0) throw new IllegalArgumentException();
            for (int i = 0; i < source.length(); i++) {
                String value = source.getString(i);
                URI uri = new URI(value);
                if (value.length() > 512 || !"https".equals(uri.getScheme())
                        || uri.getHost() == null || !uri.getHost().equals(uri.getRawAuthority())
                        || uri.getRawQuery() != null || uri.getRawFragment() != null
                        || !uri.normalize().equals(uri)
                        || notice && !uri.getRawPath().matches("/[a-zA-Z0-9_./-]+\\.json")
                        || !notice && !uri.getRawPath().isEmpty()) {
                    throw new IllegalArgumentException();
                }
                values.add(value);
            }
            return values;
        }
    }

    static boolean resourcePath(String path) {
        return path.startsWith(ROOT) || path.startsWith(SHARED);
    }

    /**
     * initial is the bundled policy and never changes. config starts as the same object and is
     * replaced whenever a signed notice with a higher revision is accepted.
     */
    private final Config initial;
    private final String key;
    private final String alternate;
    private final Fetch network;
    private final Save save;
    private volatile Config config;
    /**
     * active is the origin currently serving files. previous is the origin that was active before
     * the last switch, and it is tried again early in fetch's failover.
     */
    private volatile String active;
    private volatile String appActive;
    private volatile boolean lookedUp;
    private volatile long nextLookup;
    private long nextNotice;
    private Supplier<Set<String>> noticeSource;
    private Config appConfig;
    private String resourceRoot = "/film-app/";
    private String resourceHash = "";
    private String bundledStandby = "";
    private String appIndexIntegrity = "";
    /**
     * signed holds the raw envelope text of the accepted notice. It is persisted so the
     * constructor can verify it again on the next start.
     */
    private String signed = "";
    private String previous = "";

    CosRoutes(String rawConfig, String rawState, Fetch fetch, Save persist) throws Exception {
        this(rawConfig, rawState, fetch, persist, "");
    }

    /**
     * publicKey is a hex X.509 key. In route mode there must be exactly two origins: the first is
     * the primary and the second is the standby. A non-empty key is also required whenever notices
     * are configured. Problems in the saved state are swallowed, which leaves the bundled policy
     * in force.
     */
    CosRoutes(String rawConfig, String rawState, Fetch fetch, Save persist, String alternateKey) throws Exception {
        alternate = alternateKey;
        network = fetch;
        save = persist;
        JSONObject source = new JSONObject(rawConfig);
        key = source.getString("publicKey");
        initial = config = new Config(source);
        // A LinkedHashSet keeps insertion order, so this is the first origin listed in the JSON.
        active = initial.origins.iterator().next();
        JSONArray routeApis = source.optJSONArray("routeApis");
        if (routeApis != null) {
            if (initial.origins.size() != 2 || !initial.notices.isEmpty() && key.isEmpty()
                    || routeApis.length() < 1 || routeApis.length() > 2) throw new IllegalArgumentException();
            primary = active;
            standby = source.getJSONArray("origins").getString(1);
            bundledStandby = standby;
            appIndexIntegrity = source.optString("appStandbyIntegrity", "");
            // The pattern matches "sha256-" plus 44 base64 characters, the encoding of a 32-byte
            // digest. A valid bundled value lets the standby serve before any route lookup has
            // run.
            if (appIndexIntegrity.matches("sha256-[a-zA-Z0-9+/]{43}=")) standbyHash = appIndexIntegrity;
            else appIndexIntegrity = "";
            for (int i = 0; i < routeApis.length(); i++) {
                String routeApi = routeApis.getString(i);
                // Route API URLs must use a lowercase host and the fixed /api/v1/cos/route path.
                if (!routeApi.matches("https://[a-z0-9.-]+/api/v1/cos/route")) throw new IllegalArgumentException();
                this.routeApis.add(routeApi);
            }
        }
        try {
            JSONObject saved = new JSONObject(rawState);
            String notice = saved.optString("notice");
            if (routeApis != null) {
                // revoked, floor and generation are restored before the saved notice is adopted,
                // because adopt compares against revisionFloor and generation. Passing
                // startup=true lets adopt run even while revoked, and in that case revoked is not
                // cleared.
                revoked = saved.optBoolean("revoked", false);
                if (revoked) standbyHash = "";
                revisionFloor = saved.optLong("floor", 0);
                generation = saved.optLong("generation", -1);
                if (!notice.isEmpty() && !initial.notices.isEmpty()) {
                    try {
                        adopt(notice, null, true);
                    } catch (Exception ignored) {}
                }
                // restoring=true records the route but leaves active alone. The saved active
                // origin is applied a few lines below.
                if (!revoked && saved.has("route")) applyRoute(saved.getJSONObject("route"), true);
            }
            // Without route APIs, the saved notice is verified again and used only when its
            // revision is above the bundled one.
            if (routeApis == null && !notice.isEmpty()) {
                Config loaded = verify(notice);
                if (loaded.revision > initial.revision) {
                    config = loaded;
                    signed = notice;
                    active = config.origins.iterator().next();
                }
            }
            String stateActive = saved.optString("active");
            // allowed is checked against the now-current policy. A saved standby origin is
            // therefore restored only if a standby hash is known.
            if (allowed(stateActive)) active = stateActive;
            String savedPrevious = saved.optString("previous");
            if (allowed(savedPrevious)) previous = savedPrevious;
        } catch (Exception ignored) {}
    }

    /**
     * Switches /film-app/ paths over to appFile. The prefix must equal ROOT. The manifest's
     * origins are validated through a synthetic revision-1 policy with no notices. Comparing the
     * set size with the raw array length rejects duplicate origins, and only one or two origins
     * are accepted.
     */
    void useAppResources(JSONObject manifest) throws Exception {
        if (manifest == null) return;
        String root = manifest.getString("prefix");
        String integrity = manifest.getString("integrity");
        if (!ROOT.equals(root) || !integrity.matches("sha256-[a-zA-Z0-9+/]{43}=")) {
            throw new IllegalArgumentException();
        }
        Config loaded = new Config(new JSONObject()
                .put("scope", "51-webview-v1").put("revision", 1)
                .put("origins", manifest.getJSONArray("origins")).put("notices", new JSONArray()));
        if (loaded.origins.isEmpty() || loaded.origins.size() > 2
                || loaded.origins.size() != manifest.getJSONArray("origins").length()) {
            throw new IllegalArgumentException();
        }
        resourceRoot = root;
        resourceHash = integrity;
        appConfig = loaded;
        appActive = loaded.origins.iterator().next();
    }

    /**
     * Replaces a leading resourceRoot with /film-app/. Paths outside resourceRoot pass through
     * unchanged, as does any path before useAppResources has been called.
     */
    String logicalPath(String path) {
        if (appConfig == null || !path.startsWith(resourceRoot)) return path;
        return "/film-app/" + path.substring(resourceRoot.length());
    }

    /**
     * Tries appActive first, then the other manifest origins; the set drops the duplicate of
     * appActive. index.js must hash to the manifest integrity. Only a successful index or pointer
     * load moves appActive. The method returns null when every origin fails.
     */
    private byte[] appFile(String path) {
        Set<String> candidates = new LinkedHashSet<>();
        candidates.add(appActive);
        candidates.addAll(appConfig.origins);
        for (String origin : candidates) {
            try {
                byte[] value = network.get(origin + resourceRoot + path.substring(ROOT.length()), MAX);
                if (value == null || value.length == 0 || value.length > MAX) continue;
                String logical = path.split("[?]", 2)[0];
                if (logical.equals(INDEX) && !resourceHash.equals(digest(value))) continue;
                if (!validFile(logical, value)) continue;
                if (logical.equals(INDEX) || logical.equals(POINTER)) appActive = origin;
                return value;
            } catch (Exception ignored) {}
        }
        return null;
    }


    /**
     * standbyHash is the expected digest of the standby's index.js, and an empty value bars the
     * standby origin entirely. checkedHash records which standbyHash a successful index read last
     * confirmed, so other standby files can skip the check until the hash changes.
     */
    private volatile String standby;
    private volatile String primary;
    private final Set<String> routeApis = new LinkedHashSet<>();
    private volatile String standbyHash = "";
    private volatile String checkedHash = "";
    /**
     * generation only moves forward: route payloads and notices carrying a lower generation are
     * rejected.
     */
    private long generation = -1;
    private String selection = "";
    /**
     * failedPath and retryAfter make fetch return null for the same logical path for three seconds
     * after a full failover has failed.
     */
    private String failedPath = "";
    private long retryAfter;
    private long retryPreferredAt;
    /**
     * Ensures that at most one route lookup runs at a time, whether it runs inline or in the
     * background.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private boolean revoked;
    private long revisionFloor;
    private JSONObject latestHint;
    private Supplier<Set<String>> appHosts;

    void useAppHosts(Supplier<Set<String>> hosts) { appHosts = hosts; }
    void useNotices(Supplier<Set<String>> source) { noticeSource = source; }
    /**
     * Supplier URLs come first, then the bundled notices, with duplicates dropped. The supplier's
     * URLs do not pass through the Config checks.
     */
    private Set<String> noticeTargets() {
        Set<String> values = new LinkedHashSet<>();
        if (noticeSource != null) values.addAll(noticeSource.get());
        values.addAll(initial.notices);
        return values;
    }

    // SHA-256 digest in the "sha256-<base64>" integrity form.
    private static String digest(byte[] value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value);
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder result = new StringBuilder("sha256-");
        int bits = 0, bitCount = 0;
        for (byte number : hash) {
            // Bits are shifted in 8 at a time and taken out 6 at a time. At most 13 bits are ever
            // pending, so high bits lost to int overflow are always masked away by & 63.
            bits = (bits << 8) | (number & 255); bitCount += 8;
            while (bitCount >= 6) {
                bitCount -= 6; result.append(alphabet.charAt((bits >>> bitCount) & 63));
            }
        }
        // A 32-byte hash is 256 bits, which gives 42 full characters with 4 bits left over. Those
        // 4 bits are padded with two zeros to make the 43rd character, and a single '=' is then
        // appended.
        if (bitCount > 0) result.append(alphabet.charAt((bits << (6 - bitCount)) & 63));
        return result.append('=').toString();
    }

    /**
     * Applies a route payload carrying selected, ready, integrity, generation, primary and
     * standby. It returns false when the payload is rejected. ready must be an actual JSON
     * boolean.
     */
    private boolean applyRoute(JSONObject value, boolean restoring) throws Exception {
        String wantedSelection = value.getString("selected");
        if (!(value.get("ready") instanceof Boolean)) return false;
        // A ready=false payload is accepted only when it selects primary. It withdraws the standby
        // by clearing its hash and falls back to the primary; route then marks the state revoked.
        if (!value.getBoolean("ready")) {
            if (!wantedSelection.equals("primary")) return false;
            standbyHash = "";
            active = primary;
            previous = "";
            selection = "";
            return true;
        }
        String wantedHash = value.getString("integrity");
        long nextGeneration = value.getLong("generation");
        // The payload must name the same pair already configured. An equal generation is accepted,
        // so a repeated payload is not an error.
        if (!primary.equals(value.getString("primary")) || !standby.equals(value.getString("standby"))
                || nextGeneration < 0
                || nextGeneration < generation || !wantedHash.matches("sha256-[a-zA-Z0-9+/]{43}=")
                || !wantedSelection.equals("primary") && !wantedSelection.equals("standby")) return false;
        boolean changed = nextGeneration != generation || !wantedSelection.equals(selection)
                || !wantedHash.equals(standbyHash);
        generation = nextGeneration;
        selection = wantedSelection;
        standbyHash = wantedHash;
        if (!restoring) {
            String desired = selection.equals("standby") ? standby : primary;
            // On the first lookup, or whenever the route changed, the method jumps straight to the
            // desired origin. If the route is unchanged but active is elsewhere, the desired
            // origin is probed for both index.js and current.json before switching back to it.
            if (changed || !lookedUp) active = desired;
            else if (!desired.equals(active) && retryPreferredAt - System.nanoTime() <= 0) {
                // Unchanged route: switch back to the preferred origin at most every two minutes.
                retryPreferredAt = System.nanoTime() + 120_000_000_000L;
                byte[] index = read(desired, INDEX);
                if (index != null && read(desired, POINTER) != null) {
                    previous = active;
                    active = desired;
                }
            }
        }
        return true;
    }

    /**
     * Queues route on AppPolicy.io only when route APIs exist and the 30-second interval has
     * passed. The compareAndSet keeps a second lookup from being queued while one is running.
     */
    private void routeLater() {
        if (!routeApis.isEmpty() && nextLookup - System.nanoTime() <= 0
                && refreshing.compareAndSet(false, true)) AppPolicy.io.execute(() -> {
            try { route(); } finally { refreshing.set(false); }
        });
    }

    /**
     * App-host route URLs are tried before the configured ones. The 2.7-second budget is checked
     * only before each attempt, so a request already in progress can overrun it. The first payload
     * accepted by applyRoute or loadManaged ends the loop, and the next lookup is scheduled 30 s
     * later whether or not any payload was accepted.
     */
    private void route() {
        if (lookedUp && nextLookup - System.nanoTime() > 0) return;
        Set<String> candidates = new LinkedHashSet<>();
        if (appHosts != null) for (String host : appHosts.get()) candidates.add("https://" + host + "/api/v1/cos/route");
        candidates.addAll(routeApis);
        long lookupDeadline = System.nanoTime() + 2_700_000_000L;
        for (String api : candidates) {
            if (System.nanoTime() - lookupDeadline >= 0) break;
            try {
                byte[] body = network.get(api, 8192);
                if (body == null) continue;
                JSONObject payload = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("data");
                synchronized (this) {
                    // If applyRoute rejects the payload, for example because it names a different
                    // origin pair, a signed notice matching that payload may be adopted instead.
                    // If that also fails, the next API is tried.
                    if (applyRoute(payload, false)) revoked = !payload.getBoolean("ready");
                    else if (!loadManaged(payload)) continue;
                    latestHint = payload;
                    persist();
                }
                break;
            } catch (Exception ignored) {}
        }
        nextLookup = System.nanoTime() + 30_000_000_000L; lookedUp = true;
    }

    /**
     * The origin must be in the current policy. The standby is allowed only while a standby hash
     * is set.
     */
    private boolean allowed(String origin) {
        return config.origins.contains(origin) && (!origin.equals(standby) || !standbyHash.isEmpty());
    }

    /**
     * Accepts at most 2048 hex digits (1024 bytes) and rejects odd lengths. A non-hex pair makes
     * Integer.parseInt throw.
     */
    private static byte[] unhex(String value) {
        if (value.length() > 2048 || value.length() % 2 != 0) throw new IllegalArgumentException();
        byte[] out = new byte[value.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int offset = i * 2;
            out[i] = (byte) Integer.parseInt(value.substring(offset, offset + 2), 16);
        }
        return out;
    }

    private JSONObject verifiedPayload(String raw) throws Exception {
        return signed(raw, key, alternate);
    }
    /**
     * Verifies with the primary key first. Only when a non-empty alternate key exists is it tried
     * after a failure; its own exception then propagates. Otherwise the first exception is
     * rethrown.
     */
    static JSONObject signed(String raw, String primary, String alternate) throws Exception {
        try {
            return verifyKey(raw, primary);
        } catch (Exception first) {
            if (alternate != null && !alternate.isEmpty()) return verifyKey(raw, alternate);
            throw first;
        }
    }

    /**
     * The envelope holds a payload string and a hex SHA256withRSA signature over that string's
     * UTF-8 bytes. The payload is parsed only after the signature checks out.
     */
    private static JSONObject verifyKey(String raw, String key) throws Exception {
        JSONObject envelope = new JSONObject(raw);
        String payload = envelope.getString("payload");
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(unhex(key))));
        verify.update(payload.getBytes(StandardCharsets.UTF_8));
        if (!verify.verify(unhex(envelope.getString("signature")))) throw new SecurityException();
        return new JSONObject(payload);
    }
    private Config verify(String raw) throws Exception { return new Config(verifiedPayload(raw)); }

    /**
     * Adopts a signed route notice. It needs a revision above the current one and at least the
     * floor, exactly two distinct origins, no notices, and a generation that does not go
     * backwards. issued may be at most 300 s in the future, and the lifetime may not exceed 48 h.
     * For example, issued=1000 with expires=173000 passes only while now is between 700 and
     * 172999.
     */
    private boolean adopt(String raw, JSONObject routeHint, boolean startup) throws Exception {
        JSONObject payload = verifiedPayload(raw);
        Config loaded = new Config(payload);
        long now = System.currentTimeMillis() / 1000;
        long issued = payload.getLong("issued");
        long expires = payload.getLong("expires");
        long nextGeneration = payload.getLong("generation");
        if (loaded.revision <= config.revision || loaded.revision < revisionFloor
                || loaded.origins.size() != 2 || payload.getJSONArray("origins").length() != 2 || !loaded.notices.isEmpty()
                || nextGeneration < 0 || nextGeneration < generation
                || issued <= 0 || issued > now + 300 || expires <= now
                || expires <= issued || expires - issued > 172800) return false;
        String nextPrimary = payload.getJSONArray("origins").getString(0);
        String nextStandby = payload.getJSONArray("origins").getString(1);
        String nextHash = payload.getString("integrity");
        String nextSelection = payload.getString("selected");
        if (!nextHash.matches("sha256-[a-zA-Z0-9+/]{43}=")
                || !"primary".equals(nextSelection) && !"standby".equals(nextSelection)) return false;
        // With a route hint, the notice must match the hint's pair, generation and hash, and the
        // selection comes from the hint. Without a hint, a revoked state blocks adoption except at
        // startup.
        if (routeHint != null) {
            if (!Boolean.TRUE.equals(routeHint.get("ready")) || !nextPrimary.equals(routeHint.getString("primary"))
                    || !nextStandby.equals(routeHint.getString("standby"))
                    || nextGeneration != routeHint.getLong("generation")
                    || !nextHash.equals(routeHint.getString("integrity"))) return false;
            nextSelection = routeHint.getString("selected");
            if (!"primary".equals(nextSelection) && !"standby".equals(nextSelection)) return false;
        } else if (revoked && !startup) return false;
        if (!startup) revoked = false;
        primary = nextPrimary; standby = nextStandby;
        checkedHash = ""; generation = nextGeneration;
        // While revoked, which can hold at startup, the standby hash and selection stay empty, so
        // the line below picks the primary.
        standbyHash = revoked ? "" : nextHash; selection = revoked ? "" : nextSelection;
        previous = ""; signed = raw; revisionFloor = loaded.revision; config = loaded;
        active = "standby".equals(selection) ? nextStandby : nextPrimary; return true;
    }

    /**
     * Needs at least one notice URL and an expired 15-second throttle. While revoked it also needs
     * a hint, and any hint must be ready. The throttle is set before fetching, so failed attempts
     * also wait. Each adopted notice raises the revision, so a later notice must be newer still to
     * be adopted.
     */
    private boolean loadManaged(JSONObject hint) {
        if (noticeTargets().isEmpty() || nextNotice - System.nanoTime() > 0 || revoked && hint == null
                || hint != null && !hint.optBoolean("ready")) return false;
        nextNotice = System.nanoTime() + 15_000_000_000L; boolean loaded = false;
        for (String notice : noticeTargets()) {
            try {
                byte[] body = network.get(notice, 32768);
                if (body != null && adopt(new String(body, StandardCharsets.UTF_8), hint, false)) loaded = true;
            } catch (Exception ignored) {}
        }
        return loaded;
    }

    /**
     * True for any origin listed in the bundled policy, the current policy or the app manifest.
     */
    boolean handles(String origin) { return initial.origins.contains(origin) || config.origins.contains(origin)
            || appConfig != null && appConfig.origins.contains(origin); }
    /**
     * Writes active, notice and previous. In route mode it also writes revoked, floor and
     * generation, and it writes the route only while a standby hash is known. The constructor
     * reads these same keys back, and any error is swallowed.
     */
    private void persist() {
        try {
            JSONObject values = new JSONObject().put("active", active)
                    .put("notice", signed).put("previous", previous);
            if (!routeApis.isEmpty()) values.put("revoked", revoked)
                    .put("floor", revisionFloor).put("generation", generation);
            if (!standbyHash.isEmpty()) values.put("route", new JSONObject()
                    .put("primary", primary).put("standby", standby).put("integrity", standbyHash)
                    .put("generation", generation).put("ready", true).put("selected", selection));
            save.put(values.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Used without route APIs. It fetches every notice URL and keeps the verified policy with the
     * highest revision; only the revision decides between them. It persists only if active is
     * still listed, and otherwise leaves persisting to the next successful tryMirror.
     */
    private void refresh() {
        Set<String> candidates = new LinkedHashSet<>(config.notices);
        candidates.addAll(noticeTargets());
        Config best = config;
        String raw = signed;
        for (String url : candidates) {
            try {
                byte[] body = network.get(url, 32768);
                if (body == null) continue;
                String text = new String(body, StandardCharsets.UTF_8);
                Config loaded = verify(text);
                if (loaded.revision > best.revision) {
                    best = loaded; raw = text;
                }
            } catch (Exception ignored) {}
        }
        if (best != config) {
            config = best; signed = raw; if (config.origins.contains(active)) persist();
        }
    }

    private byte[] read(String origin, String path) {
        try {
            if (!allowed(origin)) return null;
            // The standby origin is only trusted once its index.js matches the expected integrity.
            if (origin.equals(standby) && !path.split("[?]", 2)[0].equals(INDEX)
                    && !standbyHash.equals(checkedHash) && read(standby, INDEX) == null) return null;
            byte[] value = network.get(origin + path, MAX);
            if (value == null || value.length == 0) return null;
            String logical = path.split("\\?", 2)[0];
            if (origin.equals(standby) && logical.equals(INDEX)) {
                String digest = digest(value);
                // The bundled standby may also match the bundled appStandbyIntegrity value. Any
                // other standby origin must match standbyHash.
                if (!digest.equals(standbyHash) && (!origin.equals(bundledStandby)
                        || !digest.equals(appIndexIntegrity))) return null;
                checkedHash = standbyHash;
            }
            return validFile(logical, value) ? value : null;
        } catch (Exception exception) { return null; }
    }

    /**
     * JSON files must start with '{'. The pointer file, gzip-v1 files and app-objects files must
     * also be envelopes with a 64-hex sha256, a ct of at least 24 characters and a non-empty iv.
     * JS and CSS files whose first 256 bytes are blank or start with '<' are rejected, and
     * index.js must mention both current.json and /film-app/. Files with other extensions are
     * accepted unchecked.
     */
    private static boolean validFile(String path, byte[] value) throws Exception {
        if (path.endsWith(".json")) {
            String text = new String(value, StandardCharsets.UTF_8);
            if (!text.trim().startsWith("{")) return false;
            if (path.equals(POINTER) || path.contains("/gzip-v1/")
                    || path.startsWith("/film-app/app-objects/")) {
                JSONObject envelope = new JSONObject(text);
                if (!envelope.optString("sha256").matches("[a-fA-F0-9]{64}")
                        || envelope.optString("ct").length() < 24
                        || envelope.optString("iv").isEmpty()) return false;
            }
        } else if (path.endsWith(".js") || path.endsWith(".css")) {
            String head = new String(value, 0, Math.min(256, value.length),
                    StandardCharsets.UTF_8).trim();
            if (head.startsWith("<") || head.isEmpty()) return false;
            if (path.equals(INDEX)) {
                String script = new String(value, StandardCharsets.UTF_8);
                if (!script.contains("current.json") || !script.contains(ROOT)) return false;
            }
        }
        return true;
    }

    /**
     * An origin counts as a working mirror only if it also serves current.json and index.js. For
     * example, fetching /film-app/a.css needs a.css, current.json and index.js from that origin.
     * The standby's index.js is not re-read here, because read already requires it before any
     * other standby file. On success the origin becomes active and the choice is persisted.
     */
    private byte[] tryMirror(String origin, String path, String logical) {
        byte[] value = read(origin, path);
        if (value == null || !logical.equals(POINTER) && read(origin, POINTER) == null
                || !logical.equals(INDEX) && !origin.equals(standby) && read(origin, INDEX) == null) return null;
        previous = active; if (!routeApis.isEmpty()) retryPreferredAt = System.nanoTime() + 120_000_000_000L;
        active = origin; failedPath = ""; persist(); return value;
    }

    byte[] fetch(String path) {
        // Rejects fragments and, case-insensitively, "..", encoded dots, encoded slashes and
        // backslashes in the path before the query.
        if (!resourcePath(path) || path.indexOf('#') >= 0) return null;
        String clean = path.split("[?]", 2)[0].toLowerCase(Locale.ROOT);
        if (clean.contains("..") || clean.contains("%2e") || clean.contains("%2f")
                || clean.contains("%5c") || clean.indexOf('\\') >= 0) return null;
        if (appConfig != null && path.startsWith(ROOT)) return appFile(path);
        String beforeActive = active;
        // The time is taken before the first read, so the one-second test below counts both that
        // read and any inline route lookup.
        long routeQueued = System.nanoTime();
        byte[] current = config.origins.contains(beforeActive) ? read(beforeActive, path) : null;
        // Fast path without the lock: the result is used only if no other thread has switched
        // active in the meantime and the origin is still allowed.
        if (current != null && beforeActive.equals(active) && allowed(beforeActive)) {
            routeLater();
            return current;
        }
        if (!routeApis.isEmpty() && nextLookup - System.nanoTime() <= 0
                && refreshing.compareAndSet(false, true)) {
            try { route(); } finally { refreshing.set(false); }
        }
        synchronized (this) {
            // Another thread has already failed over, so the new active origin is used without
            // probing further.
            if (!beforeActive.equals(active)) return read(active, path);
            String logical = path.split("\\?", 2)[0];
            if (logical.equals(failedPath) && retryAfter - System.nanoTime() > 0) return null;
            String preferred = "";
            // A slow entry-point load tries the other routed origin first.
            if (!routeApis.isEmpty() && (INDEX.equals(logical) || POINTER.equals(logical))
                    && System.nanoTime() - routeQueued >= 1_000_000_000L) {
                preferred = primary.equals(beforeActive) ? standby : primary;
                if (allowed(preferred)) {
                    byte[] value = tryMirror(preferred, path, logical);
                    if (value != null) return value;
                } else preferred = "";
            }
            // Failover order: the other routed origin for a slow index or pointer load, the active
            // origin again, the previous origin, a notice refresh when there are no route APIs,
            // the remaining policy origins, and finally a signed notice matched to the latest
            // route hint.
            if (config.origins.contains(beforeActive)) {
                byte[] value = read(beforeActive, path);
                if (value != null) return value;
            }
            if (!previous.equals(beforeActive) && !previous.equals(preferred) && config.origins.contains(previous)) {
                preferred = previous;
                byte[] value = tryMirror(preferred, path, logical);
                if (value != null) return value;
            }
            if (routeApis.isEmpty()) refresh();
            for (String origin : config.origins) {
                if (beforeActive.equals(origin) || preferred.equals(origin)) continue;
                byte[] value = tryMirror(origin, path, logical);
                if (value != null) return value;
            }
            if (!routeApis.isEmpty() && loadManaged(latestHint)) {
                byte[] value = tryMirror(active, path, logical);
                if (value == null) value = tryMirror(active.equals(primary) ? standby : primary, path, logical);
                if (value != null) return value;
            }
            // Reaching this point means every candidate failed, so this path is blocked for three
            // seconds.
            failedPath = logical;
            retryAfter = System.nanoTime() + 3_000_000_000L;
            return null;
        }
    }

    /**
     * Redirects are not followed. Timeouts depend on max: 8192 (route lookups) gets a 1200 ms
     * connect and 1500 ms read timeout, MAX gets 2500 ms and 5500 ms, and any other max gets 2500
     * ms and 2200 ms. A non-200 status or an over-long declared length yields null. An unknown
     * length (-1) passes that check, and the streaming count below then enforces the cap.
     */
    static byte[] https(String value, int max) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(max == 8192 ? 1200 : 2500);
            connection.setReadTimeout(max == MAX ? 5500 : max == 8192 ? 1500 : 2200);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != 200 || connection.getContentLength() > max) return null;
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] block = new byte[8192];
                for (int count; (count = stream.read(block)) != -1; ) {
                    if (buffer.size() + count > max) return null;
                    buffer.write(block, 0, count);
                }
                return buffer.toByteArray();
            }
        } finally { connection.disconnect(); }
    }
}
