/*
 * Spring configuration that turns externally set properties into one Oracle data source. Pool
 * tuning values, credentials and driver connection properties are read through @Value, with
 * defaults where a placeholder gives one. These are packed into DefaultDataSourceProperties. A
 * DataSourceManager is built from the tnsnames location, and db.instance is mapped onto a
 * DataSourceManager.DataSourceIdentifier constant to create the data source bean.
 */
package cern.accsoft.commons.dbaccess.resources;

import cern.accsoft.commons.dbaccess.jdbc.DataSourceManager;
import cern.accsoft.commons.dbaccess.jdbc.DataSourceProperties;
import cern.accsoft.commons.dbaccess.jdbc.DefaultDataSourceProperties;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

@Configuration
public class DataSourceConfig {
    /**
     * No default is given, so db.instance must be set; its value must match an enum constant name
     * exactly, including case.
     */
    @Value("${db.instance}")
    private String dbInstance;

    /**
     * The default is a classpath resource, which the manager copies to disk when it is packed in a
     * jar, unless a Linux /etc/tnsnames.ora overrides it.
     */
    @Value("${tnsnames.ora.location:classpath:/cern/accsoft/commons/dbaccess/resources/tnsnames.ora}")
    private Resource tnsFileLocation;

    @Value("${pool.user}")
    String username;

    /**
     * The empty default together with the null file-path default means that setting neither
     * property makes data source creation fail with IllegalArgumentException.
     */
    @Value("${pool.password.encoded:}")
    String password;

    @Value("${pool.password.location:#{null}}")
    String pathToPasswordFile;

    @Value("${pool.abandoned.connection.timeout:0}")
    Integer abandonedConnectionTimeout;

    @Value("${pool.connection.wait.timeout:60}")
    Integer connectionWaitTimeout;

    @Value("${pool.inactive.connection.timeout:60}")
    Integer inactiveConnectionTimeout;

    @Value("${pool.initial.size:1}")
    Integer initialPoolSize;

    @Value("${pool.max.connection.reuse.count:100}")
    Integer maxConnectionReuseCount;

    @Value("${pool.max.connection.reuse.time:300}")
    Integer maxConnectionReuseTime;

    @Value("${pool.max.size:10}")
    Integer maxPoolSize;

    @Value("${pool.min.size:1}")
    Integer minPoolSize;

    @Value("${pool.max.statements:15}")
    Integer maxStatements;

    @Value("${pool.time.to.live.connection.timeout:1200}")
    Integer timeToLiveConnectionTimeout;

    @Value("${pool.timeout.check.interval:30}")
    Integer timeoutCheckInterval;

    @Value("${row.prefetch:120}")
    Integer defaultRowPrefetch;

    @Value("${read.timeout:600000}")
    Integer readTimeout;

    @Value("${autoCommit:false}")
    Boolean autoCommit;

    @Bean
    public DataSourceProperties dataSourceProperties() {
        // These three values go to the driver as connection properties; everything else below
        // configures the pool itself.
        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("oracle.jdbc.ReadTimeout", String.valueOf(readTimeout));
        connectionProperties.setProperty("defaultRowPrefetch", String.valueOf(defaultRowPrefetch));
        connectionProperties.setProperty("autoCommit", String.valueOf(autoCommit));

        DefaultDataSourceProperties dataSourceProperties = new DefaultDataSourceProperties();
        dataSourceProperties.setAbandonedConnectionTimeout(abandonedConnectionTimeout);
        dataSourceProperties.setConnectionWaitTimeout(connectionWaitTimeout);
        dataSourceProperties.setInactiveConnectionTimeout(inactiveConnectionTimeout);
        dataSourceProperties.setInitialPoolSize(initialPoolSize);
        dataSourceProperties.setMaxConnectionReuseCount(maxConnectionReuseCount);
        dataSourceProperties.setMaxConnectionReuseTime(maxConnectionReuseTime);
        dataSourceProperties.setMaxPoolSize(maxPoolSize);
        dataSourceProperties.setMaxStatements(maxStatements);
        dataSourceProperties.setMinPoolSize(minPoolSize);
        dataSourceProperties.setPassword(password);
        dataSourceProperties.setPathToPasswordFile(pathToPasswordFile);
        dataSourceProperties.setTimeToLiveConnectionTimeout(timeToLiveConnectionTimeout);
        dataSourceProperties.setTimeoutCheckInterval(timeoutCheckInterval);
        dataSourceProperties.setUsername(username);
        dataSourceProperties.setConnectionProperties(connectionProperties);

        return dataSourceProperties;
    }

    @Bean
    DataSourceManager dataSourceManager() {
        return new DataSourceManager(tnsFileLocation);
    }

    @Bean
    public DataSource dataSource() {
        try {
            // valueOf throws IllegalArgumentException for an unknown name, and that exception is
            // not caught by the SQLException handler.
            DataSourceManager.DataSourceIdentifier dataSourceIdentifier = DataSourceManager.DataSourceIdentifier.valueOf(dbInstance);
            // Inside a @Configuration class these bean-method calls return the container's
            // singletons instead of building a second manager or properties object.
            return dataSourceManager().getDataSourceFor(dataSourceIdentifier, dataSourceProperties());
        } catch (SQLException e) {
            // A checked SQLException is wrapped here so that bean creation fails with the original
            // cause attached.
            throw new RuntimeException("Impossible to create datasource", e);
        }
    }
}
