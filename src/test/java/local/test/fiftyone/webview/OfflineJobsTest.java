/*
 * Runs MainActivity under Robolectric where the policy's hosts do not answer, so network steps
 * fail and the tests check failure paths. These are manual update checks, cover requests,
 * activation that stays pending, and boot timeouts with hot-release rollback. Menu items are
 * reached through the dialog the menu key opens. Two tests call helpers directly:
 * CosCacheInterceptor.directoryAdapter on sample bundle text, and InstallSource.init on a
 * hand-built APK file.
 */
package local.test.fiftyone.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Jobs whose servers are out of reach (nothing resolves the policy's hosts without stubs/) or that need none. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
    /**
     * Presses menu, then reads the labels of the newest dialog. Item 0 starts an update check and
     * item 1 toggles notifications.
     */
    private static String[] menu(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = Shadows.shadowOf(dialog).getItems();
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) labels[i] = items[i].toString();
        return labels;
    }

    @Test public void notifyToggleFlipsTheNextMenuLabel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The label at index 1 follows the notify preference, which starts off, so it shows the
        // enable label before the click and the disable label after it.
        assertEquals("开启更新通知", menu(activity)[1]);
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("已开启更新通知", ShadowToast.getTextOfLatestToast());
        assertEquals("关闭更新通知", menu(activity)[1]);
    }

    @Test public void failedUpdateCheckSaysSoWhenManual() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(activity);
        // A manual check with no server ends in the failure toast and starts no installer.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        MainActivityTest.drain();
        assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test public void coverRequestsOffCoverHostsOrFailingAreLeftToWebView() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = stubs.Start.webView(activity);
        assertNull(MainActivityTest.get(view, "https://elsewhere.test/a.png"));
        // A cover host that does not answer: the fetch returns null before anything is written, so
        // covers_v2 stays empty or absent.
        assertNull(MainActivityTest.get(view, "https://covers.fiftyone.test/missing.png"));
        String[] cached = new File(activity.getCacheDir(), "covers_v2").list();
        assertTrue(cached == null || cached.length == 0);
    }

    @Test public void refusedActivationStaysPending() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activation post cannot reach the API host, so request returns false and the body
        // stays pending with its installationId.
        MainActivityTest.drain();
        String pending = activity.getSharedPreferences("activation_v1", Context.MODE_PRIVATE).getString("pending", "");
        assertTrue(pending, pending.contains("installationId"));
        assertFalse(activity.getSharedPreferences("activation_v1", Context.MODE_PRIVATE).getBoolean("activated", false));
    }

    /**
     * Gives the active network the internet capability so connectivity checks see the device as
     * online.
     */
    static void online(MainActivity activity) {
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
    }

    @Test public void timedOutBootRollsBackTheHotReleaseOnceThenOffersReload() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = stubs.Start.webView(activity);
        online(activity);
        CosCacheInterceptor.HotCacheBridge bridge = (CosCacheInterceptor.HotCacheBridge) Shadows.shadowOf(view).getJavascriptInterface("__51HotCache");
        // Commit fails for a release with no files, and putFile refuses a path with a parent
        // segment.
        assertFalse(bridge.commitRelease("r2"));
        assertFalse(bridge.putFile("r2", "../index.js", "window.hot=2"));
        assertTrue(bridge.putFile("r2", "index.js", "window.hot=2") && bridge.commitRelease("r2"));
        String index = "https://cos-a.fiftyone.test/film-app/index.js";
        assertEquals("window.hot=2", MainActivityTest.get(view, index));
        // 24 seconds of main-looper time without a ready signal reload the page once, block r2 and
        // fall back to bundled-1, whose index.js is served again.
        ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS);
        assertEquals(1, Shadows.shadowOf(view).getReloadInvocations());
        assertTrue(bridge.blocked("r2"));
        assertEquals("bundled-1", bridge.getActiveRelease());
        assertTrue(MainActivityTest.get(view, index).contains("window.__wv12"));
        // A second timeout, now on the bundled release, shows the load-timeout dialog instead of
        // another rollback. Its positive button closes it and reloads.
        ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS);
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("页面加载超时", Shadows.shadowOf(offline).getTitle().toString());
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offline.isShowing());
        assertEquals(2, Shadows.shadowOf(view).getReloadInvocations());
    }

    @Test public void bundlesArePatchedAllOrNothingAndOnce() {
        // Sample text holding both the hook site and a double-quoted import. The patch must make
        // both changes.
        byte[] mount = "a.relayOptions;maxBufferLength:12;p.loadSource(u),p.attachMedia(v);import(\"./hls.light-x1.js\")".getBytes();
        String patched = new String(CosCacheInterceptor.directoryAdapter("/film-app/h5/mount-a1.js", mount));
        assertTrue(patched, patched.contains("(window.__wv51Live&&window.__wv51Live(p,v,u)),p.loadSource(u)")
                && patched.contains("import('./hls.light-x1.js')"));
        byte[] again = patched.getBytes();
        // Patching already patched bytes returns the very same array, so the adapter applies once
        // per bundle.
        assertSame(again, CosCacheInterceptor.directoryAdapter("/film-app/h5/mount-a1.js", again));
        String relay = "directoryPage as r;const a=(...o)=>e()?r(...o).catch(()=>t(...o)):r(...o)";
        assertTrue(new String(CosCacheInterceptor.directoryAdapter("/h5/liveRelay-b2.js", relay.getBytes())).contains("window.__wvRooms.lookup=r"));
        // With the relay pattern present twice nothing is changed and the input array comes back
        // as is.
        byte[] twice = (relay + ";" + relay).getBytes();
        assertSame(twice, CosCacheInterceptor.directoryAdapter("/h5/liveRelay-b2.js", twice));
    }

    @Test public void inviterComesFromTheSigningBlockOnlyForThisVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each round pairs an embedded v with the expected inviter: 1.0.0 yields abc_1 and 0.9.0
        // an empty string.
        for (String[] version : new String[][]{{"1.0.0", "abc_1"}, {"0.9.0", ""}}) {
            byte[] value = ("{\"inviter\":\"abc_1\",\"v\":\"" + version[0] + "\"}").getBytes(StandardCharsets.UTF_8);
            // The block size counts everything after the leading size field: the pair's 8-byte
            // length and 4-byte id, the value, then the trailing 8-byte size and 16-byte magic. A
            // 40-byte value gives 76.
            int size = 8 + 4 + value.length + 24;
            // The buffer holds the leading size, the block and a 22-byte end-of-central-directory
            // record.
            ByteBuffer apk = ByteBuffer.allocate(8 + size + 22).order(ByteOrder.LITTLE_ENDIAN);
            apk.putLong(size).putLong(4 + value.length).putInt(0x71777777).put(value).putLong(size)
                    .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII)).putInt(0x06054b50);
            // Skips 12 bytes past the record's signature to the central-directory offset and sets
            // it to 8 + size, right after the block. The comment length is zero.
            apk.position(apk.position() + 12).putInt(8 + size).putShort((short) 0);
            File file = File.createTempFile("app", ".apk");
            Files.write(file.toPath(), apk.array());
            // Points the app's sourceDir at the temp file so init reads it in place of the package
            // file.
            context.getApplicationInfo().sourceDir = file.getPath();
            // Clears activation_v1 so each round starts from empty activation preferences.
            context.getSharedPreferences("activation_v1", Context.MODE_PRIVATE).edit().clear().commit();
            InstallSource.init(context);
            assertEquals(version[1], new JSONObject(InstallSource.info).getString("inviter"));
        }
    }
}
