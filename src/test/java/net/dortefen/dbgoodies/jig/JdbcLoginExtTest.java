/*
 * Drives JdbcLoginExt's login dialog and its DataSource form field from a test thread, finding
 * windows, components and buttons by type and text. login runs on a background thread, since it
 * returns only after its dialog closes. Meanwhile the test thread polls for the dialog, acts on it
 * through the event dispatch thread and then waits on the Future. setUp gives each test two
 * definitions: first on MariaDB and second on PostgreSQL.
 */
package net.dortefen.dbgoodies.jig;

import static net.dortefen.dbgoodies.TestServers.MARIADB;
import static net.dortefen.dbgoodies.TestServers.PG;
import static net.dortefen.dbgoodies.TestServers.newHome;
import static net.dortefen.dbgoodies.TestServers.queryOne;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

import net.dortefen.dbgoodies.Db;
import net.dortefen.dbgoodies.TestServers;
import net.dortefen.jig.JigShell;
import net.dortefen.jig.ui.JigFieldsPanel;

/**
 * Drives the plug-in's real dialogs as the shell starts them, on the display .ci/run provides.
 */
public class JdbcLoginExtTest {
    /**
     * A cached pool gives each pending login its own thread; the tests collect each result with a
     * ten-second timeout.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private JdbcLoginExt ext;

    /** A form object as the shell shows one. */
    public static class Report {
        /**
         * Private, yet the test reads it directly, which Java allows within one top-level class.
         * panel.save writes the chosen DataSource here.
         */
        private DataSource dataSource;
    }

    @Before
    public void setUp() throws Exception {
        newHome("<db name=\"first\" " + MARIADB + "/><db name=\"second\" " + PG + "/>");
        JigShell.getInstance().setName("JigShellTest");
        // With no shell properties, the login lists the logins file's names, first then second.
        JigShell.getInstance().setProperties(null);
        ext = new JdbcLoginExt();
        ext.init();
    }

    @Test
    public void initRegistersTheDataSourceField() throws Exception {
        assertNotNull(find(new JigFieldsPanel(new Report()), DataSourceInput.class));
    }

    @Test
    public void loginReturnsTheChosenDataSourceOrNull() throws Exception {
        Future<DataSource> login = login();
        DatabaseLoginDialog dialog = showing(DatabaseLoginDialog.class);
        JComboBox<?> selector = find(dialog, JComboBox.class);
        // The items follow the order of the logins file.
        assertEquals("first", selector.getItemAt(0));
        assertEquals("second", selector.getItemAt(1));
        onEdt(() -> selector.setSelectedItem("second"));
        click(dialog, "OK");
        assertTrue(login.get(10, TimeUnit.SECONDS) instanceof PGSimpleDataSource);
        // The title info names the definition just chosen.
        assertEquals("Database: second", ext.getTitleInfo());

        login = login();
        click(showing(DatabaseLoginDialog.class), "Cancel");
        // Cancel makes login return null, and so does closing the window below.
        assertNull(login.get(10, TimeUnit.SECONDS));

        login = login();
        Window window = showing(DatabaseLoginDialog.class);
        onEdt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        assertNull(login.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void loginFromShellPropertiesWhenDevLoginIsOff() throws Exception {
        Properties props = TestServers.pgProperties(new Properties(), "props");
        props.setProperty(JdbcLoginExt.PROP_DEV_LOGIN_MODE, "false");
        // With dev login off, the names come from the shell's properties, under the shell name
        // followed by .conndefs, and the shell name becomes the session's application_name.
        props.setProperty("JigShellTest.conndefs", "props");
        JigShell.getInstance().setProperties(props);
        Future<DataSource> login = login();
        DatabaseLoginDialog dialog = showing(DatabaseLoginDialog.class);
        JComboBox<?> selector = find(dialog, JComboBox.class);
        assertEquals(1, selector.getItemCount());
        assertEquals("props", selector.getItemAt(0));
        click(dialog, "OK");
        assertEquals("JigShellTest", queryOne(login.get(10, TimeUnit.SECONDS),
                "select current_setting('application_name')"));
    }

    @Test
    public void loginDialogRemembersTheLastChoice() throws Exception {
        Future<DataSource> login = login();
        DatabaseLoginDialog dialog = showing(DatabaseLoginDialog.class);
        onEdt(() -> find(dialog, JComboBox.class).setSelectedItem("second"));
        click(dialog, "OK");
        login.get(10, TimeUnit.SECONDS);

        login = login();
        DatabaseLoginDialog next = showing(DatabaseLoginDialog.class);
        JComboBox<?> selector = find(next, JComboBox.class);
        // The earlier choice may be restored after the dialog shows, so the test polls up to 100
        // times at 50 ms, for five seconds in all.
        for (int i = 0; i < 100 && !"second".equals(selector.getSelectedItem()); i++) {
            Thread.sleep(50);
        }
        assertEquals("second", selector.getSelectedItem());
        click(next, "Cancel");
        login.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void dataSourceFieldChoosesAConnDef() throws Exception {
        Report report = new Report();
        JigFieldsPanel panel = new JigFieldsPanel(report);
        DataSourceInput input = find(panel, DataSourceInput.class);
        panel.save();
        // Saving before anything is chosen leaves the field null.
        assertNull(report.dataSource);

        choose(input, list -> list.setSelectedIndex(1), "OK");
        assertEquals("second", input.getNameField().getText());
        // Cancel leaves the earlier choice in the name field.
        choose(input, list -> list.setSelectedIndex(0), "Cancel");
        assertEquals("second", input.getNameField().getText());
        panel.save();
        assertTrue(report.dataSource instanceof PGSimpleDataSource);

        choose(input, list -> {
            list.setSelectedIndex(0);
            // A double click (click count 2) on an item chooses it without any button being
            // pressed.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
        }, null);
        assertEquals("first", input.getNameField().getText());
    }

    /** Presses Select..., acts on the connection list, then presses the button, if any. */
    private void choose(DataSourceInput input, ListAction action, String button) throws Exception {
        // The click is queued on the event thread rather than waited for, so the test thread stays
        // free to find and drive the dialog that it opens.
        SwingUtilities.invokeLater(() -> input.getSelectButton().doClick());
        DBConnectionDialog dialog = showing(DBConnectionDialog.class);
        JList<?> list = find(dialog, JList.class);
        assertEquals(2, list.getModel().getSize());
        onEdt(() -> action.run(list));
        if (button != null) {
            click(dialog, button);
        }
        // Waits up to five seconds for the dialog to close. An empty task on the event thread then
        // lets events already queued, such as the name field update, finish before the caller
        // asserts.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(50);
        }
        onEdt(() -> { });
    }

    private interface ListAction {
        void run(JList<?> list);
    }

    private Future<DataSource> login() {
        // Clearing the factories makes each login build them again from the current shell
        // settings.
        Db.getDataSourceFactories().clear();
        return background.submit((Callable<DataSource>) () -> ext.login());
    }

    private static <T extends Window> T showing(Class<T> type) throws Exception {
        // Polls up to 200 times at 50 ms, ten seconds in all, before failing.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    // An empty task on the event thread lets work queued while the window opened
                    // finish before the caller looks inside it.
                    onEdt(() -> { });
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " is showing");
    }

    private static void click(Container container, String text) throws Exception {
        List<AbstractButton> buttons = new ArrayList<>();
        collect(container, AbstractButton.class, buttons);
        for (AbstractButton button : buttons) {
            if (text.equals(button.getText())) {
                // Queued rather than run and waited for, so the test thread can go on to wait for
                // the click's outcome.
                SwingUtilities.invokeLater(button::doClick);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static <T> T find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(container, type, found);
        // Returns the first match in depth-first order, or null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> void collect(Container container, Class<T> type, List<T> found) {
        // Checks each child before descending into it, so outer components come before nested
        // ones.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                collect((Container) component, type, found);
            }
        }
    }

    private static void onEdt(Runnable runnable) throws Exception {
        // Blocks the test thread until the task has run on the event thread; an exception thrown
        // in the task comes back wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(runnable);
    }
}
