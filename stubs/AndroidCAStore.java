/*
 * Stand-in for Android's "AndroidCAStore" KeyStore (the device's CA certificates), which the
 * Robolectric host lacks: a read-only store of the CAs this JVM trusts by default. Host installs
 * it.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class AndroidCAStore extends Provider {
    public AndroidCAStore() {
        super("AndroidCAStore", "1", "Stand-in device CA store");
        put("KeyStore.AndroidCAStore", Store.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        private final Map<String, Certificate> certificates = new LinkedHashMap<>();

        @Override public void engineLoad(InputStream stream, char[] password) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((java.security.KeyStore) null);
                // Aliases here are "system:" plus an insertion index, and the certificates are the
                // JVM's default trust anchors. Android's own AndroidCAStore holds the device's CA
                // set instead, and names its system entries "system:" plus a subject hash and a
                // suffix.
                for (X509Certificate certificate : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers())
                    certificates.put("system:" + certificates.size(), certificate);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(certificates.keySet()); }
        @Override public Certificate engineGetCertificate(String alias) { return certificates.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return certificates.containsKey(alias); }
        @Override public int engineSize() { return certificates.size(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return certificates.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Always null in this stub, unlike Android, which gives the alias of a stored CA
         * certificate.
         */
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
