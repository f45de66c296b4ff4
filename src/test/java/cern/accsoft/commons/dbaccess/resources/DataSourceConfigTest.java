/*
 * Integration tests of DataSourceConfig: each starts a Spring context with test properties placed
 * first in its environment and reads back the DataSource bean. They check that db.instance, the
 * pool settings and the short connection keys reach the pool, and that pool.password.location
 * loads the file content. They also check that a missing password or an unknown instance name
 * stops the start, and that tnsnames.ora.location sends the connection attempt to the address
 * written in that file.
 */
package cern.accsoft.commons.dbaccess.resources;

import static cern.accsoft.commons.dbaccess.jdbc.DataSourceManagerTest.passwordOf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import cern.accsoft.commons.dbaccess.jdbc.UCPDelegatingDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.BeansException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.env.PropertiesPropertySource;

class DataSourceConfigTest {

    @TempDir
    Path dir;

    /** Starts a context on DataSourceConfig, as a program does, with the given lines of properties. */
    private static UCPDelegatingDataSource dataSourceBean(String properties) throws Exception {
        Properties props = new Properties();
        // Properties text format, one key=value per line, which is why the tests pass
        // newline-separated strings.
        props.load(new StringReader(properties));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst gives these properties precedence over system properties, the source that a
        // program's -D options would fill.
        context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("test", props));
        context.register(DataSourceConfig.class);
        // Beans are created during refresh, so a bad setting surfaces here as a BeansException.
        context.refresh();
        return (UCPDelegatingDataSource) context.getBean(DataSource.class);
    }

    private static String causeOfFailedStart(String properties) {
        BeansException e = assertThrows(BeansException.class, () -> dataSourceBean(properties));
        // Bean creation wraps the real failure; the most specific cause is the innermost
        // exception, whose message the tests compare.
        return NestedExceptionUtils.getMostSpecificCause(e).getMessage();
    }

    @Test
    void propertiesMakeTheDataSourceBean() throws Exception {
        // The settings run 1 to 11 in order except min.size, which is 2 so that min 2, initial 4
        // and max 7 stay in order; distinct values let a mapping to the wrong getter show up.
        UCPDelegatingDataSource ds = dataSourceBean("db.instance=ACCDB\npool.user=scott\npool.password.encoded=tiger\n"
                + "pool.abandoned.connection.timeout=1\npool.connection.wait.timeout=2\n"
                + "pool.inactive.connection.timeout=3\npool.initial.size=4\npool.max.connection.reuse.count=5\n"
                + "pool.max.connection.reuse.time=6\npool.max.size=7\npool.max.statements=8\npool.min.size=2\n"
                + "pool.time.to.live.connection.timeout=10\npool.timeout.check.interval=11\n"
                + "read.timeout=5000\nrow.prefetch=50\nautoCommit=true");

        assertEquals("jdbc:oracle:thin:@accdb", ds.getURL());
        assertTrue(ds.getConnectionPoolName().matches("scott@ACCDB_\\d+"));
        // Compared as long arrays so the int getters widen into one array and a mismatch is
        // reported by its index.
        assertArrayEquals(new long[] { 1, 2, 3, 4, 5, 6, 7, 8, 2, 10, 11 },
                new long[] { ds.getAbandonedConnectionTimeout(), ds.getConnectionWaitTimeout(),
                        ds.getInactiveConnectionTimeout(), ds.getInitialPoolSize(), ds.getMaxConnectionReuseCount(),
                        ds.getMaxConnectionReuseTime(), ds.getMaxPoolSize(), ds.getMaxStatements(),
                        ds.getMinPoolSize(), ds.getTimeToLiveConnectionTimeout(), ds.getTimeoutCheckInterval() });
        Properties connection = ds.getConnectionProperties();
        // Short keys are mapped to driver property names: read.timeout becomes
        // oracle.jdbc.ReadTimeout, row.prefetch becomes defaultRowPrefetch, and autoCommit keeps
        // its own name.
        assertEquals("5000", connection.getProperty("oracle.jdbc.ReadTimeout"));
        assertEquals("50", connection.getProperty("defaultRowPrefetch"));
        assertEquals("true", connection.getProperty("autoCommit"));
    }

    @Test
    void passwordFileIsHandedOnAndBadSettingsFailTheStart() throws Exception {
        Path passwordFile = Files.writeString(dir.resolve("password"), "s3cret");
        // The file is written without a trailing newline, so its content read as it stands equals
        // the expected password exactly.
        assertEquals("s3cret", passwordOf(dataSourceBean("db.instance=ACCDB\npool.user=scott\npool.password.location="
                + passwordFile)));

        // With neither pool.password.encoded nor pool.password.location set, the start fails with
        // this message.
        assertEquals("Either password or a path to a password file must be provided",
                causeOfFailedStart("db.instance=ACCDB\npool.user=scott"));
        // db.instance is matched case-sensitively against the identifier constant names, so
        // lower-case accdb fails with Enum.valueOf's "No enum constant" message.
        assertTrue(causeOfFailedStart("db.instance=accdb\npool.user=scott\npool.password.encoded=tiger")
                .contains("No enum constant"));
    }

    @Test
    void connectionRequestReachesTheAddressInTnsnames() throws Exception {
        // Port 0 picks a free port on loopback; the listener only accepts, so the test sees
        // whether a TCP connection arrives, not whether a database answers.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept runs on another thread because getConnection blocks the test thread; the
            // future completes true once any client connects and false if accept throws.
            CompletableFuture<Boolean> dialled = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = listener.accept()) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            // The alias accdb matches the lower-cased ACCDB, and its address is the listener's
            // port.
            Path tnsnames = Files.writeString(dir.resolve("tnsnames.ora"), "accdb=(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)"
                    + "(HOST=127.0.0.1)(PORT=" + listener.getLocalPort() + "))(CONNECT_DATA=(SERVICE_NAME=accdb)))");

            // The tnsnames.ora location is given as a file URI, and a connection wait timeout of 1
            // keeps the failing request from waiting long.
            DataSource ds = dataSourceBean("db.instance=ACCDB\npool.user=scott\npool.password.encoded=tiger\n"
                    + "pool.connection.wait.timeout=1\ntnsnames.ora.location=" + tnsnames.toUri());

            // The listener never speaks the database protocol, so the request ends in
            // SQLException; the test only needs the dial to have happened.
            assertThrows(SQLException.class, ds::getConnection);
            // The 10-second bound makes a pool that never dials fail the test instead of hanging
            // it.
            assertTrue(dialled.get(10, TimeUnit.SECONDS));
        }
    }
}
