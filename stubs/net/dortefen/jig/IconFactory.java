/*
 * STAND-IN for the Jig shell's IconFactory (the maker's own, served by no registry): only the call
 * the plug-in makes. Its icons are blank placeholders under icons/ beside it.
 */
package net.dortefen.jig;

import javax.swing.ImageIcon;

/**
 * Loads the shell's icons from the classpath.
 */
public class IconFactory {

    /**
     * @param name file name of the icon, e.g. database_connect.png
     * @return the icon
     */
    public static ImageIcon getIcon(String name) {
        return new ImageIcon(IconFactory.class.getResource("icons/" + name));
    }
}
