package net.dortefen.dbgoodies.datasourcefactory;

import java.util.List;

import javax.sql.DataSource;

/**
 * DataSourceFactory class interface.
 * <p>The factory generates javax.sql.DataSource classes representing a physical database to connect to.</p>
 */
public interface DataSourceFactory {
    /**
     * Method returning a list of known database connection definition names, which can be used as the connDef argument to createDataSource.
     * @return list of connDef names known to the factory.
     * @throw Exception if a standard processing or parsing error occurs.
     */
    public List<String> getConnDefs(String appName) throws Exception;

    /**
     * Method to create a DataSource class.
     * <P>The method looks for a connDef matching and creates a DataSource instance.</p>
     * @param connDef database connection name.
     * @return DataSource instance for the connDef.
     * @throw Exception if a standard processing or parsing error occurs.
     */
    public DataSource createDataSource(String appName, String connDef) throws Exception;
}
