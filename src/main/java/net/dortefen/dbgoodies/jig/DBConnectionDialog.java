/*
 * Provides a modal dialog that lists the connection definition names returned by Db.getConnDefs
 * and lets the user pick one. Double-clicking a row or pressing OK stores the selected name and
 * hides the dialog, while Cancel clears it. The caller calls open(), which blocks because the
 * dialog is modal, and then reads getConnDef() for the chosen name or null.
 */
package net.dortefen.dbgoodies.jig;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataListener;

import net.dortefen.dbgoodies.Db;
import net.dortefen.swingbrain.SwingBrain;

public class DBConnectionDialog extends JDialog implements MouseListener {

    private JList<String> list;
    private DBListModel model;
    /**
     * Null until OK is pressed with a row selected. Cancel resets it to null. OK with nothing
     * selected leaves any earlier value in place.
     */
    private String connDef;

    public DBConnectionDialog(JFrame parent) throws Exception {
        super(parent);

        setName(getClass().getCanonicalName());

        setTitle("Select Database");
        setIconImage(parent.getIconImage());
        setSize(640, 480);
        setResizable(true);
        // Being modal is what lets open() return only after doOK or Cancel hides the dialog, so
        // getConnDef is read after the user has chosen.
        setModal(true);
        getContentPane().setLayout(new BorderLayout());

        model = new DBListModel();
        list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(this);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 10, 10));
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttonsPanel.add(new JButton(new OKAction()));
        buttonsPanel.add(new JButton(new CancelAction()));
        getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

        SwingBrain.addComponent(this, true);
    }

    public void open() {
        setVisible(true);
        toFront();
    }

    public String getConnDef() {
        return connDef;
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        // A click count above one treats a double-click as OK. If the first click did not select a
        // row, doOK simply hides the dialog.
        if (event.getClickCount() > 1) {
            doOK();
        }
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }

    /**
     * getSelectedIndex is -1 when no row is selected. In that case the dialog closes without
     * changing connDef.
     */
    private void doOK() {
        int index = list.getSelectedIndex();
        if (index >= 0) {
            connDef = model.getConnDef(index);
        }
        setVisible(false);
    }

    private class OKAction extends AbstractAction {
        public OKAction() {
            super("OK");
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            doOK();
        }
    }

    private class CancelAction extends AbstractAction {
        public CancelAction() {
            super("Cancel");
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Clearing here means a reused dialog reports no choice after Cancel, even if OK was
            // used before.
            connDef = null;
            setVisible(false);
        }
    }

    /**
     * Takes a snapshot of the definition names when the dialog is built. The list never changes
     * afterward, so the listener methods keep no listeners and fire no events.
     */
    private class DBListModel implements ListModel<String> {

        private ArrayList<String> values = new ArrayList<>();

        public DBListModel() {
            // Db.getConnDefs is called once, in the dialog constructor. A definition added later
            // appears only in a newly built dialog.
            for (String name : Db.getConnDefs()) {
                values.add(name);
            }
        }

        @Override
        public void addListDataListener(ListDataListener listener) {
        }

        @Override
        public String getElementAt(int index) {
            return getConnDef(index);
        }

        public String getConnDef(int index) {
            return values.get(index);
        }

        @Override
        public int getSize() {
            return values.size();
        }

        @Override
        public void removeListDataListener(ListDataListener listener) {
        }
    }
}
