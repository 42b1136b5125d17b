/*
 * Checks the single-entry key managers by real use: a loopback TLS server that requires client
 * auth reports which certificate the client presented. Both sides trust the two self-signed
 * certificates of two.p12, alias a with CN Alpha and b with CN Beta, so a handshake succeeds only
 * when the key manager offers one of them. Other tests cover alias selection from a plain
 * KeyStore, refusal of unknown aliases and expired certificates, and the JVM default trust
 * managers.
 */
package fr.solmedex.common.security;

import static fr.solmedex.common.security.DbxTestP12.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbxX509KeyManagerFactoryTest {
    @TempDir
    static Path dir;
    static Path twoP12;
    static KeyStore two;

    @BeforeAll
    static void makeP12() throws Exception {
        twoP12 = dir.resolve("two.p12");
        DbxTestP12.make(twoP12, "a", "CN=Alpha");
        // The second call adds to the same file, since make creates it only when missing.
        DbxTestP12.make(twoP12, "b", "CN=Beta");
        two = KeyStore.getInstance(twoP12.toFile(), PASSWORD.toCharArray());
    }

    private static DbxKeyStoreWrapper wrapperWith(Path p12) throws Exception {
        // Each P12 gets its own JKS named after it, so tests do not share entries.
        DbxKeyStoreWrapper wrapper = DbxKeyStoreWrapper.loadOrCreate(dir.resolve(p12.getFileName() + ".jks"), "jkssecret");
        try (InputStream is = Files.newInputStream(p12)) {
            wrapper.addP12(is, PASSWORD);
        }
        return wrapper;
    }

    /**
     * Runs one TLS handshake on the loopback address with a server that needs client auth and
     * trusts the certificates of two.p12, and returns the client certificate that the server saw.
     */
    private static X509Certificate certificateSeenByServer(KeyManager clientKeyManager) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The server's own certificate also comes from two.p12, which the client trusts through
        // the same trust managers.
        kmf.init(two, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(two);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(new KeyManager[] { clientKeyManager }, tmf.getTrustManagers(), null);

        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
                                                                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setNeedClientAuth(true);
            // accept blocks, so the server side runs on another thread while this thread connects.
            Future<Certificate> seen = ForkJoinPool.commonPool().submit(() -> {
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    socket.startHandshake();
                    // Writing one byte after the handshake gives the client something to read, so
                    // the client waits for the server to finish instead of closing early.
                    socket.getOutputStream().write(1);
                    return socket.getSession().getPeerCertificates()[0];
                }
            });
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(listener.getInetAddress(), listener.getLocalPort())) {
                socket.startHandshake();
                socket.getInputStream().read();
            } catch (IOException refused) {
                // The server's own verdict is read below.
            }
            return (X509Certificate) seen.get();
        }
    }

    @Test
    void keyManagerPresentsItsCertificateInAHandshake() throws Exception {
        // The default alias is the lower-cased CN, so Alpha's entry is found as alpha.
        DbxSingleX509KeyManager keyManager = wrapperWith(twoP12).getKeyManager("alpha");
        assertEquals(keyManager.getCertificate(), certificateSeenByServer(keyManager));
        // Engine-based clients, such as java.net.http.HttpClient, ask for the alias this way.
        assertEquals("alpha", ((X509ExtendedKeyManager) keyManager).chooseEngineClientAlias(new String[] { "EC" }, null, null));
    }

    @Test
    void emptyKeyManagerOffersNoCertificateAndTheServerRefuses() {
        // With no certificate offered, the server's handshake fails and the future rethrows that
        // failure wrapped.
        assertThrows(ExecutionException.class, () -> certificateSeenByServer(DbxX509KeyManagerFactory.getEmpty()));
    }

    @Test
    void fromKeyStoreTakesTheFirstAliasOrTheOneGiven() {
        // Without an alias, the first alias of the store is used, here a.
        assertEquals("a", DbxX509KeyManagerFactory.fromKeyStore(two, PASSWORD).getAlias());
        X509Certificate beta = DbxX509KeyManagerFactory.fromKeyStore(two, PASSWORD, "b").getCertificate();
        assertEquals("beta", DbxKeyStoreWrapper.extractCNfromCert(beta));
    }

    @Test
    void unknownAliasAndExpiredCertificateAreRefused() throws Exception {
        // Starting ten days ago with one day of validity gives a certificate that expired nine
        // days ago.
        Path expiredP12 = DbxTestP12.make(dir.resolve("expired.p12"), "old", "CN=Old", "-startdate", "-10d", "-validity", "1");
        DbxKeyStoreWrapper wrapper = wrapperWith(expiredP12);
        assertThrows(DbxSecurityException.class, () -> wrapper.getKeyManager("nobody"));
        assertThrows(DbxSecurityException.class, () -> wrapper.getKeyManager("old"));
    }

    @Test
    void jvmDefaultTrustManagersHoldTheJvmCertificates() {
        X509TrustManager trustManager = assertInstanceOf(X509TrustManager.class, DbxTrustStoreFactory.getJvmDefault().getTrustManagers()[0]);
        assertTrue(trustManager.getAcceptedIssuers().length > 0);
    }
}
