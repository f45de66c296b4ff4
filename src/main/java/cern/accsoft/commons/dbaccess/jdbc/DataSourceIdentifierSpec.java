package cern.accsoft.commons.dbaccess.jdbc;

/**
 * A database that DataSourceManager can build a pool for: its tnsnames.ora alias is name() in lower case.
 */
public interface DataSourceIdentifierSpec {

    String name();

    /**
     * @return the ONS node list, e.g. "nodes=host1:6200,host2:6200", or blank for no fast connection failover
     */
    String getOnsService();

    boolean supportReplay();
}
