/*
 * Builds test P12 files by running keytool from the running JDK, so the key type and store format
 * match what the tests load.
 */
package fr.solmedex.common.security;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test data: P12 files made at test time with the JDK's own keytool, so none is shipped to expire.
 */
final class DbxTestP12 {
    static final String PASSWORD = "p12secret";

    /**
     * Adds an EC key pair and its self-signed certificate under alias to the P12 file, which is
     * created when missing. The options go to keytool as they are.
     */
    static Path make(Path file, String alias, String dname, String... options) throws Exception {
        // java.home points to the keytool of the JVM running the tests, not one found on the PATH.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", PASSWORD, "-alias", alias, "-dname", dname));
        command.addAll(List.of(options));
        // Stderr is merged into stdout and read fully before waitFor. This keeps keytool from
        // blocking on a full pipe and puts its messages in the exception.
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException(output);
        }
        return file;
    }
}
