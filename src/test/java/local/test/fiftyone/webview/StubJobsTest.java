/*
 * Runs MainActivity against stubs.Stub, which answers the policy's hosts from a directory tree
 * with one folder per host. The stub records requested host paths in requested and POST bodies in
 * posted. Each test starts a fresh stub on stubs/files; tests needing other answers stop it and
 * start one on a temp tree, sometimes with links into stubs/files. The tests cover cover caching
 * and clearing, update download and checksum, origin failover through a signed notice, one-time
 * activation, boot metrics and warm-up, stream proxying, and storing, serving and rejecting signed
 * policies.
 */
package local.test.fiftyone.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.Stub;

@RunWith(RobolectricTestRunner.class)
public class StubJobsTest {
    private static Stub stub;

    @Before public void start() throws Exception { stub = new Stub(Path.of("stubs/files").toAbsolutePath()); }
    @After public void stop() { stub.stop(); }

    /**
     * Opens the menu and clicks the given item: 0 checks for updates, 2 starts cache clearing
     * behind a confirmation dialog, 4 opens the info dialog.
     */
    private static void choose(MainActivity activity, int item) {
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    @Test public void coverIsFetchedThenServedFromCacheAndCleaned() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains first so the startup IO work has finished before covers are requested.
        MainActivityTest.drain();
        WebView view = stubs.Start.webView(activity);
        String url = "https://covers.fiftyone.test/covers/1.png";
        String first = MainActivityTest.get(view, url);
        // Request count after the first fetch. The second get must not raise it, which shows the
        // answer came from covers_v2.
        int fetched = stub.requested.size();
        assertEquals(first, MainActivityTest.get(view, url));
        assertEquals(new String(Files.readAllBytes(Path.of("stubs/files/covers.fiftyone.test/covers/1.png")), "UTF-8"), first);
        assertEquals(fetched, stub.requested.size());
        choose(activity, 2);
        MainActivityTest.drain();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.drain();
        // After confirming, the toast reports 0 MB left and the covers directory is empty.
        assertEquals("剩余缓存 0 MB", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(activity.getCacheDir(), "covers_v2").list().length);
    }

    @Test public void newerVersionIsDownloadedVerifiedAndInstalled() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(activity, 0);
        MainActivityTest.drain();
        // A correct download ends in one installer intent carrying UpdateFile's URI, MIME type and
        // the read grant.
        Intent install = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateFile.URI, install.getData());
        assertEquals(UpdateFile.MIME, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Registers the UpdateFile provider under its authority so the content URI can be opened
        // and compared with the stub's APK.
        Robolectric.setupContentProvider(UpdateFile.class, "local.test.fiftyone.webview.updates");
        try (InputStream in = activity.getContentResolver().openInputStream(UpdateFile.URI)) {
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/files/api.fiftyone.test/app.apk")), in.readAllBytes());
        }
    }

    @Test public void wrongChecksumInstallsNothingAndSaysSo() throws Exception {
        stub.stop();
        Path root = Files.createTempDirectory("stub");
        Path api = Files.createDirectories(root.resolve("api.fiftyone.test/api/v1/public"));
        // Serves version 2 with a digest the tampered APK body fails, so the check must reject the
        // download.
        Files.writeString(api.resolve("version"), "{\"code\":2,\"url\":\"https://api.fiftyone.test/app.apk\",\"sha256\":\"" + "0".repeat(64) + "\"}");
        Files.writeString(root.resolve("api.fiftyone.test/app.apk"), "tampered");
        stub = new Stub(root);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(activity, 0);
        MainActivityTest.drain();
        assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
        assertEquals("更新文件校验失败", ShadowToast.getTextOfLatestToast());
        // No installer starts and UpdateFile.file does not exist, since the rename never ran.
        assertTrue(!UpdateFile.file(activity).exists());
        // A listening socket that is never accepted or answered. The download waits until the 6000
        // ms read timeout and the check reports failure, not a checksum error.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Rewrites the version file in the tree the running stub serves, so the next check
            // picks up the new URL.
            Files.writeString(api.resolve("version"), "{\"code\":2,\"url\":\"https://api.fiftyone.test:" + silent.getLocalPort() + "/app.apk\",\"sha256\":\"" + "0".repeat(64) + "\"}");
            choose(activity, 0);
            MainActivityTest.drain();
            assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void failedOriginAdoptsTheSignedNoticeAndServesFromItsOrigin() throws Exception {
        stub.stop();
        Path root = Files.createTempDirectory("stub"), files = Path.of("stubs/files").toAbsolutePath();
        // cos-b mirrors cos-a's files through a link while cos-a itself is absent, so only a
        // failover can serve current.json.
        Files.createSymbolicLink(root.resolve("cos-b.fiftyone.test"), files.resolve("cos-a.fiftyone.test"));
        Files.createSymbolicLink(root.resolve("api.fiftyone.test"), files.resolve("api.fiftyone.test"));
        stub = new Stub(root);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = stubs.Start.webView(activity);
        assertEquals(Files.readString(files.resolve("cos-a.fiftyone.test/film-app/current.json")),
                MainActivityTest.get(view, "https://cos-a.fiftyone.test/film-app/current.json?t=1"));
        JSONObject state = new JSONObject(activity.getSharedPreferences("cos_routes_app", 0).getString("state", ""));
        // The saved routing state names cos-b as active and keeps the adopted notice, whose
        // payload carries revision 2.
        assertEquals("https://cos-b.fiftyone.test", state.getString("active"));
        assertTrue(new JSONObject(state.getString("notice")).getString("payload").contains("\"revision\":2"));
    }

    @Test public void firstStartSendsOneActivationAndALaterStartNone() throws Exception {
        stub.posted.clear();
        // The first start queues and sends the pending activation; drain lets the IO post finish.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.drain();
        long sent = stub.posted.stream().filter(body -> body.contains("\"installationId\"")).count();
        assertEquals(1, sent);
        // A second start finds the activation recorded, so the posted count stays at one.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.drain();
        assertEquals(sent, stub.posted.stream().filter(body -> body.contains("\"installationId\"")).count());
    }

    @Test public void readyPageUploadsBootMetricsOnceAndPrewarmReachedEveryHost() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = stubs.Start.webView(activity);
        // After 300 ms, the last evaluateJavascript call is answered with true as the page's ready
        // reply, which leads to the bootMs upload.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Shadows.shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        MainActivityTest.drain();
        assertEquals(1, stub.posted.stream().filter(body -> body.contains("\"bootMs\"")).count());
        // Another resume must not upload the boot metrics again.
        activity.onResume();
        MainActivityTest.drain();
        assertEquals(1, stub.posted.stream().filter(body -> body.contains("\"bootMs\"")).count());
        List<String> warmed = List.of("api.fiftyone.test/api/v1/public/plans", "relay.fiftyone.test/healthz", "covers.fiftyone.test/");
        // Polls up to 50 times 100 ms, 5 seconds in all, for the three warm-up requests before
        // asserting.
        for (int i = 0; i < 50 && !stub.requested.containsAll(warmed); i++) Thread.sleep(100);
        assertTrue(stub.requested.toString(), stub.requested.containsAll(warmed));
    }

    @Test public void streamRequestsAreProxiedWithCorsAndRelayErrorsPassedOn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = stubs.Start.webView(activity);
        WebResourceResponse playlist = stubs.Start.send(view, "https://relay.fiftyone.test/live/1/index.m3u8");
        // The playlist comes back with the HLS MIME type, an open CORS header and the relay's
        // exact bytes.
        assertEquals("application/vnd.apple.mpegurl", playlist.getMimeType());
        assertEquals("*", playlist.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/files/relay.fiftyone.test/live/1/index.m3u8")), playlist.getData().readAllBytes());
        // A segment missing on the relay yields the relay's 404 as the response status rather than
        // a null response.
        assertEquals(404, stubs.Start.send(view, "https://relay.fiftyone.test/live/1/9.ts").getStatusCode());
        // Only this argument set is retryable. Changing any single argument makes it false: 900 to
        // 2000, 0 to 1, null to "1", or 503 to 500.
        assertTrue(LiveStreamInterceptor.retryable(503, 0, 900, null));
        assertFalse(LiveStreamInterceptor.retryable(503, 0, 2000, null) || LiveStreamInterceptor.retryable(503, 1, 900, null)
                || LiveStreamInterceptor.retryable(503, 0, 900, "1") || LiveStreamInterceptor.retryable(500, 0, 900, null));
    }

    @Test public void verifiedPolicyIsStoredAndItsResourcesServeTheNextStart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.drain();
        // The first start's background fetch stores the verified policy, which carries a resources
        // object.
        assertTrue(AppPolicy.prefs.getString("signed", "").contains("resources"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = stubs.Start.webView(activity);
        String index = "https://cos-a.fiftyone.test/film-app/index.js?_hotraw=1";
        Path files = Path.of("stubs/files").toAbsolutePath();
        // The second start reads the stored policy at init, and index.js with _hotraw=1 comes back
        // equal to the stub's file.
        assertEquals(Files.readString(files.resolve("cos-a.fiftyone.test/film-app/index.js")), MainActivityTest.get(view, index));
        choose(activity, 4);
        // The info dialog's message ends with the configuration label followed by 2, the stored
        // policy's revision.
        assertTrue(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().endsWith("配置  2"));
        stub.stop();
        Path root = Files.createTempDirectory("stub"), app = Files.createDirectories(root.resolve("cos-a.fiftyone.test/film-app"));
        // The stub now serves index.js changed by an appended //, and the request gets a 503
        // rather than the altered file.
        Files.writeString(app.resolve("index.js"), Files.readString(files.resolve("cos-a.fiftyone.test/film-app/index.js")) + "//");
        stub = new Stub(root);
        assertEquals(503, stubs.Start.send(view, index).getStatusCode());
    }

    @Test public void policyChangedAfterSigningIsNotStored() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.drain();
        // The stored value holds the payload as an escaped JSON string, hence the backslashes.
        // Bumping revision 2 to 3 leaves the signature unchanged.
        String tampered = AppPolicy.prefs.getString("signed", "").replace("\\\"revision\\\":2", "\\\"revision\\\":3");
        assertTrue(tampered.contains("\\\"revision\\\":3"));
        // Clears the stored policy so a later empty value can only mean the tampered one was
        // rejected.
        AppPolicy.prefs.edit().clear().commit();
        stub.stop();
        Path root = Files.createTempDirectory("stub"), api = Files.createDirectories(root.resolve("api.fiftyone.test/api/v1/public"));
        Files.writeString(api.resolve("policy"), tampered);
        stub = new Stub(root);
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.drain();
        // The tampered policy was fetched, yet nothing was stored.
        assertTrue(stub.requested.contains("api.fiftyone.test/api/v1/public/policy"));
        assertEquals("", AppPolicy.prefs.getString("signed", ""));
    }

    @Test public void bootTimeoutUnderAnUnconfirmedPolicyMarksItBadAndRecreates() throws Exception {
        // The first start stores the signed policy. The second, built below, runs under it before
        // any ready signal confirms it.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.drain();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        OfflineJobsTest.online(first);
        // After 24 s online with no ready signal, the resources are recorded as bad and the
        // controller holds a new activity. The old WebView is never reloaded.
        ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS);
        assertFalse(first.getSharedPreferences("hot-health12-film-app", 0).getString("badResources", "").isEmpty());
        assertTrue(controller.get() != first);
        assertEquals(0, Shadows.shadowOf(stubs.Start.webView(first)).getReloadInvocations());
        // The recreated activity gets its own timeout, after which its WebView reloads once.
        ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS);
        assertEquals(1, Shadows.shadowOf(stubs.Start.webView(controller.get())).getReloadInvocations());
    }
}
