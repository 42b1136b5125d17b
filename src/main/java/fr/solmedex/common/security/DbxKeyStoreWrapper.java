/*
 * Keeps a JKS keystore file on disk in step with an in-memory KeyStore and imports PKCS#12
 * material into it. loadOrCreate builds the wrapper and either writes a new empty file or reads
 * the existing one. The addP12 variants decode a P12, derive an alias (by default the lowercased
 * CN) and insert its key and chain in memory only, so saveKeyStore must follow to persist them.
 * The lastModified field, shared by load and save, lets loadKeyStore skip rereading an unchanged
 * file, and getKeyManager turns one stored alias into a DbxSingleX509KeyManager.
 */
package fr.solmedex.common.security;

import fr.solmedex.common.security.p12.DbxP12Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DbxKeyStoreWrapper {
    public static final String JAVA_KEYSTORE_TYPE = "JKS";
    public static final String CN = "CN";
    private Path          path;
    /**
     * Opens the file and also protects every key entry that addP12 writes, which is what lets
     * getKeyManager read those keys back with the same value.
     */
    private String        password;
    private KeyStore      keystore;
    /**
     * -1 cannot match any value File.lastModified returns (it gives 0 for a missing file), so the
     * first loadKeyStore always reads the file.
     */
    private long          lastModified = -1; // date de modification du fichier au dernier chargement, -1 si inconnue

    private DbxKeyStoreWrapper(Path path, String password) {
        this.path = path;
        this.password = password;
    }

    public static DbxKeyStoreWrapper loadOrCreate(Path path, String password) {
        log.debug("loadOrCreate {}", path);
        DbxKeyStoreWrapper wrapper = new DbxKeyStoreWrapper(path, password);
        
        // The choice is made once, at construction: a missing file is created empty and written,
        // an existing one is read.
        if (!path.toFile()
                 .exists()) {
            wrapper.createKeystore();
        } else {
            wrapper.loadKeyStore();
        }
        return wrapper;
    }

    

    /**
     * lastModified stays at -1 here, so a later loadKeyStore rereads the file just written once.
     */
    private void createKeystore() {
        log.debug("createEmptyKeystore({})", this.path);
        try {
            this.keystore = KeyStore.getInstance(JAVA_KEYSTORE_TYPE);
            // Loading from a null stream is how a KeyStore is initialised empty; store would fail
            // on an uninitialised instance.
            this.keystore.load(null, password.toCharArray());
            // toAbsolutePath ensures getParent is not null for a bare file name such as "ks.jks";
            // createDirectories is a no-op when the folder already exists.
            Files.createDirectories(path.toAbsolutePath().getParent());
            try ( OutputStream os = Files.newOutputStream(path) ) {
                this.keystore.store(os, password.toCharArray());
            }
        } catch (Throwable e) {
            throw new DbxSecurityException(String.format("Impossible de creer le keystore %s", path), e);
        }
    }

    /**
     * Public so callers can poll it: if the stored time is 1000 and the file now reports 2000, a
     * fresh KeyStore is read. The field is replaced only after a full successful load, so a failed
     * read leaves the previous keystore in use.
     */
    public void loadKeyStore() {
        log.debug("loadKeyStore({})", path);
        try {
            long currentLastModified = path.toFile().lastModified();
            if (currentLastModified != lastModified) {
                log.info("[Keystore] Changement détecté → rechargement...");
                KeyStore ks = KeyStore.getInstance(JAVA_KEYSTORE_TYPE);
                try ( InputStream is = new FileInputStream(path.toFile()) ) {
                    ks.load(is, password.toCharArray());
                }
                this.keystore = ks;
                this.lastModified = currentLastModified;
    
            } else {
                log.debug("[Keystore] Inchangé → pas de rechargement.");
            } 
        } catch (Throwable e) {
            throw new DbxSecurityException(String.format("Impossible de charger le keystore %s", path), e);
        }
    }

    /**
     * Overwrites the whole file, then records its new time so the next loadKeyStore does not
     * reload this process's own write.
     */
    public void saveKeyStore() {
        try {
            File f = path.toFile();
            try ( OutputStream os = new FileOutputStream(f)) {
                this.keystore.store(os, password.toCharArray());
            }
            this.lastModified = f.lastModified();
        } catch (Throwable e) {
            throw new DbxSecurityException(String.format("Impossible de sauvegarder le keystore %s", path), e);
        }
    }

    public String addP12InB64(String base64, String password) {
        return addP12InB64(base64, password, DbxKeyStoreWrapper::defaultAliasSupplier);
    }

    /**
     * The same password opens the P12 container and is then used by the private addP12 to read its
     * private key.
     */
    public String addP12InB64(String base64, String password, Function<X509Certificate, String> aliasSupplier) {
        KeyStore p12KeyStore = DbxP12Loader.loadB64(base64, password);
        return addP12(p12KeyStore, password, aliasSupplier);
    }


    public String addP12(InputStream is, String password) {
        return addP12(is, password, DbxKeyStoreWrapper::defaultAliasSupplier);
    }

    public String addP12(InputStream is, String password, Function<X509Certificate, String> aliasSupplier) {
        KeyStore p12KeyStore = DbxP12Loader.load(is, password);
        return addP12(p12KeyStore, password, aliasSupplier);
    }

 

    /**
     * Ajoute une clé privée dans un keystore JKS
     *
     * @return alias de l'entrée ajoutée (par défaut le CN du certificat en minuscule)
     */
    private String addP12(KeyStore p12, String p12Password, Function<X509Certificate, String> aliasSupplier) {
        try {
            // Only the first alias of the P12 is imported; any further entries are ignored, and an
            // empty P12 fails here and is wrapped below.
            String alias = p12.aliases()
                              .nextElement();

            PrivateKey key = (PrivateKey) p12.getKey(alias, p12Password.toCharArray());

            log.debug("chargement de la clé pour l'alias {}", alias);

            Certificate[] chain = p12.getCertificateChain(alias);

            Certificate cert = p12.getCertificate(alias);

            if (!(cert instanceof X509Certificate x509Cert)) {
                throw new DbxSecurityException("Erreur pas de X509Certificate dans le p12");
            }

            String jksAlias = aliasSupplier.apply(x509Cert);
            
            // Rejects an alias with leading or trailing whitespace, e.g. " srv-01 ", whatever
            // supplier produced it.
            if (!jksAlias.equals(jksAlias.trim())) {
                throw new DbxSecurityException("Erreur dans le certificat P12, le CN contient un espace --" + jksAlias + "--");
            }

            // Here password is the wrapper's field, not the P12 one, so the entry is re-protected
            // with the keystore password; an existing entry under the same alias is replaced.
            keystore.setKeyEntry(jksAlias, key, password.toCharArray(), chain);
            
            log.debug("addP12({}) in {}", jksAlias, path);
            
            return jksAlias;
            
        } catch (Throwable t) {
            // Every failure, including the DbxSecurityExceptions thrown above, is rewrapped with
            // the keystore path.
            throw new DbxSecurityException(String.format("Impossible de charger le p12 dans %s", path), t);
        }
    }

    

    public List<String> getAliases() {
        try {
            // Reflects the in-memory keystore, so entries added but not yet saved are included.
            return Collections.list(keystore.aliases());
            
        } catch (KeyStoreException ex) {
            throw new DbxSecurityException("Problème dans la récupération des alias de " + path, ex);
        }
    }

    public DbxSingleX509KeyManager getKeyManager(String alias) {
        try {
            Key key = keystore.getKey(alias, password.toCharArray());
            // getKey returns null when the alias is absent.
            if (key == null) {
                throw new DbxSecurityException("Impossible de charger le certificat P12 pour le alias : " + alias);
            }
            // The entry is copied into a fresh single-entry keystore because fromKeyStore without
            // an alias takes the first one, which here can only be the requested alias.
            KeyStore clientKS = KeyStore.getInstance(JAVA_KEYSTORE_TYPE);
            clientKS.load(null, password.toCharArray());
            clientKS.setKeyEntry(alias, key, password.toCharArray(), keystore.getCertificateChain(alias));
            return DbxX509KeyManagerFactory.fromKeyStore(clientKS, password);
            
        } catch (UnrecoverableKeyException | KeyStoreException e) {
            throw new DbxSecurityException("Impossible de charger le certificat pour le alias " + alias, e);
        } catch (CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new DbxSecurityException("Impossible de charger le keystore du " + alias, e);
        }
    }

    public static String defaultAliasSupplier(X509Certificate cert) {
        return extractCNfromCert(cert);
    }

    public static String extractCNfromCert(X509Certificate cert) {
        // Used only for the debug log; parsing uses the principal's toString form.
        String name = cert.getSubjectX500Principal().getName();
        try {
            log.debug("extractCN({})", name);
            LdapName ldap = new LdapName(cert.getSubjectX500Principal()
                                             .toString());
            // LdapName numbers RDNs from right to left, so findFirst picks the rightmost CN;
            // "CN=Srv-01, OU=Ops, C=FR" gives "srv-01". The type match is exact, and no CN at all
            // throws.
            return ldap.getRdns()
                       .stream()
                       .filter(t -> t.getType().equals(CN))
                       .findFirst()
                       .map(Rdn::getValue)
                       .map(Object::toString)
                       .map(String::toLowerCase)
                       .orElseThrow(() -> new DbxSecurityException("Impossible de charger le certificat, CN non trouvé"));
            
        } catch (InvalidNameException e) {
            throw new DbxSecurityException("Impossible de charger le certificat, format invalide", e);
        }
    }
}
