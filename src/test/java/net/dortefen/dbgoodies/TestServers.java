package net.dortefen.dbgoodies;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import net.dortefen.dbgoodies.datasourcefactory.DbLoginsFile;

/**
 * The servers that .ci/run starts on this machine, and a fresh user home for each test.
 */
public class TestServers {
    /** Where .ci/run leaves the bastion's key pair and known_hosts. */
    public static final String CI_DIR = "/tmp/dbgoodies-ci";
    public static final String PG = "vendor=\"postgresql\" server=\"localhost\" database=\"dbgoodies\""
            + " user=\"dbgoodies\" password=\"dbgoodies\"";
    public static final String MARIADB = "vendor=\"mysql\" server=\"localhost\" port=\"3307\""
            + " database=\"dbgoodies\" user=\"dbgoodies\" password=\"dbgoodies\"";

    /**
     * Points user.home at a new folder holding db-logins.xml with the given db elements, and
     * clears Db's factories and app name.
     */
    public static File newHome(String dbElements) throws IOException {
        File home = Files.createTempDirectory("dbgoodies").toFile();
        System.setProperty("user.home", home.getPath());
        System.clearProperty(DbLoginsFile.PROP_DB_LOGINS);
        write(new File(home, DbLoginsFile.DB_LOGINS_FILENAME), "<databases>" + dbElements + "</databases>");
        Db.getDataSourceFactories().clear();
        Db.setAppName(null);
        return home;
    }

    /**
     * Adds a PostgreSQL definition named name, in PropertiesDataSourceFactory's keys.
     */
    public static Properties pgProperties(Properties props, String name) {
        props.setProperty(name + ".db.vendor", "postgresql");
        props.setProperty(name + ".db.server", "localhost");
        props.setProperty(name + ".db.database", "dbgoodies");
        props.setProperty(name + ".db.user", "dbgoodies");
        props.setProperty(name + ".db.password", "dbgoodies");
        return props;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            out.write(text);
        }
    }

    /**
     * @return the first column of the query's first row, as text
     */
    public static String queryOne(DataSource ds, String sql) throws Exception {
        try (Connection connection = ds.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
