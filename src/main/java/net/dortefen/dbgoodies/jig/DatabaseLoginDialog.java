/*
 * Provides a modal login dialog with a combo box of choices and OK/Cancel buttons. The caller adds
 * choices with addSelection, calls setVisible(true), which blocks until the dialog hides, and then
 * reads isValid() and getSelection(). OK hides the dialog with valid set to true; Cancel or the
 * window close button hides it with valid set to false. close passes the selector to
 * SwingBrain.store before hiding, and each window activation passes it to SwingBrain.addComponent.
 * On OK, loginFailed shakes the window only if close throws.
 */
package net.dortefen.dbgoodies.jig;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.dortefen.swingbrain.SwingBrain;

public class DatabaseLoginDialog extends JDialog {

    public static final int WIDTH = 400;
    public static final int HEIGHT = 260;

    public static final String TEXT_OK = "OK";
    public static final String TEXT_CANCEL = "Cancel";

    private JLabel selectionLabel;
    private JComboBox<String> selector;
    private JButton okButton;

    /**
     * Result flag that isValid reports: true only after OK, false after Cancel or window close.
     */
    private boolean valid = false;

    public DatabaseLoginDialog(Frame parent, String id, String message)
            throws Exception {
        this(parent, id, "Database", message);
    }

    public DatabaseLoginDialog(Frame parent, String id, String selectorLabel,
                               String message) throws Exception {
        super(parent);

        valid = false;

        setLayout(new BorderLayout());
        setTitle("Login");
        setModal(true);
        setSize(WIDTH, HEIGHT);
        setResizable(false);
        // Called after setSize, so the dialog is centered over the parent at its final 400 by 260
        // size.
        setLocationRelativeTo(parent);

        // Turning off the default close makes the window close button go through
        // LoginDialogListener.windowClosing, so closing always runs close(false) just as Cancel
        // does.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new LoginDialogListener());

        Font font = getFont().deriveFont(16f);
        Font labelFont = getFont().deriveFont(14f);
        Font buttonFont = getFont().deriveFont(12f);

        JPanel header = new JPanel(new GridBagLayout());
        add(header, BorderLayout.NORTH);

        ImageIcon key = new ImageIcon(getClass().getResource("img/key.png"));
        header.add(new JLabel(key), new GridBagConstraints(
                0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 10, 10, 15), 0, 0));

        JLabel messageLabel = new JLabel(message);
        messageLabel.setFont(getFont().deriveFont(22f).deriveFont(Font.BOLD));
        header.add(messageLabel, new GridBagConstraints(
                1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));

        JPanel content = new JPanel(new GridBagLayout());
        add(content, BorderLayout.CENTER);

        selectionLabel = new JLabel(selectorLabel + ":");
        // The label and selector start disabled and are enabled by the first addSelection call, so
        // a dialog with no choices shows them greyed out.
        selectionLabel.setEnabled(false);
        selectionLabel.setFont(labelFont);
        content.add(selectionLabel, new GridBagConstraints(
                0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 30, 3, 3), 0, 0));

        selector = new JComboBox<>();
        // With id "JigShell" the name is
        // "net.dortefen.dbgoodies.jig.DatabaseLoginDialog.JigShell.selector". The id keeps
        // selectors from different callers distinct.
        selector.setName(getClass().getCanonicalName() + "." + id + ".selector");
        selector.setEnabled(false);
        selector.setFont(font);
        content.add(selector, new GridBagConstraints(
                1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 20), 0, 0));

        // spring south
        content.add(new JPanel(), new GridBagConstraints(
                0, 3, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JPanel footer = new JPanel(new GridBagLayout());
        add(footer, BorderLayout.SOUTH);

        // The empty panel takes horizontal weight 1, pushing the buttons panel (weight 0.3) toward
        // the right edge.
        footer.add(new JPanel(), new GridBagConstraints(
                0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 10, 10));
        footer.add(buttonsPanel, new GridBagConstraints(
                1, 0, 1, 1, 0.3, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 0, 10, 10), 0, 0));
        okButton = new JButton(TEXT_OK);
        // Makes Enter trigger OK anywhere in the dialog.
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new OKListener());
        buttonsPanel.add(okButton);

        JButton cancelButton = new JButton(TEXT_CANCEL);
        cancelButton.addActionListener(new CancelListener());
        buttonsPanel.add(cancelButton);
    }

    public void addSelection(String selection) {
        selectionLabel.setEnabled(true);
        selector.setEnabled(true);
        selector.addItem(selection);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    public String getSelection() {
        // Returns null when no selection was ever added.
        return (String) selector.getSelectedItem();
    }

    /**
     * Shakes the window horizontally: ten steps alternating 10 px left and right, 30 ms apart.
     * After all ten steps it ends where it started. If a sleep is interrupted after a left step,
     * the final block moves the window back.
     */
    private void loginFailed() {
        boolean left = false;
        for (int i = 0; i < 10; i++) {
            if (!left) {
                setLocation(getX() - 10, getY());
                left = true;
            } else {
                setLocation(getX() + 10, getY());
                left = false;
            }

            repaint();

            try {
                Thread.sleep(30);
            } catch (Exception ex) {
                break;
            }
        }

        if (left) {
            setLocation(getX() + 10, getY());
            repaint();
        }
    }

    private void close(boolean valid) {
        this.valid = valid;

        SwingBrain.store(selector);
        setVisible(false);
    }

    private class LoginDialogListener extends WindowAdapter {

        @Override
        public void windowActivated(WindowEvent event) {
            // Runs on every activation, not only the first.
            SwingBrain.addComponent(selector, false);
        }

        @Override
        public void windowClosing(WindowEvent event) {
            close(false/*valid*/);
        }
    }

    private class OKListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {
            // Reset first so that if close throws, the dialog does not report a successful login.
            valid = false;

            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                close(true/*valid*/);

            } catch (Exception ex) {
                ex.printStackTrace();
                loginFailed();
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    private class CancelListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            close(false/*valid*/);
        }
    }
}
