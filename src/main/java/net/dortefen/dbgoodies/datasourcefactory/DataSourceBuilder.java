/*
 * Turns one ConnDef into a vendor-specific DataSource, first opening or reusing an SSH tunnel when
 * the definition has a TunnelDef. PostgreSQL is built directly with PGSimpleDataSource. The MySQL
 * and SQL Server classes are loaded by name and filled through setters called by reflection, so
 * those drivers only have to be present at run time. The tunnel's local port is the ConnDef port,
 * which is also the port the DataSource uses.
 */
package net.dortefen.dbgoodies.datasourcefactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import javax.sql.DataSource;

import net.dortefen.dbgoodies.SslSupport;

import org.postgresql.ds.PGSimpleDataSource;

public class DataSourceBuilder {
    private static final int POSTGRESQL_DEFAULT_PORT = 5432;
    private String appName;
    private ConnDef connDef;

    /**
     * Constant names must equal the vendor attribute exactly, since valueOf is case-sensitive:
     * "postgresql" works, "PostgreSQL" does not.
     */
    public enum Vendor {
        postgresql,
        mysql,
        sqlserver
    }

    /**
     * Each constant's name is the setter looked up by reflection.
     */
    public enum MethodName {
        setApplicationName,
        setServerName,
        setDatabaseName,
        setUser,
        setPassword,
        setPortNumber
    }

    public DataSourceBuilder(String appName, ConnDef connDef) {
        this.appName = appName;
        this.connDef = connDef;
    }

    public DataSource buildDataSource() throws Exception {
        TunnelDef tunnelDef = connDef.getTunnelDef();

        if (tunnelDef != null) {
            // A tunnelled definition needs a port: Cache.get takes an int, so a null port fails on
            // unboxing.
            BastionTunnel tunnel = BastionTunnel.Cache.get(connDef.getPort());
            if (tunnel == null){
                tunnel = new BastionTunnel();
                tunnel.setBastion(tunnelDef.getBastion());
                tunnel.setUser(tunnelDef.getUser());
                tunnel.setIdentityFile(tunnelDef.getIdentityFile());
                tunnel.setPassphrase(tunnelDef.getPassphrase());
                tunnel.setLocalPort(connDef.getPort());
                tunnel.setRemoteHost(tunnelDef.getRemoteHost());
                tunnel.setRemotePort(tunnelDef.getRemotePort());
                // Connecting before caching means a failed connect leaves no entry for the port.
                tunnel.connect();
                BastionTunnel.Cache.put(connDef.getPort(), tunnel);
            }
            else {
                // Only the bastion is compared, so another definition on the same port reuses the
                // open tunnel whatever its remote host.
                if (!Objects.equals(tunnel.getBastion(), tunnelDef.getBastion())) {
                    throw new Exception(String.format("Attempting to use different bastion on same port[%d]", connDef.getPort()));
                }
            }
        }
        // valueOf throws IllegalArgumentException for a name outside Vendor and
        // NullPointerException when the vendor attribute is absent.
        Vendor vendor = Vendor.valueOf(connDef.getVendor());
        if (vendor == null) {
            throw new Exception(String.format("Unable to determine the database vendor for connDef[%s]", connDef.getName()));
        }
        switch(vendor){
            case postgresql: return buildPostgresDataSource();
            case sqlserver: return buildSQLServerDataSource();
            case mysql: return buildMySQLDataSource();
            default: return null;
        }
    }

    protected DataSource buildPostgresDataSource() throws Exception {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        Integer port = connDef.getPort();
        // The 5432 default applies only to PostgreSQL; MySQL and SQL Server set a port only when
        // one is given.
        if (port == null){
            port = POSTGRESQL_DEFAULT_PORT;
        }
        // Left unset when no application name was supplied.
        if (appName != null) {
            ds.setApplicationName(appName);
        }
        ds.setServerName(connDef.getServer());
        ds.setDatabaseName(connDef.getDatabase());
        ds.setUser(connDef.getUser());
        ds.setPassword(getPassword());
        ds.setPortNumber(port);
        if (connDef.isReadOnly()){
            ds.setReadOnly(true);
        }
        if (connDef.isEnableSSL()) {
            SslSupport.init();
            ds.setSsl(true);
        }
        return ds;
    }

    protected DataSource buildMySQLDataSource() throws Exception {
        // A missing driver jar surfaces as ClassNotFoundException from loadClass.
        Class<?> cls = getClass().getClassLoader().loadClass("com.mysql.jdbc.jdbc2.optional.MysqlDataSource");
        DataSource ds = (DataSource) cls.newInstance();
        setProperty(ds, MethodName.setServerName, connDef.getServer());
        setProperty(ds, MethodName.setDatabaseName, connDef.getDatabase());
        setProperty(ds, MethodName.setUser, connDef.getUser());
        setProperty(ds, MethodName.setPassword, getPassword());
        if (connDef.getPort() != null) {
            // intValue picks the int overload of setProperty, which looks up setPortNumber(int).
            setProperty(ds, MethodName.setPortNumber, connDef.getPort().intValue());
        }
        return ds;
    }

    protected DataSource buildSQLServerDataSource() throws Exception {
        Class<?> cls = getClass().getClassLoader().loadClass("com.microsoft.sqlserver.jdbc.SQLServerDataSource");
        DataSource ds = (DataSource) cls.newInstance();
        setProperty(ds, MethodName.setServerName, connDef.getServer());
        setProperty(ds, MethodName.setDatabaseName, connDef.getDatabase());
        setProperty(ds, MethodName.setUser, connDef.getUser());
        setProperty(ds, MethodName.setPassword, getPassword());
        if (connDef.getPort() != null) {
            setProperty(ds, MethodName.setPortNumber, connDef.getPort().intValue());
        }
        return ds;
    }

    private void setProperty(Object ds, MethodName methodName, int value) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = ds.getClass().getMethod(methodName.name(), Integer.TYPE);
        // getMethod finds only public methods; setAccessible also lets the call through when the
        // driver class declaring the method is not public.
        method.setAccessible(true);
        method.invoke(ds, value);
    }

    private void setProperty(Object ds, MethodName methodName, Object value) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // The lookup uses the value's runtime class, so a String finds setUser(String); a null
        // server, database, user or password throws NullPointerException here.
        Method method = ds.getClass().getMethod(methodName.name(), value.getClass());
        method.setAccessible(true);
        method.invoke(ds, value);
    }

    private String getPassword() {
        return connDef.getPassword();
    }
}
