/*
 * Reads JDBC connection definitions from a Properties object. One key holds a pipe-separated list
 * of definition names. Each definition's attributes sit under keys of the form "<name>.db.<key>",
 * and its SSH tunnel settings sit under "<name>.db.tunnel.<key>". createDataSource gathers these
 * into a ConnDef and passes it, with the application name, to DataSourceBuilder. Optional
 * attributes that are absent are not set on the ConnDef, so they keep whatever defaults it has.
 */
package net.dortefen.dbgoodies.datasourcefactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * JDBC data source creator based on configuration properties.
 *
 */
public class PropertiesDataSourceFactory implements DataSourceFactory {

    /**
     * Key that holds the definition list when getConnDefs is given a null application name.
     */
    public static final String PROP_NAME = "dbgoodies.conndefs";

    private Properties properties;

    public PropertiesDataSourceFactory(Properties properties) {
        this.properties = properties;
    }

    @Override
    public List<String> getConnDefs(String appName) throws Exception {
        ArrayList<String> list = new ArrayList<>();

        // For example, appName "crm" reads "crm.conndefs", while a null appName reads
        // "dbgoodies.conndefs".
        String propName = appName == null ? PROP_NAME : appName + ".conndefs";
        String serversString = getPropertyValue(propName);
        if (serversString == null) {
            throw new Exception(String.format("[%s] must be a defined property", propName));
        }

        // The regex escapes the pipe so it splits on the literal character: "a|b" gives [a, b]. An
        // empty value gives one empty name, and trailing empty entries are dropped, so "a|" gives
        // just [a].
        String[] servers = serversString.split("\\|");
        for (String server : servers) {
            list.add(server);
        }

        return list;
    }

    @Override
    public DataSource createDataSource(String appName, String connDef) throws Exception {
        DataSourceBuilder creator = new DataSourceBuilder(appName, buildConnDef(connDef));
        return creator.buildDataSource();
    }

    /**
     * No lookup here fails on a missing attribute except the tunnel remote port. Malformed numbers
     * throw NumberFormatException out of createDataSource.
     */
    private ConnDef buildConnDef(String connDefName) {
        ConnDef def = new ConnDef();

        def.setName(connDefName);
        def.setVendor(getProperty(connDefName, ConnDef.Attribute.vendor));
        def.setServer(getProperty(connDefName, ConnDef.Attribute.server));
        def.setDatabase(getProperty(connDefName, ConnDef.Attribute.database));
        def.setUser(getProperty(connDefName, ConnDef.Attribute.user));
        def.setPassword(getProperty(connDefName, ConnDef.Attribute.password));

        String value = getProperty(connDefName, ConnDef.Attribute.port);
        if (value != null) {
            int port = Integer.parseInt(value);
            def.setPort(port);
        }

        // Boolean.parseBoolean is true only for "true" in any case, so a value such as "yes"
        // explicitly sets false rather than leaving the default.
        value = getProperty(connDefName, ConnDef.Attribute.readOnly);
        if (value != null) {
            def.setReadOnly(Boolean.parseBoolean(value));
        }

        value = getProperty(connDefName, ConnDef.Attribute.verbose);
        if (value != null) {
            def.setVerbose(Boolean.parseBoolean(value));
        }

        value = getProperty(connDefName, ConnDef.Attribute.autoCommit);
        if (value != null) {
            def.setAutoCommit(Boolean.parseBoolean(value));
        }

        value = getProperty(connDefName, ConnDef.Attribute.enableSSL);
        if (value != null) {
            def.setEnableSSL(Boolean.parseBoolean(value));
        }

        String suffix = "tunnel";
        // A tunnel is configured only when "<name>.db.tunnel.<bastion key>" is present; the other
        // tunnel keys are never read otherwise.
        value = getProperty(connDefName, suffix, ConnDef.Attribute.bastion);
        if (value != null) {
            TunnelDef tunnelDef = new TunnelDef();
            tunnelDef.setBastion(value);
            tunnelDef.setUser(getProperty(connDefName, suffix, ConnDef.Attribute.user));
            // Becomes null when the key is absent or the file is found neither as given nor under
            // the user's home directory.
            tunnelDef.setIdentityFile(findIdentityFile(getProperty(connDefName, suffix, ConnDef.Attribute.identityFile)));
            tunnelDef.setPassphrase(getProperty(connDefName, suffix, ConnDef.Attribute.passphrase));
            tunnelDef.setRemoteHost(getProperty(connDefName, suffix, ConnDef.Attribute.remoteHost));
            // Once a bastion is set, the remote port is required: a missing key passes null to
            // Integer.parseInt, which throws NumberFormatException.
            tunnelDef.setRemotePort(Integer.parseInt(
                    getProperty(connDefName, suffix, ConnDef.Attribute.remotePort)));
            def.setTunnelDef(tunnelDef);
        }

        return def;
    }

    private String getProperty(String prefix, ConnDef.Attribute propName) {
        return getProperty(prefix, null, propName);
    }

    /**
     * For example, connDef "prod", suffix "tunnel" and an attribute whose key() is "user" look up
     * "prod.db.tunnel.user". A null suffix drops the middle segment and gives "prod.db.user".
     */
    private String getProperty(String connDef, String suffix, ConnDef.Attribute propName) {
        return getPropertyValue(buildPropertyName(connDef,
                (suffix == null ? "" : suffix + ".") + propName.key()));
    }

    private String buildPropertyName(String connDef, String suffix) {
        return connDef + ".db." + suffix;
    }

    private String getPropertyValue(String name) {
        return properties.getProperty(name);
    }

    /**
     * Tries the name as given, then relative to user.home, and returns null if no name is given
     * or neither exists.
     */
    private static File findIdentityFile(String name) {
        if (name == null) {
            return null;
        }
        File file = new File(name);
        if (file.exists()) {
            return file;
        }

        // A relative name such as ".ssh/id_rsa" that is missing from the working directory is
        // retried as "<user.home>/.ssh/id_rsa".
        file = new File(System.getProperty("user.home"), name);
        if (file.exists()) {
            return file;
        }

        return null;
    }
}
