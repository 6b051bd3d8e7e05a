/*
 * Checks Db end to end against the servers that the CI run starts. It covers how connection names
 * are listed from the logins file or from properties, and how each vendor's DataSource carries the
 * definition. Each test first calls newHome, which points user.home at a fresh db-logins.xml and
 * clears Db's factories and app name, so no state leaks in from an earlier test.
 */
package net.dortefen.dbgoodies;

import static net.dortefen.dbgoodies.TestServers.MARIADB;
import static net.dortefen.dbgoodies.TestServers.PG;
import static net.dortefen.dbgoodies.TestServers.newHome;
import static net.dortefen.dbgoodies.TestServers.queryOne;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Test;

import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import net.dortefen.dbgoodies.datasourcefactory.DbLoginsFile;
import net.dortefen.dbgoodies.datasourcefactory.PropertiesDataSourceFactory;

public class DbTest {

    @Test
    public void listsNamesOfTheLoginsFileInFileOrder() throws Exception {
        // Only top-level db elements count: the db nested in note is skipped, and a tunnel child
        // does not stop a name from being listed.
        File home = newHome("<db name=\"b\"/><note><db name=\"n\"/></note><db name=\"a\">"
                + "<tunnel bastion=\"localhost\" remotePort=\"5432\"/></db><db name=\"c\"/>");
        assertEquals(Arrays.asList("b", "a", "c"), Db.getConnDefs());

        File other = new File(home, "other.xml");
        TestServers.write(other, "<databases><db name=\"x\"/></databases>");
        System.setProperty(DbLoginsFile.PROP_DB_LOGINS, other.getPath());
        // Clearing the factories makes the next call read the file that PROP_DB_LOGINS now names,
        // instead of reusing the factories built from the home folder.
        Db.getDataSourceFactories().clear();
        assertEquals(Arrays.asList("x"), Db.getConnDefs());
    }

    @Test
    public void postgresCarriesAppNameReadOnlyAndDefaultPort() throws Exception {
        newHome("<db name=\"pg\" readOnly=\"true\" " + PG + "/>");
        Db.setAppName("dbgoodies-test");
        DataSource ds = Db.createDataSource("pg");
        // No port attribute is given, so a server port of 5432 proves the PostgreSQL default; on
        // comes from readOnly, and the first part comes from the app name.
        assertEquals("dbgoodies-test|on|5432", queryOne(ds, "select current_setting('application_name')"
                + " || '|' || current_setting('transaction_read_only') || '|' || inet_server_port()"));
    }

    @Test
    public void mysqlVendorConnectsToMariaDbOnItsPort() throws Exception {
        newHome("<db name=\"maria\" " + MARIADB + "/>");
        assertTrue(queryOne(Db.createDataSource("maria"), "select version()").contains("MariaDB"));
    }

    @Test
    public void sqlServerDataSourceCarriesTheDefinition() throws Exception {
        newHome("<db name=\"mssql\" vendor=\"sqlserver\" server=\"sql.example\" port=\"1533\""
                + " database=\"sales\" user=\"sa\" password=\"secret\"/>");
        // Only the DataSource's settings are read, so no connection to sql.example is opened.
        SQLServerDataSource ds = (SQLServerDataSource) Db.createDataSource("mssql");
        assertEquals("sql.example|sales|sa|1533",
                ds.getServerName() + "|" + ds.getDatabaseName() + "|" + ds.getUser() + "|" + ds.getPortNumber());
    }

    @Test
    public void enableSslEncryptsTheConnection() throws Exception {
        newHome("<db name=\"ssl\" enableSSL=\"true\" " + PG + "/><db name=\"plain\" " + PG + "/>");
        // pg_stat_ssl holds one row per backend, so filtering on pg_backend_pid() gives this
        // connection's own state, t or f.
        String sql = "select ssl from pg_stat_ssl where pid = pg_backend_pid()";
        assertEquals("t", queryOne(Db.createDataSource("ssl"), sql));
        assertEquals("f", queryOne(Db.createDataSource("plain"), sql));
    }

    @Test
    public void propertiesListNamesAndConnect() throws Exception {
        newHome("");
        Properties props = new Properties();
        props.setProperty("myapp.conndefs", "pg|other");
        props.setProperty(PropertiesDataSourceFactory.PROP_NAME, "plain");
        TestServers.pgProperties(props, "pg");
        props.setProperty("pg.db.readOnly", "true");
        Db.addDataSourceFactory(new PropertiesDataSourceFactory(props));

        // With no app name set, the properties factory lists just the name stored under PROP_NAME.
        assertEquals(Arrays.asList("plain"), Db.getConnDefs());
        Db.setAppName("myapp");
        // Once the app name is myapp, the names come from myapp.conndefs, split at the bar and
        // kept in order.
        assertEquals(Arrays.asList("pg", "other"), Db.getConnDefs());
        assertEquals("myapp|on", queryOne(Db.createDataSource("pg"),
                "select current_setting('application_name') || '|' || current_setting('transaction_read_only')"));
    }

    @Test
    public void missingConnDefsPropertyIsAnError() throws Exception {
        newHome("");
        Db.addDataSourceFactory(new PropertiesDataSourceFactory(new Properties()));
        Db.setAppName("myapp");
        try {
            Db.getConnDefs();
            fail();
        }
        catch (DbGoodiesException ex) {
            // The message names the exact key derived from the app name: myapp followed by
            // .conndefs.
            assertEquals("[myapp.conndefs] must be a defined property", ex.getCause().getMessage());
        }
    }

    @Test
    public void unknownNameIsAnErrorAndEmptyNameHasNoDataSource() throws Exception {
        newHome("<db name=\"pg\" " + PG + "/>");
        try {
            Db.createDataSource("nope");
            fail();
        }
        catch (DbGoodiesException ex) {
            assertEquals("ConnDef not found [nope]", ex.getMessage());
        }
        // An empty name gives null rather than the not-found error.
        assertNull(Db.createDataSource(""));
    }

    @Test
    public void missingOrDuplicatingLoginsFileIsAnError() throws Exception {
        File home = newHome("<db name=\"pg\" " + PG + "/><db name=\"pg\" " + PG + "/>");
        try {
            Db.getConnDefs();
            fail();
        }
        catch (DbGoodiesException ex) {
            assertTrue(ex.getCause().getMessage().contains("Cannot have multiple entries with same name [pg]"));
        }
        // The failed parse left the factory list empty.
        new File(home, DbLoginsFile.DB_LOGINS_FILENAME).delete();
        try {
            // With the file gone and no PROP_DB_LOGINS set, locating db-logins.xml itself fails.
            Db.getConnDefs();
            fail();
        }
        catch (DbGoodiesException ex) {
            assertTrue(ex.getCause().getMessage().startsWith("Unable to locate db-logins.xml file"));
        }
    }
}
