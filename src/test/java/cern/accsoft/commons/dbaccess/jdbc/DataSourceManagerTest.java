/*
 * Unit tests of DataSourceManager, each building managers on a tnsnames.ora written into a JUnit
 * temporary folder. They check that the constructor points the TNS_ADMIN system property at the
 * folder of the file, copying a jar entry into user.dir first, and sets java.security.egd only
 * when absent. They also check that getDataSourceFor builds a UCPDelegatingDataSource whose URL,
 * failover, factory class and distinct pool name follow the identifier, and that null properties
 * or a blank user are refused. TNS_ADMIN and java.security.egd are JVM-wide and are left as the
 * tests set them.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cern.accsoft.commons.dbaccess.jdbc.DataSourceManager.DataSourceIdentifier;

import oracle.ucp.jdbc.PoolDataSourceImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.UrlResource;

public class DataSourceManagerTest {

    @TempDir
    Path dir;

    /**
     * An empty tnsnames.ora is enough here because these tests build pools but never request a
     * connection.
     */
    private DataSourceManager managerOnTnsnamesIn(Path folder) throws Exception {
        return new DataSourceManager(new FileSystemResource(Files.writeString(folder.resolve("tnsnames.ora"), "")));
    }

    /**
     * Smallest accepted settings: a non-blank user and a password, with every size and timeout
     * left at 0.
     */
    static DefaultDataSourceProperties props() {
        DefaultDataSourceProperties props = new DefaultDataSourceProperties();
        props.setUsername("scott");
        props.setPassword("tiger");
        return props;
    }

    /** UCP's getPassword() only throws; the pool keeps the password behind a package-private getter. */
    public static String passwordOf(UCPDelegatingDataSource ds) throws Exception {
        // getDeclaredMethod is called on PoolDataSourceImpl rather than on ds's own class because
        // it only finds methods declared by that exact class; DataSourceConfigTest reuses this
        // helper.
        Method getter = PoolDataSourceImpl.class.getDeclaredMethod("getPasswordReal");
        getter.setAccessible(true);
        return (String) getter.invoke(ds);
    }

    @Test
    void tnsAdminNamesTheFolderOfAFileOrOfTheCopyOfAJarEntry() throws Exception {
        managerOnTnsnamesIn(dir);
        // For a plain file the expected TNS_ADMIN is simply the folder holding it.
        assertEquals(dir.toString(), System.getProperty(DataSourceManager.TNS_ADMIN_PROPERTY));

        Path jar = dir.resolve("lib.jar");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("tnsnames.ora"));
            out.write("accdb=(DESCRIPTION=)".getBytes());
        }
        // A jar URL has no file-system folder, so the test expects the manager to copy the entry
        // into user.dir; pointing user.dir at a fresh folder keeps that copy inside the temporary
        // directory.
        Path workDir = Files.createDirectory(dir.resolve("work"));
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", workDir.toString());
        try {
            new DataSourceManager(new UrlResource("jar:" + jar.toUri() + "!/tnsnames.ora"));
        } finally {
            // Restored in finally so that a failing constructor does not leave later tests with a
            // changed user.dir.
            System.setProperty("user.dir", userDir);
        }
        assertEquals(workDir.toString(), System.getProperty(DataSourceManager.TNS_ADMIN_PROPERTY));
        assertEquals("accdb=(DESCRIPTION=)", Files.readString(workDir.resolve("tnsnames.ora")));

        // A null resource is expected to fail at once with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new DataSourceManager(null));
    }

    @Test
    void securityEgdIsSetOnlyWhenUnset() throws Exception {
        // Cleared first so the outcome does not depend on what the JVM or an earlier test set.
        System.clearProperty(DataSourceManager.JAVA_SECURITY_EGD);
        managerOnTnsnamesIn(dir);
        assertEquals(DataSourceManager.DEV_URANDOM_FILE_PATH, System.getProperty(DataSourceManager.JAVA_SECURITY_EGD));

        // A value already present must survive the creation of another manager.
        System.setProperty(DataSourceManager.JAVA_SECURITY_EGD, "file:/dev/random");
        managerOnTnsnamesIn(dir);
        assertEquals("file:/dev/random", System.getProperty(DataSourceManager.JAVA_SECURITY_EGD));
    }

    @Test
    void poolForAnIdentifierWithOnsNodes() throws Exception {
        DataSourceManager manager = managerOnTnsnamesIn(dir);
        UCPDelegatingDataSource ds = (UCPDelegatingDataSource) manager.getDataSourceFor(DataSourceIdentifier.ACCCON, props());

        // The URL is the thin-driver prefix plus the identifier's name() in lower case: ACCCON
        // gives @acccon.
        assertEquals("jdbc:oracle:thin:@acccon", ds.getURL());
        // ACCCON carries an ONS node list, so fast connection failover is expected on with exactly
        // that list.
        assertEquals(DataSourceIdentifier.ACCCON.getOnsService(), ds.getONSConfiguration());
        assertTrue(ds.getFastConnectionFailoverEnabled());
        assertEquals("oracle.jdbc.pool.OracleDataSource", ds.getConnectionFactoryClassName());
        // The pool name is user@IDENTIFIER_ followed by digits; the second request below, with the
        // same inputs, must get a different suffix so the two pools carry distinct names.
        assertTrue(ds.getConnectionPoolName().matches("scott@ACCCON_\\d+"));
        assertEquals("scott", ds.getUser());
        assertEquals("tiger", passwordOf(ds));
        UCPDelegatingDataSource next = (UCPDelegatingDataSource) manager.getDataSourceFor(DataSourceIdentifier.ACCCON, props());
        assertNotEquals(ds.getConnectionPoolName(), next.getConnectionPoolName());
    }

    @Test
    void noFailoverWithoutOnsNodesAndReplayFactoryForAReplayIdentifier() throws Exception {
        DataSourceManager manager = managerOnTnsnamesIn(dir);
        UCPDelegatingDataSource accdb = (UCPDelegatingDataSource) manager.getDataSourceFor(DataSourceIdentifier.ACCDB, props());
        // ACCDB has no ONS nodes, so failover stays off and no ONS configuration is set at all.
        assertFalse(accdb.getFastConnectionFailoverEnabled());
        assertNull(accdb.getONSConfiguration());

        // An ad hoc identifier shows that any DataSourceIdentifierSpec is accepted, not only the
        // enum constants, and that supportReplay() true switches the connection factory to the
        // replay data source.
        DataSourceIdentifierSpec replay = new DataSourceIdentifierSpec() {
            public String name() {
                return "OWNDB";
            }

            public String getOnsService() {
                return "";
            }

            public boolean supportReplay() {
                return true;
            }
        };
        UCPDelegatingDataSource own = (UCPDelegatingDataSource) manager.getDataSourceFor(replay, props());
        // OWNDB gives @owndb, the same lower-casing as for the enum constants.
        assertEquals("jdbc:oracle:thin:@owndb", own.getURL());
        assertEquals("oracle.jdbc.replay.OracleDataSourceImpl", own.getConnectionFactoryClassName());
    }

    @Test
    void missingPropertiesOrUserAreRefused() throws Exception {
        DataSourceManager manager = managerOnTnsnamesIn(dir);
        // Null properties and a user of only whitespace both fail with IllegalArgumentException,
        // so a blank user counts as a missing one.
        assertThrows(IllegalArgumentException.class, () -> manager.getDataSourceFor(DataSourceIdentifier.ACCDB, null));

        DefaultDataSourceProperties blankUser = props();
        blankUser.setUsername(" ");
        assertThrows(IllegalArgumentException.class, () -> manager.getDataSourceFor(DataSourceIdentifier.ACCDB, blankUser));
    }
}
