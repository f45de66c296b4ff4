package cern.accsoft.commons.dbaccess.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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

class DataSourceManagerTest {

    @TempDir
    Path dir;

    private DataSourceManager managerOnTnsnamesIn(Path folder) throws Exception {
        return new DataSourceManager(new FileSystemResource(Files.writeString(folder.resolve("tnsnames.ora"), "")));
    }

    static DefaultDataSourceProperties props() {
        DefaultDataSourceProperties props = new DefaultDataSourceProperties();
        props.setUsername("scott");
        props.setPassword("tiger");
        props.setAbandonedConnectionTimeout(1);
        props.setConnectionWaitTimeout(2);
        props.setInactiveConnectionTimeout(3);
        props.setInitialPoolSize(4);
        props.setMaxConnectionReuseCount(5);
        props.setMaxConnectionReuseTime(6);
        props.setMaxPoolSize(7);
        props.setMaxStatements(8);
        props.setMinPoolSize(2);
        props.setTimeToLiveConnectionTimeout(10);
        props.setTimeoutCheckInterval(11);
        return props;
    }

    /** UCP's getPassword() only throws; the pool keeps the password behind a package-private getter. */
    static String passwordOf(UCPDelegatingDataSource ds) throws Exception {
        Method getter = PoolDataSourceImpl.class.getDeclaredMethod("getPasswordReal");
        getter.setAccessible(true);
        return (String) getter.invoke(ds);
    }

    @Test
    void tnsAdminNamesTheFolderOfAFileOrOfTheCopyOfAJarEntry() throws Exception {
        managerOnTnsnamesIn(dir);
        assertEquals(dir.toString(), System.getProperty(DataSourceManager.TNS_ADMIN_PROPERTY));

        Path jar = dir.resolve("lib.jar");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("tnsnames.ora"));
            out.write("accdb=(DESCRIPTION=)".getBytes());
        }
        Path workDir = Files.createDirectory(dir.resolve("work"));
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", workDir.toString());
        try {
            new DataSourceManager(new UrlResource("jar:" + jar.toUri() + "!/tnsnames.ora"));
        } finally {
            System.setProperty("user.dir", userDir);
        }
        assertEquals(workDir.toString(), System.getProperty(DataSourceManager.TNS_ADMIN_PROPERTY));
        assertEquals("accdb=(DESCRIPTION=)", Files.readString(workDir.resolve("tnsnames.ora")));

        assertThrows(IllegalArgumentException.class, () -> new DataSourceManager(null));
    }

    @Test
    void securityEgdIsSetOnlyWhenUnset() throws Exception {
        System.clearProperty(DataSourceManager.JAVA_SECURITY_EGD);
        managerOnTnsnamesIn(dir);
        assertEquals(DataSourceManager.DEV_URANDOM_FILE_PATH, System.getProperty(DataSourceManager.JAVA_SECURITY_EGD));

        System.setProperty(DataSourceManager.JAVA_SECURITY_EGD, "file:/dev/random");
        managerOnTnsnamesIn(dir);
        assertEquals("file:/dev/random", System.getProperty(DataSourceManager.JAVA_SECURITY_EGD));
    }

    @Test
    void poolForAnIdentifierWithOnsNodes() throws Exception {
        DataSourceManager manager = managerOnTnsnamesIn(dir);
        UCPDelegatingDataSource ds = (UCPDelegatingDataSource) manager.getDataSourceFor(DataSourceIdentifier.ACCCON, props());

        assertEquals("jdbc:oracle:thin:@acccon", ds.getURL());
        assertEquals(DataSourceIdentifier.ACCCON.getOnsService(), ds.getONSConfiguration());
        assertTrue(ds.getFastConnectionFailoverEnabled());
        assertEquals("oracle.jdbc.pool.OracleDataSource", ds.getConnectionFactoryClassName());
        assertTrue(ds.getConnectionPoolName().matches("scott@ACCCON_\\d+"));
        assertEquals("scott", ds.getUser());
        assertEquals("tiger", passwordOf(ds));
        assertArrayEquals(new long[] { 1, 2, 3, 4, 5, 6, 7, 8, 2, 10, 11 },
                new long[] { ds.getAbandonedConnectionTimeout(), ds.getConnectionWaitTimeout(),
                        ds.getInactiveConnectionTimeout(), ds.getInitialPoolSize(), ds.getMaxConnectionReuseCount(),
                        ds.getMaxConnectionReuseTime(), ds.getMaxPoolSize(), ds.getMaxStatements(),
                        ds.getMinPoolSize(), ds.getTimeToLiveConnectionTimeout(), ds.getTimeoutCheckInterval() });

        UCPDelegatingDataSource next = (UCPDelegatingDataSource) manager.getDataSourceFor(DataSourceIdentifier.ACCCON, props());
        assertNotEquals(ds.getConnectionPoolName(), next.getConnectionPoolName());
    }

    @Test
    void noFailoverWithoutOnsNodesAndReplayFactoryForAReplayIdentifier() throws Exception {
        DataSourceManager manager = managerOnTnsnamesIn(dir);
        UCPDelegatingDataSource accdb = (UCPDelegatingDataSource) manager.getDataSourceFor(DataSourceIdentifier.ACCDB, props());
        assertFalse(accdb.getFastConnectionFailoverEnabled());
        assertNull(accdb.getONSConfiguration());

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
        assertEquals("jdbc:oracle:thin:@owndb", own.getURL());
        assertEquals("oracle.jdbc.replay.OracleDataSourceImpl", own.getConnectionFactoryClassName());
    }

    @Test
    void passwordIsReadFromTheFileWhenNoneIsGiven() throws Exception {
        DefaultDataSourceProperties props = props();
        props.setPassword("");
        props.setPathToPasswordFile(Files.writeString(dir.resolve("password"), "s3cret").toString());
        UCPDelegatingDataSource ds = (UCPDelegatingDataSource) managerOnTnsnamesIn(dir).getDataSourceFor(DataSourceIdentifier.ACCDB, props);
        assertEquals("s3cret", passwordOf(ds));
    }

    @Test
    void missingPropertiesUserOrPasswordAreRefused() throws Exception {
        DataSourceManager manager = managerOnTnsnamesIn(dir);
        assertThrows(IllegalArgumentException.class, () -> manager.getDataSourceFor(DataSourceIdentifier.ACCDB, null));

        DefaultDataSourceProperties blankUser = props();
        blankUser.setUsername(" ");
        assertThrows(IllegalArgumentException.class, () -> manager.getDataSourceFor(DataSourceIdentifier.ACCDB, blankUser));

        DefaultDataSourceProperties noPassword = props();
        noPassword.setPassword(null);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> manager.getDataSourceFor(DataSourceIdentifier.ACCDB, noPassword));
        assertEquals("Either password or a path to a password file must be provided", e.getMessage());
    }
}
