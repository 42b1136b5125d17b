/*
 * Turns PKCS#12 bytes into a loaded KeyStore and wraps every failure in DbxSecurityException, so
 * callers handle one exception type.
 */
package fr.solmedex.common.security.p12;

import fr.solmedex.common.security.DbxSecurityException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Base64;

/**
 * Reads a PKCS#12 file, from a stream or from base64 text, into an in-memory keystore.
 */
public class DbxP12Loader {
    public static final String PKCS12_KEYSTORE_TYPE = "PKCS12";

    public static KeyStore load(InputStream is, String password) {
        try {
            KeyStore p12 = KeyStore.getInstance(PKCS12_KEYSTORE_TYPE);
            p12.load(is, password.toCharArray());
            return p12;
        } catch (Throwable e) {
            throw new DbxSecurityException("Impossible de lire le p12", e);
        }
    }

    /**
     * The text is decoded strictly: anything that is not base64, line breaks included, is refused.
     */
    public static KeyStore loadB64(String base64, String password) {
        try {
            // Decoding happens before load, so a bad base64 string fails here and never reaches
            // the PKCS#12 parser.
            return load(new ByteArrayInputStream(Base64.getDecoder().decode(base64)), password);
        } catch (IllegalArgumentException e) {
            throw new DbxSecurityException("Impossible de lire le p12, base64 invalide", e);
        }
    }
}
