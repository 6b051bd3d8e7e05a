/*
 * Connects the database login to a Jig shell. init registers DataSourceFieldFactory for DataSource
 * fields. login sets Db's application name from the shell and adds either a developer or a
 * properties-based data source factory. It then shows a DatabaseLoginDialog filled with the
 * connection definitions and creates a DataSource for the chosen one. The chosen name is kept for
 * the window title.
 */
package net.dortefen.dbgoodies.jig;

import java.util.Properties;

import javax.sql.DataSource;

import net.dortefen.dbgoodies.Db;
import net.dortefen.dbgoodies.datasourcefactory.DeveloperDataSourceFactory;
import net.dortefen.dbgoodies.datasourcefactory.PropertiesDataSourceFactory;
import net.dortefen.jig.JigShell;
import net.dortefen.jig.extension.JigExtension;
import net.dortefen.jig.ui.JigFieldsPanel;

public class JdbcLoginExt implements JigExtension {

    public static final String PROP_DEV_LOGIN_MODE = "devLogin";

    private String serverName;

    @Override
    public int init() throws Exception {
        JigFieldsPanel.registerFieldFactory(DataSource.class, new DataSourceFieldFactory());
        return 0;
    }

    @Override
    public String getTitleInfo() {
        // Null until a login succeeds; afterward the text is, for example, "Database: prod".
        return serverName == null ? null : "Database: " + serverName;
    }

    @Override
    public DataSource login() throws Exception {
        Db.setAppName(JigShell.getInstance().getName());
        Properties properties = JigShell.getInstance().getProperties();

        // A missing properties object or a missing devLogin key selects developer mode.
        // Boolean.valueOf is true only for "true" in any case, so "no" or "1" selects the
        // properties factory.
        boolean devLogin = properties == null ? true : Boolean.valueOf(properties.getProperty(PROP_DEV_LOGIN_MODE, "true"));

        if (devLogin) {
            Db.addDataSourceFactory(new DeveloperDataSourceFactory());
        } else {
            Db.addDataSourceFactory(new PropertiesDataSourceFactory(properties));
        }

        DatabaseLoginDialog dialog = new DatabaseLoginDialog(JigShell.getInstance().getFrame(),
                "JigShell", "Database", "JDBC Login");
        for (String server : Db.getConnDefs()) {
            dialog.addSelection(server);
        }
        dialog.setVisible(true);

        if (!dialog.isValid()) {
            // A cancelled or closed dialog returns null and leaves serverName unchanged.
            return null;
        }

        return login(dialog.getSelection());
    }

    /**
     * Can be called directly with a known definition name, skipping the dialog. serverName is set
     * only after createDataSource returns, so if creation throws, the previous title is kept.
     */
    public DataSource login(String server) {
        DataSource ds = Db.createDataSource(server);
        this.serverName = server;
        return ds;
    }

}
