/*
 * Builds a TLS socket factory trusting the device CA store plus three root certificates bundled as
 * raw resources. It installs that factory as the `HttpsURLConnection` default, then warms
 * connections to three endpoints. Building happens once under the class lock. The warm-up requests
 * run on every call.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class TlsCompat {
    private static final String TAG = "51TlsCompat";
    private static volatile SSLSocketFactory CUSTOM_FACTORY;

    private TlsCompat() {}

    /**
     * If building fails, `CUSTOM_FACTORY` stays null, the platform default remains in place, and
     * null is returned. A later call will try to build again.
     */
    public static synchronized SSLSocketFactory installAndPrewarm(Context context) {
        if (CUSTOM_FACTORY == null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with nulls creates an empty in-memory keystore.
                ks.load(null, null);
                int count = 0;
                KeyStore sys = KeyStore.getInstance("AndroidCAStore");
                sys.load(null, null);
                Enumeration<String> aliases = sys.aliases();
                while (aliases.hasMoreElements()) {
                    Certificate cert = sys.getCertificate(aliases.nextElement());
                    if (cert != null) {
                        // A running counter keeps the alias of each system certificate unique.
                        ks.setCertificateEntry("sys_" + count++, cert);
                    }
                }
                int[] letsEncryptRoots = new int[] {
                    R.raw.isrg_root_x1, R.raw.isrg_root_x2, R.raw.isrg_root_ye
                };
                for (int i = 0; i < letsEncryptRoots.length; i++) {
                    try (InputStream caInput = context.getResources().openRawResource(letsEncryptRoots[i])) {
                        Certificate cert = cf.generateCertificate(caInput);
                        ks.setCertificateEntry("le_extra_" + i, cert);
                    }
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
                CUSTOM_FACTORY = sslContext.getSocketFactory();
                // From here on, every `HttpsURLConnection` opened without its own factory uses
                // this trust set.
                HttpsURLConnection.setDefaultSSLSocketFactory(CUSTOM_FACTORY);
                Log.i(TAG, "Installed PKIX SSLSocketFactory (systemCAs=" + count + " + 3 ISRG roots)");
            } catch (Exception e) {
                Log.w(TAG, "Fallback to OS default SSLSocketFactory: " + e.getClass().getSimpleName());
            }
        }
        // One target each for the API, relay and cover hosts. Only the first entry of each host
        // list is used.
        final String[] warmTargets = {
            "https://" + AppPolicy.apis()[0] + "/api/v1/public/plans",
            "https://" + RelayEndpoint.primary() + "/healthz",
            "https://" + AppPolicy.hosts("covers", "covers.example")[0] + "/",
        };
        ExecutorService pool = Executors.newFixedThreadPool(warmTargets.length);
        for (final String target : warmTargets) {
            pool.execute(() -> {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    // Redirects are not followed, so only the listed host is contacted.
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod("HEAD");
                    // A HEAD request is enough to complete the TLS handshake and warm the session.
                    conn.getResponseCode();
                } catch (Exception ignored) {
                    // Prewarming is best-effort.
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            });
        }
        // `shutdown` lets the queued requests finish without blocking. The method returns before
        // the warm-up completes.
        pool.shutdown();
        return CUSTOM_FACTORY;
    }
}
