/*
 * Mutable bean implementing DataSourceProperties: each setter stores its argument in a field and
 * the matching getter returns it, with no validation, defaulting or conversion. Unset ints read as
 * 0 and unset references as null, so a caller must set every value it relies on before handing the
 * object to DataSourceManager. DataSourceManagerTest's props() sets only username and password and
 * leaves every size and timeout at 0.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import java.util.Properties;

/**
 * Plain holder of the DataSourceProperties, filled through its setters.
 */
public class DefaultDataSourceProperties implements DataSourceProperties {

    /**
     * Also the prefix of the pool name, as in scott@ACCCON_ followed by digits in the tests;
     * DataSourceManagerTest expects a blank value to be refused with IllegalArgumentException.
     */
    private String username;
    /**
     * Held as plain text; when it is absent, the path below is used instead, and
     * DataSourceConfigTest expects the start to fail if neither is given.
     */
    private String password;
    /**
     * UCPDelegatingDataSource.setPasswordResource reads the whole file as it stands, so a trailing
     * newline in the file would become part of the password.
     */
    private String pathToPasswordFile;
    /**
     * Stored by reference, so changes made to this Properties object after setting it show through
     * the getter; DataSourceConfigTest expects keys such as oracle.jdbc.ReadTimeout and
     * defaultRowPrefetch to reach the pool.
     */
    private Properties connectionProperties;
    /**
     * Timeouts are plain ints passed on as given; this holder applies no unit conversion and no
     * lower bound.
     */
    private int abandonedConnectionTimeout;
    private int connectionWaitTimeout;
    private int inactiveConnectionTimeout;
    /**
     * Sizes are stored as given; keeping minPoolSize no larger than initialPoolSize and that no
     * larger than maxPoolSize is left to the caller, as with 2, 4 and 7 in DataSourceConfigTest.
     */
    private int initialPoolSize;
    private int maxConnectionReuseCount;
    private int maxConnectionReuseTime;
    private int maxPoolSize;
    private int maxStatements;
    private int minPoolSize;
    private int timeToLiveConnectionTimeout;
    private int timeoutCheckInterval;

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getPathToPasswordFile() {
        return pathToPasswordFile;
    }

    public void setPathToPasswordFile(String pathToPasswordFile) {
        this.pathToPasswordFile = pathToPasswordFile;
    }

    @Override
    public Properties getConnectionProperties() {
        return connectionProperties;
    }

    /**
     * Keeps the caller's instance itself rather than a copy.
     */
    public void setConnectionProperties(Properties connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    @Override
    public int getAbandonedConnectionTimeout() {
        return abandonedConnectionTimeout;
    }

    public void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) {
        this.abandonedConnectionTimeout = abandonedConnectionTimeout;
    }

    @Override
    public int getConnectionWaitTimeout() {
        return connectionWaitTimeout;
    }

    public void setConnectionWaitTimeout(int connectionWaitTimeout) {
        this.connectionWaitTimeout = connectionWaitTimeout;
    }

    @Override
    public int getInactiveConnectionTimeout() {
        return inactiveConnectionTimeout;
    }

    public void setInactiveConnectionTimeout(int inactiveConnectionTimeout) {
        this.inactiveConnectionTimeout = inactiveConnectionTimeout;
    }

    @Override
    public int getInitialPoolSize() {
        return initialPoolSize;
    }

    public void setInitialPoolSize(int initialPoolSize) {
        this.initialPoolSize = initialPoolSize;
    }

    @Override
    public int getMaxConnectionReuseCount() {
        return maxConnectionReuseCount;
    }

    public void setMaxConnectionReuseCount(int maxConnectionReuseCount) {
        this.maxConnectionReuseCount = maxConnectionReuseCount;
    }

    @Override
    public int getMaxConnectionReuseTime() {
        return maxConnectionReuseTime;
    }

    public void setMaxConnectionReuseTime(int maxConnectionReuseTime) {
        this.maxConnectionReuseTime = maxConnectionReuseTime;
    }

    @Override
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    @Override
    public int getMaxStatements() {
        return maxStatements;
    }

    public void setMaxStatements(int maxStatements) {
        this.maxStatements = maxStatements;
    }

    @Override
    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    @Override
    public int getTimeToLiveConnectionTimeout() {
        return timeToLiveConnectionTimeout;
    }

    public void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) {
        this.timeToLiveConnectionTimeout = timeToLiveConnectionTimeout;
    }

    @Override
    public int getTimeoutCheckInterval() {
        return timeoutCheckInterval;
    }

    public void setTimeoutCheckInterval(int timeoutCheckInterval) {
        this.timeoutCheckInterval = timeoutCheckInterval;
    }
}
