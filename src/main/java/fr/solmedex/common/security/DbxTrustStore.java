/*
 * Source of TrustManager arrays, such as the JVM default trust set.
 */
package fr.solmedex.common.security;

import javax.net.ssl.TrustManager;

public interface DbxTrustStore {
    TrustManager[] getTrustManagers();

}
