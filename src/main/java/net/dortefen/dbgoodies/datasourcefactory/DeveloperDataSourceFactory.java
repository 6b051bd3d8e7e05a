package net.dortefen.dbgoodies.datasourcefactory;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import net.dortefen.dbgoodies.DbGoodiesException;

/**
 * Factory serving the database connections defined in the db-logins.xml file.
 */
public class DeveloperDataSourceFactory implements DataSourceFactory {
    /**
     * Parsed once in the constructor; later edits to the file are not seen by this instance.
     */
    private DbLoginsFile loginsFile;

    /**
     * Create the factory and get ready to serve database connections.
     */
    public DeveloperDataSourceFactory() {
        loginsFile = new DbLoginsFile();
    }

    /**
     * Returns list of connection names to present to user.
     */
    public List<String> getConnDefs(String appName) {
        ArrayList<String> list = new ArrayList<String>();
        for (ConnDef conn : loginsFile.getDBConnections()) {
            list.add(conn.getName());
        }
        return list;
    }

    /**
     * Method to create a DataSource class.
     * <P>The method looks through the db-logins.xml file for a connDef matching and creates a DataSource instance.</p>
     * @param connDef database connection name.
     * @return DataSource instance for the connDef.
     * @throw Exception if a standard processing or parsing error occurs.
     */
    public DataSource createDataSource(String appName, String connDef) throws Exception {
        // Returning null lets Db move on to the next factory.
        if (connDef == null || connDef.isEmpty()) {
            return null;
        }
        ConnDef def = loginsFile.getDBConnection(connDef);
        // A name not in the file throws instead of returning null, so Db stops here and later
        // factories are never tried.
        if (def == null){
            throw new DbGoodiesException(String.format("ConnDef not found [%s]", connDef));
        }
        DataSourceBuilder creator = new DataSourceBuilder(appName, def);
        return creator.buildDataSource();
    }
}
