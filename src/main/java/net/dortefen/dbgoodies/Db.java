package net.dortefen.dbgoodies;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import net.dortefen.dbgoodies.datasourcefactory.DataSourceFactory;
import net.dortefen.dbgoodies.datasourcefactory.DeveloperDataSourceFactory;

/**
 * Main class for DbGoodies library.
 * <p>Loads connection definitions and creates DataSources
 * based on a code which resolves to the actual connection definition.</p>
 */
public class Db {
    /**
     * Read at each lookup, so setAppName must run before createDataSource or getConnDefs for the
     * name to reach the connection.
     */
    private static String appName;
    /**
     * Shared by all callers and searched in insertion order; the first factory returning a
     * non-null DataSource wins.
     */
    private static ArrayList<DataSourceFactory> factories = new ArrayList<DataSourceFactory>();

    /**
     * Sets the application name for the database connection.
     * <p>This is for informational purposes in the connection and can be viewed in the database utilities.</p>
     * @param appName application name
     */
    public static void setAppName(String appName) {
        Db.appName = appName;
    }

    /**
     * Adds a DataSource factory.
     * <p>Use this to add additional custom factories.</p>
     * @param newFactory custom factory
     */
    public static synchronized void addDataSourceFactory(DataSourceFactory newFactory) {
        // A factory added before the first lookup means the default DeveloperDataSourceFactory is
        // never added.
        factories.add(newFactory);
    }

    /**
     * Getter for list of DataSource factories
     * <p>If no factories have been added, a DeveloperDataSourceFactory is added and returned.</p>
     * @return list of factories
     */
    public static synchronized List<DataSourceFactory> getDataSourceFactories() {
        // The default is added only if the list is still empty at first lookup; the live list is
        // returned, so changes made through it affect later lookups.
        if (factories.isEmpty()) {
            factories.add(new DeveloperDataSourceFactory());
        }
        return factories;
    }

    /**
     * Getter for list of available connection definitions
     * <p>The method returns the connDef names of all factories, which can be used as the argument to createDataSource.</p>
     * @return list of connDef strings
     */
    public static List<String> getConnDefs() {
        try {
            ArrayList<String> connDefs = new ArrayList<String>();
            // Names are concatenated in factory order; duplicates across factories are kept.
            for (DataSourceFactory factory : getDataSourceFactories()) {
                connDefs.addAll(factory.getConnDefs(appName));
            }
            return connDefs;
        }
        catch (DbGoodiesException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new DbGoodiesException(ex);
        }
    }

    /**
     * Method to create a DataSource for the provided DataSource code.
     * <p>This is the main functionality for DbGoodies and enables an application to create a connection to a database
     *    based on a configuration.</p>
     * <p>The method will search the list of DataSourceFactory classes until one of them can generate the DataSource
     * class.</p>
     * @param connDef Connection definition
     * @return DataSource instance
     */
    public static DataSource createDataSource(final String connDef) {
        try {
            // A factory that throws ends the search; later factories are not tried.
            for (DataSourceFactory factory : getDataSourceFactories()) {
                DataSource ds = factory.createDataSource(appName, connDef);
                if (ds != null) {
                    return ds;
                }
            }
            // No factory recognised the connDef.
            return null;
        }
        catch (DbGoodiesException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new DbGoodiesException(ex);
        }
    }
}
