/*
 * Exposes one shared DbxTrustStore backed by the JVM's default trust anchors. The instance is
 * built when the class initialises, so a failure surfaces as an initialisation error on first use.
 */
package fr.solmedex.common.security;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class DbxTrustStoreFactory {
    private static DbxTrustStore DEFAULT = new DefaultTrustManagerFactory();

    public static DbxTrustStore getJvmDefault() {
        return DEFAULT;
    }

    static class DefaultTrustManagerFactory implements DbxTrustStore {
        private final TrustManagerFactory tmf;

        DefaultTrustManagerFactory() {
            try {
                this.tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the JVM default trust store; the cast
                // selects the KeyStore overload of init.
                tmf.init((KeyStore) null);
            } catch (Throwable e) {
                throw new DbxSecurityException("Erreur lors du chargement des certificats de confiance", e);
            }
        }

        @Override
        public TrustManager[] getTrustManagers() {
            return tmf.getTrustManagers();
        }

    }
}
