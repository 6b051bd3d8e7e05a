/*
 * STAND-IN for the Jig shell's extension interface (the maker's own, served by no registry): the
 * members that JdbcLoginExt implements.
 */
package net.dortefen.jig.extension;

import javax.sql.DataSource;

/**
 * A plug-in the shell starts: init once, then login for the shell's database.
 */
public interface JigExtension {

    /**
     * Called once when the shell loads the extension.
     * @return 0 on success
     */
    public int init() throws Exception;

    /**
     * @return text for the shell's title, or null
     */
    public String getTitleInfo();

    /**
     * Asks the user for a database.
     * @return the chosen DataSource, or null when the user cancelled
     */
    public DataSource login() throws Exception;
}
