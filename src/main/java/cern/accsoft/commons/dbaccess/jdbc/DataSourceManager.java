/*
 * Builds pooled Oracle JDBC data sources whose URLs are TNS aliases, resolved through a
 * tnsnames.ora directory that the constructor publishes JVM-wide. The constructor runs first and
 * does two things: on Linux it may set the entropy-source property, and it picks a tnsnames.ora
 * resource. If that resource is a file, its directory is used; otherwise it is copied to disk and
 * the copy's directory is used. That directory goes into oracle.net.tns_admin. Each
 * getDataSourceFor call then creates a new UCPDelegatingDataSource, sets its URL and connection
 * factory, and copies the pool settings from the given properties.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.replay.OracleDataSourceImpl;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

public class DataSourceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceManager.class);

    /**
     * Static, so the counter is shared by every manager in the JVM; it gives each pool name a
     * distinct numeric suffix.
     */
    private static final AtomicInteger generator = new AtomicInteger(0);

    static final String LINUX_TNSNAMES_ORA_LOCATION = "/etc/tnsnames.ora";
    static final String TNS_ADMIN_PROPERTY = "oracle.net.tns_admin";

    static final String DEV_URANDOM_FILE_PATH = "file:///dev/./urandom";
    static final String JAVA_SECURITY_EGD = "java.security.egd";

    /**
     * Each constant name, lowercased by getUrlFor, is the TNS alias looked up in tnsnames.ora. The
     * first argument is an ONS node list, and an empty one leaves fast connection failover off.
     * The second argument picks the replay-capable connection factory, though it is false for
     * every constant here.
     */
    public enum DataSourceIdentifier implements DataSourceIdentifierSpec {

        ACC_SETTINGS_DB("nodes=node-a1.example:6200,node-a2.example:6200", false),
        ACCCON("nodes=node-a1.example:6200,node-a2.example:6200", false),
        EDMSDB("", false),
        DEVDB11("", false),
        DEVDB12("", false),
        MEASDB("nodes=node-b1.example:6200,node-b2.example:6200", false),
        LHCLOG("nodes=node-c1.example:6200", false),
        LASERDB("nodes=node-d1.example:6200,node-d2.example:6200", false),
        TIMDB("", false),
        ACCDB("", false),
        DBABCO("nodes=node-a1.example:6200,node-a2.example:6200", false),
        ACCINT("", false),
        INTDB11("", false),
        DEVDB11_NXCALS("", false),
        QPSR1_S("", false),
        QPSR2_S("", false),
        QPSR_S("", false),
        SCADAR1_S("", false),
        SCADAR2_S("", false),
        SCADAR_S("", false),
        DEVDB18("", false),
        DEVDB18_CO("", false),
        ACCTST("", false),
        ACCTESTBED("", false),
        WINCC18C("", false),
        WINCC19C("", false),
        ACCCON_TEST1("", false),
        ACCCON_TEST2("", false),
        ACCCON_TEST3("", false),
        TIMDBTEST("", false);

        private final String onsService;
        private final boolean supportReplay;

        DataSourceIdentifier(String onsService, boolean supportReplay) {

            this.onsService = onsService;
            this.supportReplay = supportReplay;
        }

        @Override
        public String getOnsService() {

            return this.onsService;
        }

        @Override
        public boolean supportReplay() {

            return supportReplay;
        }
    }

    /**
     * Initialize the System property with the directory where file "tnsnames.ora" can be found. This directory path can
     * be retrieved from the given tnsnamesResource.
     * 
     * @param tnsnamesResource The location of the tnsnames.ora file
     */
    public DataSourceManager(Resource tnsnamesResource) {

        // This runs before the tnsnames lookup, so on Linux the entropy property is set even if
        // the constructor then throws.
        setSecurityEgdIfNeeded();
        Resource tnsnamesOraResource = getTnsnamesResource(tnsnamesResource);

        String path;
        try {
            // A jar-packed classpath resource has no file URL, so it is copied out; a plain file
            // is used in place. Either way the property receives a directory, which is where the
            // driver looks for tnsnames.ora.
            path = ResourceUtils.isFileURL(tnsnamesOraResource.getURL()) ? getFilePathFrom(tnsnamesOraResource)
                    : copyAndGetPathFrom(tnsnamesOraResource);
            // This is a process-wide setting: a later DataSourceManager overwrites it for every
            // data source in the JVM.
            System.setProperty(TNS_ADMIN_PROPERTY, path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String copyAndGetPathFrom(Resource tnsnamesOraResource) throws IOException {

        // The stream is closed by try-with-resources even when the copy fails; the IOException
        // propagates to the constructor, which wraps it.
        try (InputStream in = tnsnamesOraResource.getInputStream()) {
            Path destination = getTnsnamesDestination();
            Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
            // A destination with no parent falls back to the file path itself, so the returned
            // string is then a file and not a directory.
            Path toReturn = destination.getParent() != null ? destination.getParent() : destination;
            return toReturn.toAbsolutePath().toString();
        }
    }

    private Path getTnsnamesDestination() {

        // The working directory is used on Linux and the temp directory elsewhere; an existing
        // tnsnames.ora there is replaced.
        String property = SystemUtils.IS_OS_LINUX ? "user.dir" : "java.io.tmpdir";
        return Paths.get(System.getProperty(property), "tnsnames.ora");
    }

    private Resource getTnsnamesResource(Resource tnsnamesResource) {

        // The system file wins over any given resource, so on such hosts a null argument is
        // accepted and the configured location is ignored.
        if (SystemUtils.IS_OS_LINUX && Files.exists(Paths.get(LINUX_TNSNAMES_ORA_LOCATION))) {
            LOGGER.info("About to use default tnsnames file from {}", LINUX_TNSNAMES_ORA_LOCATION);
            return new PathResource(LINUX_TNSNAMES_ORA_LOCATION);
        } else if (tnsnamesResource == null) {
            throw new IllegalArgumentException("Tnsnames.ora location must be provided");
        } else {
            return tnsnamesResource;
        }
    }

    /**
     * Utility method to set the property java.security.egd to file:///dev/./urandom on linux systems, unless it is
     * already set.
     */
    private void setSecurityEgdIfNeeded() {

        if (!SystemUtils.IS_OS_LINUX) {
            return;
        }

        String javaSecurityEgdValue = System.getProperty(JAVA_SECURITY_EGD);
        if (javaSecurityEgdValue == null) {
            LOGGER.info("Setting {} property to {}", JAVA_SECURITY_EGD, DEV_URANDOM_FILE_PATH);
            System.setProperty(JAVA_SECURITY_EGD, DEV_URANDOM_FILE_PATH);
        } else {
            LOGGER.info("Using {} property already set to {}", JAVA_SECURITY_EGD, javaSecurityEgdValue);
        }
    }

    private String getFilePathFrom(Resource tnsnamesResource) throws IOException {

        File file = tnsnamesResource.getFile();
        // This returns the containing directory, for example /opt/app/conf for
        // /opt/app/conf/tnsnames.ora, and falls back to the file path only when there is no
        // parent.
        return file.getParentFile() != null ? file.getParentFile().getAbsolutePath() : file.getAbsolutePath();
    }

    /**
     * <p>
     * Create a new DataSource with the specified identifier and properties.
     * </p>
     * 
     * @param identifier DataSourceIdentifier, containing the connection string of the DataSource to create
     * @return a new DataSource
     * @throws java.sql.SQLException if the creation of the DataSource fails at the database level
     */
    public synchronized DataSource getDataSourceFor(DataSourceIdentifierSpec identifier, DataSourceProperties props)
            throws SQLException {

        // A blank username is rejected here, but the password check happens later in
        // initDataSource, after the pool settings have already been applied to the new instance.
        if (props == null) {
            throw new IllegalArgumentException("Datasource properties must not be null");
        }

        if (!StringUtils.hasText(props.getUsername())) {
            throw new IllegalArgumentException("Username must not be null");
        }

        return createDataSource(identifier, props);
    }

    private UCPDelegatingDataSource createDataSource(DataSourceIdentifierSpec identifier, DataSourceProperties props)
            throws SQLException {

        UCPDelegatingDataSource ds = createDataSourceFrom(identifier);

        initDataSource(identifier, props, ds);

        return ds;
    }

    private void initDataSource(DataSourceIdentifierSpec identifier, DataSourceProperties props,
                                UCPDelegatingDataSource ds) throws SQLException {
        ds.setAbandonedConnectionTimeout(props.getAbandonedConnectionTimeout());
        ds.setConnectionWaitTimeout(props.getConnectionWaitTimeout());
        ds.setConnectionProperties(props.getConnectionProperties());
        ds.setInactiveConnectionTimeout(props.getInactiveConnectionTimeout());
        ds.setInitialPoolSize(props.getInitialPoolSize());
        ds.setMaxConnectionReuseCount(props.getMaxConnectionReuseCount());
        ds.setMaxConnectionReuseTime(props.getMaxConnectionReuseTime());
        ds.setMaxPoolSize(props.getMaxPoolSize());
        ds.setMaxStatements(props.getMaxStatements());
        ds.setMinPoolSize(props.getMinPoolSize());

        // An empty or null password falls through to the password file; if neither is given,
        // configuration fails with IllegalArgumentException.
        if (!StringUtils.isEmpty(props.getPassword())) {
            ds.setPassword(props.getPassword());
        } else if (props.getPathToPasswordFile() != null) {
            ds.setPasswordResource(props.getPathToPasswordFile());
        } else {
            throw new IllegalArgumentException("Either password or a path to a password file must be provided");
        }

        // For user app, identifier ACCDB (an enum's toString is its name) and a first call, this
        // gives app@ACCDB_1; the next call yields app@ACCDB_2, so pool names never repeat within
        // the JVM.
        ds.setPoolName(props.getUsername() + "@" + identifier + "_" + generator.incrementAndGet());
        ds.setTimeToLiveConnectionTimeout(props.getTimeToLiveConnectionTimeout());
        ds.setUser(props.getUsername());
        ds.setTimeoutCheckInterval(props.getTimeoutCheckInterval());
    }

    private UCPDelegatingDataSource createDataSourceFrom(DataSourceIdentifierSpec identifier) throws SQLException {

        UCPDelegatingDataSource ds = new UCPDelegatingDataSource();
        ds.setUrl(getUrlFor(identifier));

        String factoryClassName = identifier.supportReplay() ? OracleDataSourceImpl.class.getName()
                : OracleDataSource.class.getName();
        ds.setConnectionFactoryClassName(factoryClassName);

        // Only a non-blank ONS list turns on fast connection failover; the empty strings in the
        // enum leave it disabled.
        if (StringUtils.hasText(identifier.getOnsService())) {
            ds.setONSConfiguration(identifier.getOnsService());
            ds.setFastConnectionFailoverEnabled(true);
        }

        return ds;
    }

    private String getUrlFor(DataSourceIdentifierSpec identifier) {
        // For example, DEVDB18_CO becomes jdbc:oracle:thin:@devdb18_co, which the driver resolves
        // through the tns_admin directory set in the constructor.
        return "jdbc:oracle:thin:@" + String.valueOf(identifier.name()).toLowerCase();
    }
}
