/*
 * The host's part of this Robolectric host: what Android and the device have in place before any
 * app starts. It installs the device keystore stand-in, brings up the account API replacement on
 * this machine's port 443 (once per JVM) and trusts its certificate, as the device's trust store
 * would trust the real server's. No app code calls it.
 */
package launcher;

import accountapi.AccountServer;
import keystore.AndroidKeyStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Host {
    private static final String CERTIFICATE = "accountapi.certificate";

    private Host() {}

    public static void boot() throws Exception {
        // Each Robolectric sandbox has its own android classes, so the provider is installed anew.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
        synchronized (System.class) {
            if (System.getProperty(CERTIFICATE) == null) {
                File certificate = AccountServer.start(new File("stubs/host/accountapi/companies.json"),
                        new File("target/accountapi"), 443);
                System.setProperty(CERTIFICATE, certificate.getPath());
            }
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(System.getProperty(CERTIFICATE))) {
            trusted.setCertificateEntry(AccountServer.HOST,
                    CertificateFactory.getInstance("X.509", "SUN").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }
}
