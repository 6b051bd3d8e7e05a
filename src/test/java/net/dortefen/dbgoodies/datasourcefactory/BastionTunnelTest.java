/*
 * Checks that a definition with a tunnel part connects through BastionTunnel, both from the logins
 * file and from properties, and that tunnels are cached by local port. BastionTunnel.Cache is
 * static and newHome does not clear it. Each test therefore uses its own local ports, from 15432
 * to 15436, so that tunnels from earlier tests stay out of its way.
 */
package net.dortefen.dbgoodies.datasourcefactory;

import static net.dortefen.dbgoodies.TestServers.CI_DIR;
import static net.dortefen.dbgoodies.TestServers.newHome;
import static net.dortefen.dbgoodies.TestServers.queryOne;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import net.dortefen.dbgoodies.Db;
import net.dortefen.dbgoodies.DbGoodiesException;
import net.dortefen.dbgoodies.TestServers;

/**
 * Tunnels through the sshd that .ci/run starts on 127.0.0.1:22 to the PostgreSQL behind it.
 */
public class BastionTunnelTest {
    private static final String QUERY = "select current_database()";

    /**
     * Builds a db element whose port is the local end of the tunnel. Its tunnel child forwards
     * that port through bastion to PostgreSQL on 5432, logging in as tunnel with the CI key pair.
     */
    private static String db(String name, int port, String bastion) {
        return "<db name=\"" + name + "\" vendor=\"postgresql\" server=\"localhost\" port=\"" + port + "\""
                + " database=\"dbgoodies\" user=\"dbgoodies\" password=\"dbgoodies\">"
                + "<tunnel bastion=\"" + bastion + "\" user=\"tunnel\" identityFile=\"" + CI_DIR + "/id_rsa\""
                + " passphrase=\"dbgoodies\" remoteHost=\"localhost\" remotePort=\"5432\"/></db>";
    }

    /** A new user home for the given db elements that knows the bastion's host key. */
    private static void newHomeKnowingBastion(String dbElements) throws Exception {
        File home = newHome(dbElements);
        new File(home, ".ssh").mkdirs();
        // Copying the CI known_hosts into the new home lets the bastion's host key be checked;
        // without it the connection is refused, as unknownBastionHostKeyIsRefused shows.
        Files.copy(new File(CI_DIR, ".ssh/known_hosts").toPath(), new File(home, ".ssh/known_hosts").toPath());
    }

    @Test
    public void loginsFileTunnelConnects() throws Exception {
        newHomeKnowingBastion(db("tunnelled", 15432, "localhost"));
        assertEquals("dbgoodies", queryOne(Db.createDataSource("tunnelled"), QUERY));
        // Creating the DataSource opened the tunnel and cached it under its local port.
        assertNotNull(BastionTunnel.Cache.get(15432));
    }

    @Test
    public void propertiesTunnelConnects() throws Exception {
        newHomeKnowingBastion("");
        Properties props = new Properties();
        for (String name : new String[] {"pg", "nokey"}) {
            TestServers.pgProperties(props, name);
            // Distinct local ports keep the two definitions from meeting the same-port bastion
            // check.
            props.setProperty(name + ".db.port", name.equals("pg") ? "15433" : "15436");
            // Tunnel settings are named by the definition's name, then .db.tunnel., then the
            // Attribute key.
            props.setProperty(name + ".db.tunnel.bastion", "localhost");
            props.setProperty(name + ".db.tunnel.user", "tunnel");
            props.setProperty(name + ".db.tunnel.identityFile", CI_DIR + "/id_rsa");
            props.setProperty(name + ".db.tunnel.passphrase", "dbgoodies");
            props.setProperty(name + ".db.tunnel.remoteHost", "localhost");
            props.setProperty(name + ".db.tunnel.remotePort", "5432");
        }
        props.remove("nokey.db.tunnel.identityFile");
        Db.addDataSourceFactory(new PropertiesDataSourceFactory(props));
        assertEquals("dbgoodies", queryOne(Db.createDataSource("pg"), QUERY));
        assertNotNull(BastionTunnel.Cache.get(15433));
        // Without an identity file the bastion is asked with no key, and refuses the login.
        try {
            Db.createDataSource("nokey");
            fail();
        }
        catch (DbGoodiesException ex) {
            assertTrue(ex.getCause().getMessage().startsWith("Auth cancel"));
        }
    }

    @Test
    public void samePortReusesTheTunnelOnlyForTheSameBastion() throws Exception {
        newHomeKnowingBastion(db("first", 15434, "localhost") + db("second", 15434, "localhost")
                + db("elsewhere", 15434, "other-bastion"));
        queryOne(Db.createDataSource("first"), QUERY);
        BastionTunnel tunnel = BastionTunnel.Cache.get(15434);
        assertEquals("dbgoodies", queryOne(Db.createDataSource("second"), QUERY));
        // The second definition, on the same port and bastion, gets the cached tunnel rather than
        // a new one.
        assertSame(tunnel, BastionTunnel.Cache.get(15434));
        try {
            Db.createDataSource("elsewhere");
            fail();
        }
        catch (DbGoodiesException ex) {
            // The third definition names another bastion on the port already taken, so the cached
            // tunnel is not reused and the request fails.
            assertTrue(ex.getCause().getMessage().startsWith("Attempting to use different bastion on same port"));
        }
    }

    @Test
    public void unknownBastionHostKeyIsRefused() throws Exception {
        newHome(db("unknown", 15435, "localhost"));
        try {
            Db.createDataSource("unknown");
            fail();
        }
        catch (DbGoodiesException ex) {
            assertTrue(ex.getCause().getMessage().contains("reject HostKey"));
        }
        // A refused host key leaves no tunnel cached for the port.
        assertFalse(BastionTunnel.Cache.exists(15435));
    }
}
