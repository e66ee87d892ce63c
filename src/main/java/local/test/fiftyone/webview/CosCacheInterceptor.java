/*
 * Serves intercepted WebView GET requests for the app's HTTPS content hosts from bundled assets,
 * an on-disk object cache, hot release folders or the network through CosRoutes, and patches some
 * JavaScript modules on the way out. maybeIntercept sorts each request by path: the current.json
 * pointer and the index.js shell are sent with no-store, hashed JSON objects are cached as
 * immutable, and flat h5 assets come from the chosen release. Two modes share the class: in legacy
 * ES2017 mode the page stores releases and switches the active one through HotCacheBridge, while
 * the other mode captures the boot shell and pointer and persists them when confirm runs. confirm
 * marks the current boot as good, and rollback, allowed only before confirm, falls back to the
 * last good shell or release. An accepted resource override from AppPolicy changes the scope
 * suffix that names the hot folders and the history keys.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class CosCacheInterceptor {
    private static final String TAG = "51CosTurbo";
    /**
     * Matches X.loadSource(Y),X.attachMedia(Z) where both X are the same, via the backreference;
     * group 1 is X, group 2 the source and group 3 the media element.
     */
    private static final Pattern PLAYER = Pattern.compile("([\\w$]+)\\.loadSource\\(([\\w$]+)\\),\\1\\.attachMedia\\(([\\w$]+)\\)");
    /**
     * Captures the relative path of a dynamic import of an hls.light chunk so warmPlayer can
     * import the same chunk early.
     */
    private static final Pattern HLS_IMPORT = Pattern.compile("import\\(\"(\\./hls\\.light-[A-Za-z0-9_-]+\\.js)\"\\)");

    /**
     * Fixed per instance; it selects which strategy maybeIntercept, confirm and rollback follow.
     */
    private final boolean legacyEs2017Mode;

    /**
     * restored is set once rollback swaps in the saved boot shell, and confirmed once confirm
     * runs. Both are read from request threads, and each one stops further capture of the boot.
     */
    private volatile boolean restored, confirmed;
    /**
     * independent becomes true only when configureResources accepts an override; appEnvelope keeps
     * its raw text and resourceId its fingerprint.
     */
    private boolean independent; private String appEnvelope = "", resourceId = "";
    /**
     * Suffix for the hot folder, the boot shell file and the good/bad history keys.
     * configureResources replaces it with one carrying the fingerprint, so each resource set keeps
     * its own caches and history.
     */
    private String scope = "-film-app";
    /**
     * Counts disk object writes so writeFile can run its size check periodically.
     */
    private final AtomicInteger writes = new AtomicInteger();
    /**
     * served is the release whose shell or assets were last handed out. activeHotRelease is the
     * release the legacy index.js request loads, and empty means the bundled one.
     */
    private volatile String served = "", activeHotRelease = "";

    // ---- bundled asset index ----
    private final String bundledReleaseId;

    /**
     * File names under cos_h5, cos_h5_es2017 and cos_obj are listed once, so lookups in
     * maybeIntercept need no asset I/O.
     */
    private final Set<String> bundledH5Set = new HashSet<>();
    private final Set<String> bundledEs2017Set = new HashSet<>();
    private final Set<String> bundledObjSet = new HashSet<>();

    /**
     * The folder name has no scope suffix, so hashed objects are shared across resource sets.
     */
    private final File diskObjDir;
    /**
     * Holds one folder per hot release, containing its files and a .ready marker.
     */
    private final File hotDir;
    /**
     * Holds the last confirmed boot shell and pointer; confirm writes it and rollback reads it.
     */
    private final File goodShell;
    private final File activeRelFile;

    private final CosRoutes routes;
    private final SharedPreferences history;
    private final AssetManager assets;
    private final HotCacheBridge jsBridge = new HotCacheBridge();

    // ---- constructor ----

    public CosCacheInterceptor(Context context, boolean legacyEs2017Mode) {
        // Stores goodResources, badResources and the per-scope good and bad release entries.
        this.history = context.getSharedPreferences("hot-health12-film-app", Context.MODE_PRIVATE);

        this.assets = context.getApplicationContext().getAssets();

        this.legacyEs2017Mode = legacyEs2017Mode;

        // Routing starts from the bundled cos-routing.json plus any saved state. New state is
        // written back with commit, so it is on disk before the callback returns.
        var boot = context.getSharedPreferences("cos_routes_app", Context.MODE_PRIVATE);
        try (var seed = assets.open("cos-routing.json")) {
            routes = new CosRoutes(new String(readAll(seed), StandardCharsets.UTF_8), boot.getString("state", ""),
                    Health::fetch, s -> boot.edit().putString("state", s).commit(), AppPolicy.alternate());
            routes.useAppHosts(AppPolicy::targets);
            routes.useNotices(AppPolicy::noticeTargets);
        } catch (Exception e) { throw new IllegalStateException("Invalid bundled COS bootstrap", e); }
        // This must run before the directories below are built, because it can change scope. If
        // the signed override is rejected, the last override that reached confirm is tried
        // instead. A missing override counts as accepted, so no fallback happens in that case.
        if (!configureResources(AppPolicy.prefs.getString("signed", ""))) configureResources(history.getString("goodResources", ""));

        // ---- enumerate bundled assets ----
        try { var a = assets.list("cos_h5"); if (a != null) bundledH5Set.addAll(Arrays.asList(a)); } catch (Exception ignored) {}
        // A missing or unreadable folder leaves its set empty, which turns off the matching
        // bundled fallbacks.
        try { var a = assets.list("cos_h5_es2017"); if (a != null) bundledEs2017Set.addAll(Arrays.asList(a)); } catch (Exception ignored) {}
        try { var a = assets.list("cos_obj"); if (a != null) bundledObjSet.addAll(Arrays.asList(a)); } catch (Exception ignored) {}

        // ---- read bundled release id ----
        String brel = "";
        // The bundled release id comes only from the ES2017 folder and stays empty if the file is
        // absent.
        try (var ridIn = assets.open("cos_h5_es2017/release.txt")) {
            var d0 = readAll(ridIn);
            if (null != d0) brel = new String(d0, StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {}
        bundledReleaseId = brel;

        // ---- set up disk dirs ----
        var cacheDir = context.getApplicationContext().getCacheDir();
        this.diskObjDir = new File(cacheDir, "cos_immutable_v1");
        if (!diskObjDir.exists()) diskObjDir.mkdirs();

        // Both names carry scope, so each resource set keeps separate hot releases and a separate
        // boot shell.
        this.hotDir = new File(cacheDir, "cos_hot_es2017_v1" + scope);
        this.goodShell = new File(cacheDir, "wv51-boot" + scope);
        if (!hotDir.exists()) hotDir.mkdirs();
        this.activeRelFile = new File(hotDir, "active_release.txt");

        // ---- restore active hot release ----
        if (activeRelFile.exists()) {
            var d = readFile(activeRelFile);
            if (d != null) {
                // A stored id is used only if it sanitizes to a valid id whose folder has the
                // .ready marker that commitRelease writes.
                var s = sanitizeId(new String(d, StandardCharsets.UTF_8).trim());
                if (!s.isEmpty() && new File(new File(hotDir, s), ".ready").exists()) {
                    activeHotRelease = s;
                }
            }
        }

        Log.i(TAG, "Ready: legacyEs2017=" + legacyEs2017Mode + " bundledRel=" + bundledReleaseId
                + " activeHotRel=" + activeHotRelease
                + " bundledH5=" + bundledH5Set.size()
                + " bundledShards=" + bundledObjSet.size());
    }

    /**
     * Encodes the SHA-256 digest as URL-safe Base64 without padding or line breaks, so the 32
     * bytes become a 43-character token that fits file names and preference keys.
     */
    private static String fingerprint(byte[] value) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(value), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Returns true when AppPolicy.resources yields null, which keeps the defaults, or when an
     * override is applied. Returns false when parsing fails or when the fingerprint equals the
     * stored bad one. Applying an override hands the JSON to routes and switches scope to a
     * fingerprinted suffix.
     */
    private boolean configureResources(String value) {
        try {
            var object = AppPolicy.resources(value);
            if (object == null) return true;
            var identifier = fingerprint(object.toString().getBytes(StandardCharsets.UTF_8));
            if (identifier.equals(history.getString("badResources", ""))) return false;
            routes.useAppResources(object); appEnvelope = value; resourceId = identifier;
            scope = "-film-app-" + identifier; independent = true; return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Marks the applied override as bad so the next construction skips it. It does nothing and
     * returns false after confirm, when no override is active, or when this envelope is the one
     * already recorded as good.
     */
    boolean rejectResources() {
        if (confirmed || !independent || appEnvelope.equals(history.getString("goodResources", ""))) return false;
        history.edit().putString("badResources", resourceId).commit(); return true;
    }

    /**
     * Until a shell or h5 asset has been served, this reports the bundled release id.
     */
    String release() { return served.isEmpty() ? bundledReleaseId : served; }

    // ---- live relay ----
    private static String warmPlayer(String module) {
        // Returns the module unchanged when it has no hls.light import. Otherwise it appends a
        // script with a capturing click listener. A click inside a feed card not marked .sk calls
        // warmRelay on window.__51HotCache if present, then imports the hls chunk early and
        // ignores load errors.
        var matcher = HLS_IMPORT.matcher(module);
        if (!matcher.find()) return module;
        return module + "\n;(()=>{function warm(e){if(!e.target.closest||!e.target.closest('.lvcard[data-feed-card]:not(.sk)'))return;const bridge=window.__51HotCache;if(bridge&&bridge.warmRelay)bridge.warmRelay();import('" + matcher.group(1) + "').catch(()=>{});}document.addEventListener('click',warm,true)})();\n";
    }

    // ---- asset adaptation ----

    private static boolean adaptAsset(String p) {
        // Only paths with these module prefixes go through directoryAdapter; openBundledAsset uses
        // the same test to decide whether to read an asset into memory.
        if (p.contains("/LiveView-") || p.contains("/LiveRoom-") || p.contains("/liveRelay-") || p.contains("/relay-live-")) return true;
        if (p.contains("/mount-") || p.contains("/cover-images-")) return true;
        return false;
    }

    /** Patches selected live-room and landing modules in place. */
    static byte[] directoryAdapter(String p, byte[] d) {
        // Null data and non-matching paths come back as given. Matching paths go through
        // RoomAdapter first, then through at most one of the string patches below, chosen by file
        // name and a size cap.
        if (d == null || !adaptAsset(p)) return d;
        var f = RoomAdapter.apply(p, d);
        // The mount patch needs both marker strings and no __wv51Live yet, so a module is never
        // hooked twice. It also needs exactly one PLAYER match, which is why the second find must
        // fail. For example, a.loadSource(b),a.attachMedia(c) becomes
        // (window.__wv51Live&&window.__wv51Live(a,c,b)),a.loadSource(b),a.attachMedia(c).
        if (p.matches(".*/mount-[A-Za-z0-9_-]+[.]js") && f.length < 700_000) {
            var s = new String(f, StandardCharsets.UTF_8);
            if (s.contains(".relayOptions") && s.contains("maxBufferLength:12") && !s.contains("__wv51Live")) {
                var matcher = PLAYER.matcher(s);
                if (matcher.find() && !matcher.find()) return warmPlayer(matcher.replaceFirst("(window.__wv51Live&&window.__wv51Live($1,$3,$2)),$0")).getBytes(StandardCharsets.UTF_8);
            }
            return f;
        } else if (p.matches(".*/LiveRoom-[A-Za-z0-9_-]+[.]js") && f.length < 180_000) {
            var s = new String(f, StandardCharsets.UTF_8);
            // Every expected snippet must be present; otherwise the module is returned untouched,
            // so a differently built module is never half patched.
            if (!s.contains("ge=e<=2||t<=4?.6:1") || !s.contains("function Q(p){v=-1;try{he(p)}") || !s.contains("gfx-cv") || !s.contains("const j=(p-G)/1e3") || !s.contains("v=A.length||k.length?requestAnimationFrame(Q):0")) return f;
            // Adds wvLiteFx to the effect condition and to the frame callback. With wvLiteFx set,
            // the callback requests another frame and returns while p-G is below 28. wvLiteFx is
            // declared with var at the end, so earlier reads see undefined instead of throwing;
            // its value comes from a Chrome version test on the user agent.
            return s.replace("ge=e<=2||t<=4?.6:1","ge=wvLiteFx||e<=2||t<=4?.6:1")
                .replace("function Q(p){v=-1;try{he(p)}","function Q(p){if(wvLiteFx&&p-G<28){v=requestAnimationFrame(Q);return}v=-1;try{he(p)}")
                .concat("\n;var wvLiteFx=/Chrome\\/(?:6[4-9]|7[0-9]|8[0-5])\\./.test(navigator.userAgent);\n").getBytes(StandardCharsets.UTF_8);
        } else if (p.matches(".*/cover-images-[A-Za-z0-9_-]+[.]js") && f.length < 50_000) {
            var s = new String(f, StandardCharsets.UTF_8);
            // As above, all three snippets must match before anything is replaced.
            if (!s.contains("P<4&&E.length;){const e=Array.from(p)") || !s.contains("R&&!e.closest(\"[data-feed-card]\")?R.observe(e):F(a)") || !s.contains("K=e=>e.warm?3:de(e.el)")) return f;
            // Raises the loop bound on P from 4 to 6. From P of 4 on, the loop breaks unless some
            // consumer that is not warm, has K below 2 and sits in a .lvcard remains. The observer
            // branch also takes feed-card elements for which de returns falsy.
            return s.replace("P<4&&E.length;){const e=Array.from(p)","P<6&&E.length;){if(P>=4&&!Array.from(E[0].consumers).some(v=>!v.warm&&K(v)<2&&v.el.closest('.lvcard')))break;const e=Array.from(p)")
                .replace("R&&!e.closest(\"[data-feed-card]\")?R.observe(e):F(a)","R&&(!e.closest('[data-feed-card]')||!de(e))?R.observe(e):F(a)")
                .getBytes(StandardCharsets.UTF_8);
        }
        return f;
    }

    // ---- launch pointer ----

    private byte[] launchPointer; private volatile byte[] bootIndex, bootPointer; private long launchAt; private String launchRelease;
    /**
     * Keeps the raw current.json from a legacy _hotraw launch fetch. This happens only before any
     * release is served, confirmed or restored, and only for at most 1 MiB. The timestamp and the
     * cleared launchRelease start a new pairing.
     */
    private synchronized void rememberLaunch(byte[] data) { if (!confirmed && !restored && served.isEmpty() && data.length <= 1_048_576) { launchPointer = data; launchAt = SystemClock.elapsedRealtime(); launchRelease = null; } }
    /**
     * Ties the kept pointer to the release that setActiveRelease or commitRelease just chose;
     * without a kept pointer nothing is recorded.
     */
    private synchronized void selectedLaunch(String identifier) { if (launchPointer != null) launchRelease = identifier; }
    /**
     * Hands the pointer out at most once, since every call clears it. It is returned only if the
     * boot is neither confirmed nor restored, served equals the chosen release, and under 2000 ms
     * have passed. Example: kept at 10000 ms and asked for at 11500 ms, it is reused; asked for at
     * 12000 ms, it is dropped.
     */
    private synchronized byte[] consumeLaunch() { var data = launchPointer; launchPointer = null; return data == null || confirmed || restored || !served.equals(launchRelease) || SystemClock.elapsedRealtime() - launchAt >= 2_000 ? null : data; }
    /**
     * Returns the HotCacheBridge instance whose annotated methods form the page-facing interface.
     */
    public Object bridge() { return jsBridge; }
    /**
     * Accepts 1 to 160 letters, digits, underscores, dashes and dots, with a first character that
     * is not a dot. This rules out slashes and names such as .. or .ready, so ids and names stay
     * inside their folders. Null and anything else become empty.
     */
    private static String sanitizeId(String s) { return null == s ? "" : s.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,159}") ? s : ""; }
    /**
     * Ends the boot's trial period. Any kept launch pointer is dropped, the applied override is
     * stored as good, and in legacy mode the served release is stored as good for rollback.
     */
    void confirm() { confirmed = true; consumeLaunch(); if (independent && !appEnvelope.isEmpty()) history.edit().putString("goodResources", appEnvelope).apply(); if (legacyEs2017Mode && !served.isEmpty()) history.edit().putString("good" + scope, served).apply();
        // In the other mode, the captured shell and pointer are saved on AppPolicy.io if both
        // exist and total under 2 MiB. The layout is a 4-byte shell length, the shell, then the
        // pointer. The fields are cleared at once, while the task keeps its own references.
        if (!legacyEs2017Mode && !restored) { var index = bootIndex; var pointer = bootPointer; if (index != null && pointer != null && index.length + pointer.length < 2_097_152) { AppPolicy.io.execute(() -> {try { var b=new ByteArrayOutputStream(); var d=new DataOutputStream(b); d.writeInt(index.length); d.write(index); d.write(pointer); writeFileDirect(goodShell,b.toByteArray()); } catch (Exception ignored) {} }); } bootIndex = null; bootPointer = null; } }
    /**
     * Allowed only before confirm. In non-legacy mode it splits goodShell by its length prefix: a
     * 564-byte file with prefix 500 gives shell bytes 4–504 and pointer bytes 504–564. It swaps
     * them in unless the shell is under 100 bytes, nothing follows it, or it equals the current
     * boot. In legacy mode it marks served as bad and points to the last good release if still
     * ready and different, otherwise to the bundled release.
     */
    boolean rollback() { if (confirmed) return false; if (!legacyEs2017Mode) { try { if (restored || !goodShell.isFile() || goodShell.length() > 2_097_156) return false; var b=readFile(goodShell); var n=ByteBuffer.wrap(b).getInt(); if (n<100 || n+4>=b.length) return false; var previousIndex=Arrays.copyOfRange(b,4,4+n); var previousPointer=Arrays.copyOfRange(b,4+n,b.length); if (Arrays.equals(previousIndex,bootIndex)&&Arrays.equals(previousPointer,bootPointer)) return false; bootIndex=previousIndex; bootPointer=previousPointer; restored=true; return true; } catch (Exception ignored) { return false; } } if (served.isEmpty() || served.equals(bundledReleaseId)) return false; var before=history.getString("good" + scope, ""); var candidate = before.equals(served) || before.isEmpty() || !new File(new File(hotDir, before), ".ready").isFile() ? bundledReleaseId : before; history.edit().putString("bad" + scope, served).apply(); activeHotRelease = candidate; writeFileDirect(activeRelFile, candidate.getBytes(StandardCharsets.UTF_8)); return true; }

    // ---- hot release pruning ----

    private void pruneOldHotReleases(String currentRelease) {
        // Keeps the two most recently modified release folders and deletes older ones, except the
        // current release, the served one and the scope's good one. With two folders or fewer,
        // nothing happens.
        try {
            var dirs = hotDir.listFiles(File::isDirectory);
            if (dirs == null || dirs.length <= 2) return;
            // The sort is ascending by modification time, so the last two entries are the newest.
            Arrays.sort(dirs, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < dirs.length - 2; ++i) {
                var name = dirs[i].getName();
                if (currentRelease.equals(name) || name.equals(served) || name.equals(history.getString("good" + scope, ""))) continue;
                deleteRecursive(dirs[i]);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Recurses depth-first so folders are emptied before their own delete; failed deletes are
     * ignored.
     */
    private static void deleteRecursive(File f) {
        if (f.isDirectory()) { var children = f.listFiles(); if (children != null) for (var c : children) deleteRecursive(c); }
        f.delete();
    }

    // ---- main intercept method ----

    public WebResourceResponse maybeIntercept(Uri uri, String method) {
        // Only a GET over https to a host that routes handles, on a path CosRoutes counts as a
        // resource, is taken over; every other case returns null.
        if (uri == null || !"GET".equalsIgnoreCase(method)) return null;
        if (!"https".equalsIgnoreCase(uri.getScheme())) return null;
        if (!routes.handles("https://" + uri.getEncodedAuthority())) return null;
        var rawPath = uri.getEncodedPath();
        if (rawPath == null) return null;
        // The path checks below use the logical path, while request keeps the original query.
        var path = routes.logicalPath(rawPath);
        if (!CosRoutes.resourcePath(path)) return null;
        var request = path + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
        // _hotraw=1 bypasses every cache and patch and returns the network bytes as they are.
        var explicitRawRequest = "1".equals(uri.getQueryParameter("_hotraw"));
        // ---- Raw fetch (_hotraw=1) ----
        if (explicitRawRequest) {
            var rawData = routes.fetch(request);
            if (rawData == null) return unavailable();
            // The query cannot be null here because _hotraw was found in it. Only the exact form
            // t=<digits>&_hotraw=1 on the film-app pointer is kept for reuse.
            if (legacyEs2017Mode && "/film-app/current.json".equals(path) && uri.getEncodedQuery().matches("t=[0-9]+&_hotraw=1")) rememberLaunch(rawData);
            String rawMime;
            if (path.endsWith(".css")) rawMime = "text/css";
            else if (path.endsWith(".json")) rawMime = "application/json";
            else rawMime = "application/javascript";
            return buildNoStoreResponse(rawMime, rawData);
        }

        // ---- /current.json ----
        if (path.endsWith("/current.json")) {
            // In legacy mode, a launch pointer fetched moments earlier may be served again.
            // Otherwise a restored boot replays the saved pointer and a normal boot fetches a
            // fresh one.
            byte[] data = legacyEs2017Mode && "/film-app/current.json".equals(path) ? consumeLaunch() : null;
            if (data != null) Log.i(TAG, "Reused launch pointer"); else data = restored ? bootPointer : routes.fetch(request);
            // The first pointer of an unconfirmed, unrestored boot is captured so confirm can save
            // it.
            if (!legacyEs2017Mode && !restored && !confirmed && bootPointer == null) bootPointer=data;
            if (data == null) return unavailable();
            return buildNoStoreResponse("application/json", data);
        }

        // ---- /index.js ----
        if ("/film-app/index.js".equals(path)) {
            if (legacyEs2017Mode) {
                var activeHotDir = activeHotRelease;
                // served is reset to the bundled release and changes only if the hot index.js can
                // be read, so release() names what was actually sent.
                served = bundledReleaseId;
                if (!activeHotDir.isEmpty() && !activeHotDir.equals(bundledReleaseId)) {
                    var hotIndex = new File(new File(hotDir, activeHotDir), "index.js");
                    byte[] bytes = hotIndex.exists() ? readFile(hotIndex) : null;
                    if (bytes != null) { served=activeHotDir; return buildNoStoreResponse("application/javascript", bytes); }
                }
                // Fall back to the versioned shell bundled with this APK.
                if (bundledEs2017Set.contains("index.js")) return openBundledAssetNoStore("cos_h5_es2017/index.js", "application/javascript");
            } else {
                // A restored boot replays the saved shell; otherwise the fetched shell is captured
                // until confirm. Shells of 100 bytes or less count as failures, and the bundled
                // shell is a fallback only when no resource override is active.
                byte[] shell = restored ? bootIndex : routes.fetch(request);
                if (!restored && !confirmed) bootIndex=shell;
                if (shell != null && shell.length > 100) return buildNoStoreResponse("application/javascript", shell);
                if (!independent && bundledH5Set.contains("index.js")) return openBundledAssetNoStore("cos_h5/index.js", "application/javascript");
            }
            return unavailable();
        }

        // ---- /h5/ paths ----
        var h5Idx = path.indexOf("/h5/");
        // In non-legacy mode, the id after /film-app/apps/ in any h5 path becomes served.
        if (h5Idx > 0 && !legacyEs2017Mode) { var releaseId = extractReleaseId(path); if (!releaseId.isEmpty()) { served = releaseId; } }

        // h5Idx > 0 requires something before /h5/. Only flat names directly under h5/ or
        // h5/assets/ are served locally; for example, .../h5/assets/app-x.js gives app-x.js. Any
        // deeper path falls through to the later branches.
        if (h5Idx > 0 && (path.endsWith(".js") || path.endsWith(".css"))) {
            var assetPath = path.substring(h5Idx + 4);
            if (assetPath.startsWith("assets/")) assetPath = assetPath.substring(7);
            if (!assetPath.contains("/")) {
                String assetMime;
                if (assetPath.endsWith(".css")) assetMime = "text/css";
                else assetMime = "application/javascript";
                if (legacyEs2017Mode) {
                    var h5Release = extractReleaseId(path);
                    if (!h5Release.isEmpty()) {
                        // assetPath has no slash here, so the file stays inside the release
                        // folder. Hot files get the same patching as network modules.
                        var hotAsset = new File(new File(hotDir, h5Release), assetPath);
                        if (hotAsset.exists()) {
                            var hotData = readFile(hotAsset);
                            if (hotData != null) return buildBytesResponse(assetMime, directoryAdapter(path,hotData));
                        }
                    }
                    // When the release has no hot file, the bundled ES2017 copy is used;
                    // non-legacy mode uses the plain cos_h5 bundle.
                    if (bundledEs2017Set.contains(assetPath)) return openBundledAsset("cos_h5_es2017/" + assetPath, assetMime);
                } else if (bundledH5Set.contains(assetPath)) return openBundledAsset("cos_h5/" + assetPath, assetMime);
            }
        }

        if (path.endsWith("/covers-movie/bg-aurora.jpg") && bundledH5Set.contains("bg-aurora.jpg"))
            return openBundledAsset("cos_h5/bg-aurora.jpg", "image/jpeg");

        // ---- Immutable JSON (gzip-v1 / app-objects) ----
        if ((path.indexOf("/gzip-v1/") > 0 || path.startsWith("/film-app/app-objects/")) && path.endsWith(".json")) {
            var fileName = path.substring(path.lastIndexOf('/') + 1);
            if (fileName.matches("[A-Za-z0-9_-]{35,128}[.]json")) {
                if (bundledObjSet.contains(fileName))
                    return openBundledAsset("cos_obj/" + fileName, "application/json");
                var diskFile = new File(diskObjDir, fileName);
                if (diskFile.exists() && diskFile.length() > 16) {
                    var bytes = readFile(diskFile);
                    if (bytes != null) return buildBytesResponse("application/json", bytes);
                }
                var fresh = routes.fetch(request);
                if (fresh != null && fresh.length > 16) {
                    writeFile(diskFile, fresh);
                    return buildBytesResponse("application/json", fresh);
                }
                return unavailable();
            }
        }

        // ---- Generic fetch fallback ----
        var m = URLConnection.guessContentTypeFromName(path);
        if (path.endsWith(".js")) m = "application/javascript";
        if (path.endsWith(".css")) m = "text/css";
        if (path.endsWith(".json")) m = "application/json";
        var networkBytes = routes.fetch(request); if (networkBytes == null) return unavailable();
        // Network results are adapted the same way as hot files but sent with no-store.
        return buildNoStoreResponse(m == null ? "application/octet-stream" : m,directoryAdapter(path,networkBytes));
    }

    /**
     * Returns a 503 with an empty body and no-store, so a failed load is not cached.
     */
    private static WebResourceResponse unavailable() { var h = new HashMap<String,String>(); h.put("Cache-Control", "no-store"); h.put("Access-Control-Allow-Origin", "*"); return new WebResourceResponse("text/plain","UTF-8",503,"Unavailable",h,new ByteArrayInputStream(new byte[0])); }

    /**
     * Example: /film-app/apps/r42/h5/a.js gives r42, since the marker is 15 characters long. A
     * path without the marker, with nothing before the next slash, or with an id sanitizeId
     * rejects gives an empty string.
     */
    private static String extractReleaseId(String p) {
        var s = p.indexOf("/film-app/apps/"); if (s < 0) return "";
        s += 15; var e = p.indexOf('/', s); if (e <= s) return "";
        return sanitizeId(p.substring(s, e));
    }

    // ---- asset opening / building ----

    private WebResourceResponse openBundledAsset(String assetFile, String m) {
        // Bundled assets get a one-year immutable cache header. Modules matched by adaptAsset are
        // read fully and patched; the rest stream straight from the APK. Any failure returns null.
        try {
            InputStream s = assets.open(assetFile);
            if (adaptAsset(assetFile)) {
                try (var original=s) { s=new ByteArrayInputStream(directoryAdapter(assetFile,readAll(original))); }
            }
            Map<String, String> h = new HashMap<>();
            h.put("Access-Control-Allow-Origin", "*");
            h.put("Timing-Allow-Origin", "*");
            h.put("Cache-Control", "public, max-age=31536000, immutable");
            return new WebResourceResponse(m, "UTF-8", 200, "OK", h, s);
        } catch (Exception ignored) { return null; }
    }
    /**
     * Works like openBundledAsset but uses no-store and no patching, so the WebView keeps no copy
     * of the shell.
     */
    private WebResourceResponse openBundledAssetNoStore(String assetFile, String m) {
        try {
            InputStream s = assets.open(assetFile);
            Map<String, String> h = new HashMap<>();
            h.put("Access-Control-Allow-Origin", "*");
            h.put("Cache-Control", "no-store");
            return new WebResourceResponse(m, "UTF-8", 200, "OK", h, s);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Used for content-addressed bytes. Content-Length is exact because the whole body is in
     * memory.
     */
    private static WebResourceResponse buildBytesResponse(String m, byte[] d) {
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Timing-Allow-Origin", "*");
        h.put("Cache-Control", "public, max-age=31536000, immutable");
        h.put("Content-Length", String.valueOf(d.length));
        return new WebResourceResponse(m, "UTF-8", 200, "OK", h, new ByteArrayInputStream(d));
    }

    /**
     * The no-store counterpart, used for pointers, shells and network fallbacks.
     */
    private static WebResourceResponse buildNoStoreResponse(String m, byte[] d) {
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "no-store");
        h.put("Content-Length", String.valueOf(d.length));
        return new WebResourceResponse(m, "UTF-8", 200, "OK", h, new ByteArrayInputStream(d));
    }

    // ---- IO helpers ----

    static byte[] readAll(InputStream s) {
        // Reads to the end and returns the bytes, or null on any error; the caller's stream is not
        // closed here.
        try (ByteArrayOutputStream b = new ByteArrayOutputStream(16384)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = s.read(buf)) != -1) b.write(buf, 0, n);
            return b.toByteArray();
        } catch (Exception e) { return null; }
    }

    /**
     * Returns null when the file cannot be opened or read.
     */
    private static byte[] readFile(File f) {
        try (FileInputStream fis = new FileInputStream(f)) { return readAll(fis); } catch (Exception e) { return null; }
    }

    /**
     * Writes a .tmp sibling and renames it over the target, so readers see either the old file or
     * the complete new one. The lock is on the class, so writes from all instances run one at a
     * time. Returns false when writing or renaming fails.
     */
    private static synchronized boolean writeFileDirect(File f, byte[] d) {
        try {
            var t = new File(f.getParentFile(), f.getName() + ".tmp");
            try (var o = new FileOutputStream(t)) { o.write(d); }
            return t.renameTo(f);
        } catch (Exception e) { return false; }
    }

    private void writeFile(File f, byte[] d) {
        writeFileDirect(f, d);
        // Every 12th write (or after a large one), trim the oldest entries once the cache exceeds 64 MiB or 260 files.
        try {
            long totalBytes = 0;
            // Because of the short-circuit, getAndIncrement runs only for bodies under 1 MiB, so
            // large writes do not advance the count. The first small write always checks.
            if (d.length >= 1_048_576 || writes.getAndIncrement() % 12 == 0) {
                var files = diskObjDir.listFiles();
                if (files == null) return;
                for (var ff : files) totalBytes += ff.length();
                if (totalBytes <= 67_108_864L && files.length <= 260) return;
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                var count = files.length;
                for (var ff : files) {
                    // Trimming stops at 48 MiB and 210 files, which leaves room before the next
                    // trim. The new file and non-.json entries are never deleted, and a file
                    // counts as removed only once delete succeeds.
                    if (totalBytes <= 50_331_648L && count <= 210) break;
                    if (ff.equals(f) || !ff.getName().endsWith(".json")) continue;
                    var ffSize = ff.length();
                    if (ff.delete()) {
                        totalBytes -= ffSize;
                        count--;
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Methods here are called from page JavaScript on a thread other than the UI thread, so shared
     * state goes through the volatile fields and the synchronized launch methods.
     */
    public final class HotCacheBridge {
        @JavascriptInterface public String clientRoutes() {
            return AppPolicy.clientRoutes();
        }
        @JavascriptInterface public void warmRelay() { LiveStreamInterceptor.warm(); }
        @JavascriptInterface public String roomRelay() { return RelayEndpoint.primary(); }
        /**
         * True when this id is the release last rolled back in the current scope; only one bad
         * release is remembered per scope.
         */
        @JavascriptInterface public boolean blocked(String releaseId) {
            return history.getString("bad" + scope, "").equals(releaseId);
        }

        // ---- release management ----

        @JavascriptInterface public boolean hasRelease(String releaseId) {
            var safeRel = sanitizeId(releaseId);
            if (safeRel.isEmpty()) return false;
            // The bundled release counts only when the ES2017 bundle has files.
            if (safeRel.equals(bundledReleaseId) && !bundledEs2017Set.isEmpty()) return true;
            return new File(new File(hotDir, safeRel), ".ready").exists();
        }

        @JavascriptInterface public String getActiveRelease() {
            return activeHotRelease.isEmpty() ? bundledReleaseId : activeHotRelease;
        }
        @JavascriptInterface public void setActiveRelease(String releaseId) {
            var safeRel = sanitizeId(releaseId);
            // Switches only to a release that is not blocked and is either bundled or marked
            // ready. The choice is persisted for the next start and paired with any kept launch
            // pointer. Invalid ids are ignored silently.
            if (!safeRel.isEmpty() && !blocked(safeRel) && (safeRel.equals(bundledReleaseId) || new File(new File(hotDir, safeRel), ".ready").exists())) {
                activeHotRelease = safeRel; selectedLaunch(safeRel);
                writeFileDirect(activeRelFile, safeRel.getBytes(StandardCharsets.UTF_8));
            }
        }
        @JavascriptInterface public boolean putFile(String releaseId, String fileName, String fileContent) {
            var safeRel = sanitizeId(releaseId);
            var safeName = sanitizeId(fileName);
            // Only .js and .css files with sanitized names are accepted, so neither the .ready
            // marker nor active_release.txt can be written this way.
            if (safeRel.isEmpty() || blocked(safeRel) || safeName.isEmpty() || fileContent == null ||
                    !(safeName.endsWith(".js") || safeName.endsWith(".css"))) return false;
            try {
                var dir = new File(hotDir, safeRel);
                if (!dir.exists()) dir.mkdirs();
                return writeFileDirect(new File(dir, safeName), fileContent.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w(TAG, "putFile err: " + e.getClass().getSimpleName());
                return false;
            }
        }

        @JavascriptInterface public boolean commitRelease(String releaseId) {
            var safeRel = sanitizeId(releaseId);
            if (safeRel.isEmpty()) return false;
            try {
                var dir = new File(hotDir, safeRel);
                // A release needs a non-empty index.js and must not be blocked. The .ready marker
                // is written before active_release.txt, so a persisted pointer always names a
                // folder the constructor accepts. If the pointer write fails, the release stays
                // ready but inactive.
                if (blocked(safeRel) || new File(dir, "index.js").length() == 0) return false; // require index.js
                if (writeFileDirect(new File(dir, ".ready"), new byte[]{'1'})) {
                    if (!writeFileDirect(activeRelFile, safeRel.getBytes(StandardCharsets.UTF_8))) return false;
                    activeHotRelease = safeRel; selectedLaunch(safeRel);
                    pruneOldHotReleases(safeRel); // trigger cleanup on new release
                    Log.i(TAG, "Committed hot release: " + safeRel); return true;
                }
            } catch (Exception e) { Log.w(TAG, "commitRelease err: " + e.getClass().getSimpleName()); }
            return false;
        }

        /**
         * Bodies without ct pass through unchanged. Otherwise the body is decrypted with AES-GCM
         * and a 128-bit tag, using as additional data the JSON text [1,"path","sha256"] with
         * backslashes and quotes escaped. A wrong key, altered bytes or a different path fails the
         * tag check.
         */
        @JavascriptInterface public String decryptCosEnvelope(String bodyText, String base64Key, String objectPath) {
            try {
                JSONObject envelope = new JSONObject(bodyText);
                if (!envelope.has("ct")) return bodyText; // pass through plaintext
                // AES-GCM; the AAD is the JSON array [1, objectPath, sha256].
                byte[] key = Base64.decode(base64Key, Base64.DEFAULT);
                byte[] iv = Base64.decode(envelope.getString("iv"), Base64.DEFAULT);
                byte[] ct = Base64.decode(envelope.getString("ct"), Base64.DEFAULT);
                String checksum = envelope.getString("sha256");
                String aadStr = "[1,\"" + objectPath.replace("\\", "\\\\").replace(
                    "\"", "\\\"") + "\",\"" + checksum.replace("\\", "\\\\").replace(
                    "\"", "\\\"") + "\"]";
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, iv));
                cipher.updateAAD(aadStr.getBytes(StandardCharsets.UTF_8));
                byte[] compressed = cipher.doFinal(ct);
                // Check gzip magic (0x1f 0x8b)
                if (compressed.length >= 2 && (compressed[0] & 0xFF) == 0x1f
                        && (compressed[1] & 0xFF) == 0x8b) {
                    // Output starting with the two gzip magic bytes is inflated; anything else is
                    // read as UTF-8 text.
                    try (GZIPInputStream gis = new GZIPInputStream(
                            new ByteArrayInputStream(compressed));
                        ByteArrayOutputStream out = new ByteArrayOutputStream(
                            compressed.length * 2)) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = gis.read(buf)) != -1) out.write(buf, 0, n);
                        byte[] plain = out.toByteArray();
                        return new String(plain, StandardCharsets.UTF_8);
                    }
                }
                return new String(compressed, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.w(TAG, "decryptCosEnvelope err: " + e.getClass().getSimpleName());
                // Any failure, including bad JSON, bad Base64 or a wrong key length, returns empty
                // text instead of throwing into the page.
                return "";
            }
        }
    }
}
