/*
 * STAND-IN for SwingBrain (the maker's own, served by no registry): the two calls the plug-in
 * makes. It keeps state in .swingbrain.properties in the user's home.
 */
package net.dortefen.swingbrain;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JComboBox;

/**
 * Remembers the state of named components across runs: a combo box's selected item and a
 * window's bounds, keyed by the component's name.
 */
public class SwingBrain {
    public static final String FILENAME = ".swingbrain.properties";

    private static Set<Component> seen = Collections.newSetFromMap(new WeakHashMap<Component, Boolean>());

    /**
     * Restores the component's saved state the first time it is seen.
     * @param storeOnHide also store the state each time the component is hidden
     */
    public static synchronized void addComponent(final Component component, boolean storeOnHide) {
        if (!seen.add(component) || component.getName() == null) {
            return;
        }
        String value = load().getProperty(component.getName());
        if (value != null) {
            if (component instanceof JComboBox) {
                ((JComboBox<?>) component).setSelectedItem(value);
            }
            else if (component instanceof Window) {
                String[] parts = value.split(",");
                component.setBounds(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            }
        }
        if (storeOnHide) {
            component.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentHidden(ComponentEvent event) {
                    store(component);
                }
            });
        }
    }

    /**
     * Saves the component's state under its name.
     */
    public static synchronized void store(Component component) {
        String value = null;
        if (component instanceof JComboBox) {
            Object item = ((JComboBox<?>) component).getSelectedItem();
            value = item == null ? null : item.toString();
        }
        else if (component instanceof Window) {
            Rectangle r = component.getBounds();
            value = r.x + "," + r.y + "," + r.width + "," + r.height;
        }
        if (component.getName() == null || value == null) {
            return;
        }
        Properties properties = load();
        properties.setProperty(component.getName(), value);
        try (Writer out = new FileWriter(getFile())) {
            properties.store(out, "SwingBrain");
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Properties load() {
        Properties properties = new Properties();
        if (getFile().isFile()) {
            try (Reader in = new FileReader(getFile())) {
                properties.load(in);
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return properties;
    }

    private static File getFile() {
        return new File(System.getProperty("user.home"), FILENAME);
    }
}
