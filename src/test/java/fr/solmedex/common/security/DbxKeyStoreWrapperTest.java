/*
 * Tests the keystore wrapper end to end against a real P12 generated once per class. It covers
 * creating, reopening and saving a JKS file, importing entries under derived or supplied aliases,
 * reloading on file change, and rejecting wrong passwords, bad base64 and certificates without a
 * CN. Each test uses its own file in the shared temporary folder, so stores never see each other's
 * entries.
 */
package fr.solmedex.common.security;

import static fr.solmedex.common.security.DbxTestP12.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbxKeyStoreWrapperTest {
    private static final String JKS_PASSWORD = "jkssecret";

    @TempDir
    static Path dir;
    static Path srvP12;

    @BeforeAll
    static void makeP12() throws Exception {
        // CN=Srv01 gives the default alias srv01 that several tests expect once it is lower-cased.
        srvP12 = DbxTestP12.make(dir.resolve("srv.p12"), "srv", "CN=Srv01, O=Org");
    }

    private static DbxKeyStoreWrapper open(Path path) {
        return DbxKeyStoreWrapper.loadOrCreate(path, JKS_PASSWORD);
    }

    private static String addSrv(DbxKeyStoreWrapper wrapper) throws Exception {
        try (InputStream is = Files.newInputStream(srvP12)) {
            return wrapper.addP12(is, PASSWORD);
        }
    }

    @Test
    void createsMissingFileAndParentFolders() {
        Path path = dir.resolve("new/folders/store.jks");
        assertEquals(List.of(), open(path).getAliases());
        assertTrue(Files.isRegularFile(path));
    }

    @Test
    void createsBareFileNameInWorkingFolder() throws Exception {
        // A bare name has no parent folder, a case the nested-folder test does not cover; the file
        // lands in the working folder, so finally removes it.
        Path path = Path.of("dbx-test-store.jks");
        try {
            assertEquals(List.of(), open(path).getAliases());
            assertTrue(Files.isRegularFile(path));
        } finally {
            Files.deleteIfExists(path);
        }
    }

    @Test
    void importsWithDefaultAliasThenSavesForAnotherWrapper() throws Exception {
        Path path = dir.resolve("saved.jks");
        DbxKeyStoreWrapper wrapper = open(path);
        assertEquals("srv01", addSrv(wrapper));
        wrapper.saveKeyStore();
        assertEquals(List.of("srv01"), open(path).getAliases());
    }

    @Test
    void reloadsOnlyWhenTheFileChanged() throws Exception {
        Path path = dir.resolve("reload.jks");
        open(path);
        // Backdating the modification time makes the later save by writer change it visibly, even
        // on file systems with coarse timestamps.
        Files.setLastModifiedTime(path, FileTime.fromMillis(1000));
        DbxKeyStoreWrapper reader = open(path);
        try (InputStream is = Files.newInputStream(srvP12)) {
            reader.addP12(is, PASSWORD, cert -> "unsaved");
        }
        // The file is unchanged since reader opened it, so this load must keep the unsaved
        // in-memory entry instead of rereading the empty file.
        reader.loadKeyStore();
        assertEquals(List.of("unsaved"), reader.getAliases());

        DbxKeyStoreWrapper writer = open(path);
        addSrv(writer);
        writer.saveKeyStore();
        // The timestamp now differs, so the reload replaces the in-memory store with the saved one
        // and drops unsaved.
        reader.loadKeyStore();
        assertEquals(List.of("srv01"), reader.getAliases());
    }

    @Test
    void wrongKeystorePasswordIsRefused() {
        Path path = dir.resolve("locked.jks");
        open(path);
        assertThrows(DbxSecurityException.class, () -> DbxKeyStoreWrapper.loadOrCreate(path, "wrong-password"));
    }

    @Test
    void aliasSupplierNamesTheEntryAndWhiteSpaceIsRefused() throws Exception {
        DbxKeyStoreWrapper wrapper = open(dir.resolve("supplier.jks"));
        try (InputStream is = Files.newInputStream(srvP12)) {
            assertEquals("client", wrapper.addP12(is, PASSWORD, cert -> "client"));
        }
        addSrv(wrapper);
        assertEquals(List.of("client", "srv01"), wrapper.getAliases().stream().sorted().toList());
        try (InputStream is = Files.newInputStream(srvP12)) {
            // This alias differs from srv01 only by a trailing space, and white space in an alias
            // is refused.
            assertThrows(DbxSecurityException.class, () -> wrapper.addP12(is, PASSWORD, cert -> "srv01 "));
        }
    }

    @Test
    void wrongP12PasswordIsRefused() throws Exception {
        DbxKeyStoreWrapper wrapper = open(dir.resolve("wrong-p12.jks"));
        try (InputStream is = Files.newInputStream(srvP12)) {
            assertThrows(DbxSecurityException.class, () -> wrapper.addP12(is, "wrong-password"));
        }
    }

    @Test
    void importsBase64AndRefusesOtherText() throws Exception {
        DbxKeyStoreWrapper wrapper = open(dir.resolve("b64.jks"));
        String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(srvP12));
        assertEquals("srv01", wrapper.addP12InB64(base64, PASSWORD));
        // Spaces and the exclamation mark are outside the base64 alphabet, so strict decoding
        // fails.
        assertThrows(DbxSecurityException.class, () -> wrapper.addP12InB64("not base64 !", PASSWORD));
    }

    @Test
    void extractsTheCnInLowerCaseAndRefusesASubjectWithout() throws Exception {
        // A subject holding only O has no CN to extract.
        Path noCnP12 = DbxTestP12.make(dir.resolve("nocn.p12"), "nocn", "O=Org");
        assertEquals("srv01", DbxKeyStoreWrapper.extractCNfromCert(certificate(srvP12, "srv")));
        X509Certificate noCn = certificate(noCnP12, "nocn");
        assertThrows(DbxSecurityException.class, () -> DbxKeyStoreWrapper.extractCNfromCert(noCn));
    }

    private static X509Certificate certificate(Path p12, String alias) throws Exception {
        // Reads the P12 directly through the JDK, bypassing the wrapper, so CN extraction is
        // tested on its own.
        return (X509Certificate) KeyStore.getInstance(p12.toFile(), PASSWORD.toCharArray()).getCertificate(alias);
    }
}
