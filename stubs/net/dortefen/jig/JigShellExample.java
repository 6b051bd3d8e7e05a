/*
 * EXAMPLE that plays the Jig shell's part for the dbgoodies plug-in, on the stand-ins beside it:
 * it starts JdbcLoginExt as the shell does and shows a form with a DataSource field.
 * Usage: JigShellExample [shell.properties]
 */
package net.dortefen.jig;

import java.awt.BorderLayout;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Properties;

import javax.sql.DataSource;
import javax.swing.JButton;
import javax.swing.JFrame;

import net.dortefen.dbgoodies.jig.JdbcLoginExt;
import net.dortefen.jig.ui.JigFieldsPanel;

/**
 * Starts the plug-in, logs in and prints what the chosen DataSource connects to.
 */
public class JigShellExample {

    /**
     * A form object with one DataSource field.
     */
    public static class Report {
        private DataSource dataSource;
    }

    public static void main(String[] args) throws Exception {
        JigShell shell = JigShell.getInstance();
        shell.setName("JigShellExample");
        if (args.length > 0) {
            Properties properties = new Properties();
            try (Reader in = new FileReader(args[0])) {
                properties.load(in);
            }
            shell.setProperties(properties);
        }

        JdbcLoginExt ext = new JdbcLoginExt();
        ext.init();
        DataSource ds = ext.login();
        if (ds == null) {
            System.out.println("Login cancelled");
            System.exit(0);
        }
        JFrame frame = shell.getFrame();
        frame.setTitle(shell.getName() + " - " + ext.getTitleInfo());
        System.out.println("Login: " + describe(ds));

        final Report report = new Report();
        final JigFieldsPanel panel = new JigFieldsPanel(report);
        JButton save = new JButton("Save");
        save.addActionListener(event -> {
            try {
                panel.save();
                System.out.println("Saved: " + describe(report.dataSource));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.getContentPane().add(save, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * @return URL and user of a connection made from the DataSource
     */
    private static String describe(DataSource ds) throws Exception {
        if (ds == null) {
            return "no DataSource";
        }
        try (Connection connection = ds.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            return metaData.getURL() + " as " + metaData.getUserName();
        }
    }
}
