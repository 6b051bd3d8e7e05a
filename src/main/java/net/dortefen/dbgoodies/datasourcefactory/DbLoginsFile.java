/*
 * Reads the XML connection file into named ConnDef objects with StAX, tracking element nesting on
 * a stack of states. The constructor locates the file from the dbLoginsFile system property, or
 * else as db-logins.xml in the user's home, and parses it at once. Afterwards definitions are
 * found by name or listed in file order. Only the nesting databases, db, tunnel is recognised,
 * with tag names compared ignoring case; any other element pushes a null state, so it and
 * everything inside it are skipped until its end tag pops the stack.
 */
package net.dortefen.dbgoodies.datasourcefactory;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.SAXException;

/**
 * Class to parse dbLoginsFile
 */
public class DbLoginsFile {
    public static final String PROP_DB_LOGINS = "dbLoginsFile";
    public static final String DB_LOGINS_FILENAME = "db-logins.xml";
    /**
     * The top is the state of the innermost open element; BEGIN at the bottom stands for document
     * level.
     */
    private Stack<State> stateStack;
    /**
     * LinkedHashMap keeps definitions in file order; names are unique because a repeat aborts the
     * parse.
     */
    private Map<String, ConnDef> connDefs;
    /**
     * The db element being read, to which a nested tunnel is attached.
     */
    private ConnDef activeConnDef;

    public enum State {
        BEGIN("*BEGIN*"),
        databases("databases"),
        db("db"),
        tunnel("tunnel");

        String tag;

        State(String tag){
            this.tag = tag;
        }
        public String tag(){
            return tag;
        }
    }

    public DbLoginsFile() {
        File file = findDBLoginsFile();
        // A missing file fails construction with its absolute path in the message; parse errors
        // are rethrown as RuntimeException too.
        if (!file.exists()) {
            throw new RuntimeException(String.format("Unable to locate db-logins.xml file [%s]\n", file.getAbsolutePath()));
        }
        try (FileReader in = new FileReader(file)) {
            parse(in);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Parse the config file <p>The parse method uses the StAX framwork to parse the configuration file, making useful callbacks
     * as it goes.</p>
     * @param in Reader for config data
     * @throws Exception If parsing errors occur
     */
    public void parse(Reader in) throws Exception {
        // Each parse starts from fresh state, so a second call replaces earlier definitions.
        stateStack = new Stack<State>();
        stateStack.push(State.BEGIN);
        connDefs = new LinkedHashMap<String, ConnDef>();

        XMLInputFactory xif = XMLInputFactory.newInstance();
        xif.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
        // Entity references to outside resources are not loaded, so the parse reads only the given
        // input.
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = xif.createXMLStreamReader(in);
        // The root's end tag pops back to BEGIN, so the loop normally runs to the end of input.
        while(reader.hasNext() && !stateStack.isEmpty()){
            int event = reader.next();
            switch (event){
                case XMLStreamConstants.START_ELEMENT:
                    Map<String, String> atts = new HashMap<String, String>();
                    for (int i=0; i<reader.getAttributeCount(); i++){
                        // Attributes are keyed by local name, so lookups below use bare names such
                        // as port.
                        atts.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                    }
                    startElement(reader.getLocalName(), atts);
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    // Every start element pushes exactly one state, null included, so each end
                    // element pops one and the stack follows the nesting.
                    endElement();
            }
        }
        reader.close();
        in.close();
    }

    /**
     * Getter for a list of the database connections in the config file.
     * @return connection definitions in file order
     */
    public Collection<ConnDef> getDBConnections() {
        return connDefs.values();
    }

    public ConnDef getDBConnection(String name) {
        // Null when no definition has that name.
        return connDefs.get(name);
    }

    /**
     * Null means either an ignored element or an empty stack.
     */
    protected State getState(){
        if (stateStack.isEmpty()){
            return null;
        }
        return stateStack.peek();
    }

    protected State popState(){
        State state = null;
        stateStack.pop();
        if (!stateStack.isEmpty()){
            state = stateStack.peek();
        }
        return state;
    }
    protected void pushState(State state) {
        stateStack.push(state);
    }

    private static File findDBLoginsFile() {
        // The property wins when set, for example -DdbLoginsFile=/tmp/logins.xml, and is used even
        // if that file is missing.
        String value = System.getProperty(PROP_DB_LOGINS);
        if (value != null) {
            return new File(value);
        }
        return new File(System.getProperty("user.home"), DB_LOGINS_FILENAME);
    }

    /**
     * Tries the name as given, relative to the working directory, then under the user's home; null
     * if no name is given or neither exists.
     */
    private static File findIdentityFile(String name) {
        if (name == null) {
            return null;
        }
        File file = new File(name);
        if (file.exists()) {
            return file;
        }
        file = new File(System.getProperty("user.home"), name);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    private void startElement(String tag, Map<String, String> atts) {
        try{
            State newState = null;
            State state = getState();
            if (state == null) {
                // Inside an unrecognised element every tag is ignored too.
                pushState(null);
                return;
            }
            // A tag not matched in the current state leaves newState null; tunnel has no case, so
            // anything inside a tunnel is skipped.
            switch(state) {
                case BEGIN:
                    // A root other than databases makes the whole file yield no definitions,
                    // without an error.
                    if (matches(tag, State.databases)){
                        newState = State.databases;
                    }
                    break;

                case databases:
                    if (matches(tag, State.db)) {
                        newState = State.db;
                        activeConnDef = new ConnDef();
                        activeConnDef.setName(atts.get(ConnDef.Attribute.name.key()));
                        activeConnDef.setVendor(atts.get(ConnDef.Attribute.vendor.key()));
                        activeConnDef.setServer(atts.get(ConnDef.Attribute.server.key()));
                        activeConnDef.setDatabase(atts.get(ConnDef.Attribute.database.key()));
                        activeConnDef.setUser(atts.get(ConnDef.Attribute.user.key()));
                        activeConnDef.setPassword(atts.get(ConnDef.Attribute.password.key()));
                        String value = atts.get(ConnDef.Attribute.port.key());
                        if (value != null){
                            // A non-numeric port such as "abc" throws NumberFormatException, which
                            // aborts the whole file.
                            activeConnDef.setPort(Integer.parseInt(value));
                        }
                        value = atts.get(ConnDef.Attribute.enableSSL.key());
                        if (value != null){
                            // Boolean.valueOf gives true only for "true" in any case; "yes" or "1"
                            // gives false.
                            activeConnDef.setEnableSSL(Boolean.valueOf(value));
                        }
                        value = atts.get(ConnDef.Attribute.readOnly.key());
                        if (value != null){
                            activeConnDef.setReadOnly(Boolean.valueOf(value));
                        }
                        value = atts.get(ConnDef.Attribute.verbose.key());
                        if (value != null){
                            activeConnDef.setVerbose(Boolean.valueOf(value));
                        }
                        value = atts.get(ConnDef.Attribute.autoCommit.key());
                        if (value != null){
                            activeConnDef.setAutoCommit(Boolean.valueOf(value));
                        }
                        // Checked before the put, so a second db with the same name, or a second
                        // one without a name, aborts the parse instead of replacing the first.
                        if (connDefs.get(activeConnDef.getName()) != null){
                            throw new SAXException("Cannot have multiple entries with same name [" + activeConnDef.getName() + "]");
                        }
                        connDefs.put(activeConnDef.getName(), activeConnDef);
                    }
                    break;

                case db:
                    if (matches(tag, State.tunnel)){
                        newState = State.tunnel;
                        TunnelDef tunnelDef = new TunnelDef();
                        tunnelDef.setBastion(atts.get("bastion"));
                        tunnelDef.setUser(atts.get("user"));
                        // remotePort is required, as a missing one fails parseInt; without
                        // identityFile no key is offered to the bastion.
                        tunnelDef.setIdentityFile(findIdentityFile(atts.get("identityFile")));
                        tunnelDef.setPassphrase(atts.get("passphrase"));
                        tunnelDef.setRemoteHost(atts.get("remoteHost"));
                        tunnelDef.setRemotePort(Integer.parseInt(atts.get("remotePort")));
                        // A second tunnel inside the same db replaces the first.
                        activeConnDef.setTunnelDef(tunnelDef);
                    }
                    break;
            }
            // Reached for every tag, pushing null when nothing matched.
            pushState(newState);
        }
        catch (Exception ex)
        {
            // Wrapped unchecked so the failure leaves parse, and the constructor wraps it once
            // more.
            throw new RuntimeException(ex);
        }
    }

    private void endElement(){
        try{
            popState();
        }
        catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    private boolean matches(String tag, State state) {
        // Case-insensitive, so <DB> and <Databases> match as well.
        return tag.equalsIgnoreCase(state.tag());
    }
}
