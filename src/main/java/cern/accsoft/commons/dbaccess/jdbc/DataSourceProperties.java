/*
 * Read-only view of one pool's settings: the user, a password or a path to a password file, JDBC
 * connection properties, and UCP pool sizes and timeouts.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import java.util.Properties;

/**
 * The settings of one pool built by DataSourceManager.
 */
public interface DataSourceProperties {

    String getUsername();

    String getPassword();

    /**
     * Alternative to getPassword(); DataSourceConfigTest expects the file's content to become the
     * pool password.
     */
    String getPathToPasswordFile();

    Properties getConnectionProperties();

    int getAbandonedConnectionTimeout();

    int getConnectionWaitTimeout();

    int getInactiveConnectionTimeout();

    int getInitialPoolSize();

    int getMaxConnectionReuseCount();

    int getMaxConnectionReuseTime();

    int getMaxPoolSize();

    int getMaxStatements();

    int getMinPoolSize();

    int getTimeToLiveConnectionTimeout();

    int getTimeoutCheckInterval();
}
