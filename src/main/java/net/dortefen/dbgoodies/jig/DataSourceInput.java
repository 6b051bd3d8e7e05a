/*
 * Provides a panel with a read-only text field showing a connection definition name and a button
 * that opens DBConnectionDialog to pick one. Picking a name replaces the text and discards the
 * cached DataSource. getDataSource then creates a new one from the text through
 * Db.createDataSource and caches it. setDataSource sets the cache directly but leaves the
 * displayed name unchanged.
 */
package net.dortefen.dbgoodies.jig;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sql.DataSource;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.dortefen.dbgoodies.Db;
import net.dortefen.jig.IconFactory;
import net.dortefen.jig.JigShell;

public class DataSourceInput extends JPanel {

    /**
     * Loaded once and shared by every instance's select button.
     */
    private static ImageIcon icon = IconFactory.getIcon("database_connect.png");

    private JTextField nameField;
    private JButton selectButton;
    /**
     * Cached data source. A null value means the next getDataSource call builds one from the name
     * field's current text.
     */
    private DataSource ds;

    public DataSourceInput() {
        setLayout(new BorderLayout());

        nameField = new JTextField();
        nameField.setEditable(false);
        add(nameField, BorderLayout.CENTER);

        selectButton = new JButton("Select...", icon);
        selectButton.addActionListener(new SelectConnectionActionListener());
        add(selectButton, BorderLayout.EAST);
    }

    public JTextField getNameField() {
        return nameField;
    }

    public JButton getSelectButton() {
        return selectButton;
    }

    public DataSource getValue() {
        return getDataSource();
    }

    public DataSource getDataSource() {
        if (ds == null) {
            ds = Db.createDataSource(nameField.getText());
        }
        return ds;
    }

    public void setDataSource(DataSource ds) {
        this.ds = ds;
    }


    public class SelectConnectionActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            try {
                DBConnectionDialog dbDialog =
                        new DBConnectionDialog(JigShell.getInstance().getFrame());
                dbDialog.open();
                String connDef = dbDialog.getConnDef();
                if (connDef == null) {
                    return;
                }
                // Clearing the cache makes the next getDataSource call create a data source for
                // the newly chosen name instead of returning the old one.
                ds = null;
                nameField.setText(connDef);
            } catch (Throwable ex) {
                // Failures, including an exception from the dialog constructor, are only printed,
                // and the field keeps its previous name and data source.
                ex.printStackTrace();
            }
        }
    }
}
