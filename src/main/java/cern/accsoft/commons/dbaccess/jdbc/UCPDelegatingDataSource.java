package cern.accsoft.commons.dbaccess.jdbc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.ucp.jdbc.PoolDataSourceImpl;

/**
 * Oracle UCP's pool, with the setter names that DataSourceManager uses for the three settings UCP names otherwise.
 */
public class UCPDelegatingDataSource extends PoolDataSourceImpl {

    public void setUrl(String url) throws SQLException {
        setURL(url);
    }

    public void setPoolName(String poolName) throws SQLException {
        setConnectionPoolName(poolName);
    }

    /**
     * Sets the password to the content of the file at the given path, as it stands.
     */
    public void setPasswordResource(String pathToPasswordFile) throws SQLException {
        try {
            setPassword(Files.readString(Paths.get(pathToPasswordFile)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
