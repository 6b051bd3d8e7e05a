/*
 * Holds one connection definition as plain mutable fields. A factory fills them from db-logins.xml
 * attributes, or from property values named by the Attribute keys. Db reads them back to build a
 * DataSource, and tunnelDef carries the SSH part when one is described. The booleans are
 * primitives, so any that a factory never sets read as false.
 */
package net.dortefen.dbgoodies.datasourcefactory;

/**
 * One database connection definition, read from db-logins.xml or from properties.
 */
public class ConnDef {
    /**
     * Key that Db.createDataSource looks up. The tests show that an unknown name raises
     * DbGoodiesException and that two db elements with one name make the logins file fail.
     */
    private String name;
    /**
     * The tests use postgresql, mysql (which reaches a MariaDB server) and sqlserver.
     */
    private String vendor;
    private String server;
    private String database;
    private String user;
    private String password;
    /**
     * Null when not given; DataSourceBuilder then uses the vendor's default.
     */
    private Integer port;
    /**
     * When true, the tests' PostgreSQL session runs over SSL; when false, it does not.
     */
    private boolean enableSSL;
    /**
     * With PostgreSQL, true shows up as transaction_read_only being on for the session.
     */
    private boolean readOnly;
    private boolean verbose;
    private boolean autoCommit;
    private TunnelDef tunnelDef;

    /**
     * Keys of the definition's settings, as db-logins.xml attributes and property name endings.
     */
    public enum Attribute {
        name("name"),
        vendor("vendor"),
        server("server"),
        database("database"),
        user("user"),
        password("password"),
        port("port"),
        enableSSL("enableSSL"),
        readOnly("readOnly"),
        verbose("verbose"),
        autoCommit("autoCommit"),
        bastion("bastion"),
        identityFile("identityFile"),
        passphrase("passphrase"),
        remoteHost("remoteHost"),
        remotePort("remotePort");

        /**
         * Equals the constant's own name for each of the sixteen constants, so key() and name()
         * give the same text.
         */
        String key;

        Attribute(String key){
            this.key = key;
        }
        public String key(){
            return key;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public boolean isEnableSSL() {
        return enableSSL;
    }

    public void setEnableSSL(boolean enableSSL) {
        this.enableSSL = enableSSL;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public TunnelDef getTunnelDef() {
        return tunnelDef;
    }

    public void setTunnelDef(TunnelDef tunnelDef) {
        this.tunnelDef = tunnelDef;
    }
}
