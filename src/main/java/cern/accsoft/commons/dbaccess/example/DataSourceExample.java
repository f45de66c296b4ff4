package cern.accsoft.commons.dbaccess.example;

import cern.accsoft.commons.dbaccess.jdbc.UCPDelegatingDataSource;
import cern.accsoft.commons.dbaccess.resources.DataSourceConfig;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A program's use of the library: a Spring context on DataSourceConfig, its properties given as -D options, and one
 * connection request to the DataSource bean.
 */
public class DataSourceExample {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(DataSourceConfig.class)) {
            UCPDelegatingDataSource dataSource = (UCPDelegatingDataSource) context.getBean(DataSource.class);
            System.out.println("URL " + dataSource.getURL() + ", pool " + dataSource.getConnectionPoolName());
            try (Connection connection = dataSource.getConnection()) {
                System.out.println("Connected to " + connection.getMetaData().getDatabaseProductVersion());
            } catch (SQLException e) {
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    System.out.println("No connection: " + cause.getMessage());
                }
            }
        }
    }
}
