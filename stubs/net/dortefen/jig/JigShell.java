/*
 * STAND-IN for the Jig shell's JigShell. The shell is the maker's own program and no registry
 * serves it; this class holds only the members that the dbgoodies plug-in and its example call.
 */
package net.dortefen.jig;

import java.util.Properties;

import javax.swing.JFrame;

/**
 * The running shell: its name, its settings and its main window.
 */
public class JigShell {
    private static JigShell instance;

    private String name;
    private Properties properties;
    private JFrame frame;

    /**
     * @return the one shell of this JVM
     */
    public static synchronized JigShell getInstance() {
        if (instance == null) {
            instance = new JigShell();
        }
        return instance;
    }

    /**
     * @return the main window, made on first use and realised (its fonts are set) but not shown
     */
    public synchronized JFrame getFrame() {
        if (frame == null) {
            frame = new JFrame(name);
            frame.pack();
        }
        return frame;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the shell's settings, or null when it was started without any
     */
    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
