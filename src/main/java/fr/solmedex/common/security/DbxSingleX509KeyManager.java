/*
 * X509KeyManager tied to one alias, with no-argument accessors; the defaults return a leaf-only
 * chain and that alias's key.
 */
package fr.solmedex.common.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public interface DbxSingleX509KeyManager extends X509KeyManager {
    public String            getAlias();

    public X509Certificate   getCertificate();

    public default X509Certificate[] getCertificateChain() {
        return new X509Certificate[] { getCertificate() };
    }

    public default PrivateKey getPrivateKey() {
        return getPrivateKey(getAlias());
    }
}
