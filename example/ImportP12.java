/*
 * Command-line example that merges a PKCS#12 file into a JKS keystore, saves it, then builds a TLS
 * client context from the imported entry. The alias returned by the import links the two halves.
 * It picks the key manager that presents the client certificate, while the JVM's default trust
 * managers verify the server.
 */
import fr.solmedex.common.security.DbxKeyStoreWrapper;
import fr.solmedex.common.security.DbxSingleX509KeyManager;
import fr.solmedex.common.security.DbxTrustStoreFactory;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

/**
 * Imports a P12 into a JKS keystore, then builds a TLS client from its entry and, given a URL,
 * opens it. Arguments: keystore.jks password file.p12 p12-password [https-url]
 */
public class ImportP12 {
    public static void main(String[] args) throws Exception {
        DbxKeyStoreWrapper wrapper = DbxKeyStoreWrapper.loadOrCreate(Path.of(args[0]), args[1]);
        String alias;
        try (InputStream is = Files.newInputStream(Path.of(args[2]))) {
            // The returned alias is the only way the later key-manager lookup finds this entry.
            alias = wrapper.addP12(is, args[3]);
        }
        wrapper.saveKeyStore();
        System.out.println("Alias du keystore : " + wrapper.getAliases());

        DbxSingleX509KeyManager keyManager = wrapper.getKeyManager(alias);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[] { keyManager }, DbxTrustStoreFactory.getJvmDefault().getTrustManagers(), null);
        if (args.length > 4) {
            HttpsURLConnection connection = (HttpsURLConnection) URI.create(args[4]).toURL().openConnection();
            connection.setSSLSocketFactory(context.getSocketFactory());
            // Reading the status code opens the connection, so the handshake with the client
            // certificate happens here.
            System.out.println("Statut HTTP : " + connection.getResponseCode());
        }
    }
}
