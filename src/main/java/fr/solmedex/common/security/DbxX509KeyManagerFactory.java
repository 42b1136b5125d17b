/*
 * Builds DbxSingleX509KeyManager instances that present one fixed client identity. The
 * keystore-backed manager reads the alias's key, leaf certificate and chain once at construction
 * and refuses an expired certificate. Afterwards it answers every client-alias query with that
 * alias and every key or chain query with the stored values, whatever alias is asked. getEmpty
 * returns a shared manager that answers null everywhere, so no client certificate is offered, and
 * neither kind offers server aliases.
 */
package fr.solmedex.common.security;

import fr.solmedex.common.DbxCommonException;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import lombok.extern.slf4j.Slf4j;

public class DbxX509KeyManagerFactory {

    public static DbxSingleX509KeyManager getEmpty() {       
        return EmptyX509ExtendedKeyManager.INSTANCE;
    }

    public static DbxSingleX509KeyManager fromKeyStore(KeyStore ks, String password) {
        return new KeyStoreX509ExtendedKeyManager(ks, password);
    }

    /**
     * A null alias behaves like the two-argument form and takes the keystore's first alias.
     */
    public static DbxSingleX509KeyManager fromKeyStore(KeyStore ks, String password, String alias) {
        return new KeyStoreX509ExtendedKeyManager(ks, password, alias);
    }

    private static final class EmptyX509ExtendedKeyManager extends X509ExtendedKeyManager implements DbxSingleX509KeyManager {
        /**
         * Stateless, so one shared instance serves every caller.
         */
        private static final EmptyX509ExtendedKeyManager INSTANCE = new EmptyX509ExtendedKeyManager();

        @Override
        public String getAlias() {
            return null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate getCertificate() {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return null;
        }

        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            return null;
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return null;
        }

    }

    @Slf4j
    public static class KeyStoreX509ExtendedKeyManager extends X509ExtendedKeyManager implements DbxSingleX509KeyManager {
        /**
         * These fields are set once in the constructor; keyStore and password are kept only for
         * the getters.
         */
        private String               alias;
        private PrivateKey           key;
        private X509Certificate      certificate;
        private X509Certificate[]    certificateChain;
        private KeyStore             keyStore;
        private String               password;

        public KeyStoreX509ExtendedKeyManager(KeyStore keyStore, String password) {
            this(keyStore, password, null);
        }
        public KeyStoreX509ExtendedKeyManager(KeyStore keyStore, String password, String alias) {
            try {

                // With no alias given the first one is used; an empty keystore makes nextElement
                // throw NoSuchElementException, which the catch below does not cover.
                this.alias = alias != null ? alias : keyStore.aliases()
                                                             .nextElement();
                this.keyStore = keyStore;
                this.password = password;

                log.info("Lecture du keystore avec l'alias {}", this.alias);

                // The key is read with the keystore password, so an entry protected by a different
                // password fails here.
                this.key = (PrivateKey) keyStore.getKey(this.alias, password.toCharArray());

                this.certificate = (X509Certificate) keyStore.getCertificate(this.alias);

                log.debug("Certificat {} lu : {}", this.alias, this.certificate.getSubjectX500Principal()
                                                                               .toString());

                // Only notAfter is compared with the current time; an expired certificate aborts
                // construction with its subject and expiry date, and this exception is not caught
                // below.
                if (certificate.getNotAfter()
                               .before(new Date()))
                    throw new DbxSecurityException(String.format(" ATTENTION !!!\n\n" + " Le certificat %s n'est plus valide: notAfter %s\n", certificate.getSubjectX500Principal()
                                                                                                                                                     .toString(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(certificate.getNotAfter())));

                log.info("Ajout dans le keyManager \"{}\" du certificat : {} ", this.alias, certificate.getSubjectX500Principal()
                                                                                                       .toString());
                // Each chain element is cast to X509Certificate, so a non-X.509 element makes
                // construction fail.
                this.certificateChain = Stream.of(keyStore.getCertificateChain(this.alias))
                                              .map(X509Certificate.class::cast)
                                              .toArray(X509Certificate[]::new);
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                // Checked keystore errors are wrapped as DbxCommonException, not the security
                // subclass.
                throw new DbxCommonException("Erreur lors de la lecture du keystore", ex);
            }
        }

        @Override
        public String getAlias() {
            return alias;
        }

        public KeyStore getKeyStore() {
            return keyStore;
        }

        public String getPassword() {
            return password;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            // Key type and issuers are ignored; the single alias is offered whatever the peer asks
            // for.
            return new String[] { alias };
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return alias;
        }

        @Override
        public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
            return alias;
        }

        /**
         * No server-side aliases; chooseEngineServerAlias is not overridden, and the inherited
         * version also returns null.
         */
        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate getCertificate() {
            return certificate;
        }

        /**
         * Replaces the interface's leaf-only default with the full chain read at construction.
         */
        @Override
        public X509Certificate[] getCertificateChain() {
            return certificateChain;
        }

        @Override
        public X509Certificate[] getCertificateChain(String forAlias) {
            // forAlias is ignored; the chain of the bound alias is always returned.
            return certificateChain;
        }

        @Override
        public PrivateKey getPrivateKey(String forAlias) {
            // forAlias is ignored, so the bound key is returned even for an unknown alias.
            return key;
        }
    }
}
