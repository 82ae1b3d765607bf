/*
 * Subclasses supply the row source, the editor, the renderer, the field reader and the comparator,
 * and the screen tracks one state (nothing, edit, insert, pending delete) together with the row
 * shown. Reloading, choosing another row, adding a row and leaving the screen all go through
 * saveIfDirty first. Saving calls the entity's own save or delete and then reloads the whole list,
 * finding the saved row again by equality. Selection changes made while loading, sorting and
 * restoring are wrapped in m_adjusting so the list listener ignores them. The screen is built on
 * the first activate, and every activate reloads the list with nothing selected.
 */
package org.drareria.tpv.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;
import org.drareria.data.loader.ComparatorCreator;
import org.drareria.data.loader.Vectorer;
import org.drareria.data.user.DirtyManager;
import org.drareria.data.user.EditorRecord;
import org.drareria.data.user.ListProvider;
import org.drareria.gui.AppView;
import org.drareria.hibernate.AbstractHibernateObject;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.forms.JPanelView;

/**
 * A maintenance screen: the rows of a list on the left, the editor of the selected row on the
 * right, and buttons to reload, add, delete (pending until saved) and save rows, to find a row by
 * text and to sort the list. The rows are entities that save and delete themselves.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public abstract class JPanelTable extends JPanel implements JPanelView {

    private static final Logger logger = Logger.getLogger(JPanelTable.class.getName());

    /** what the editor shows */
    private static final int EOF = 0;
    private static final int EDIT = 1;
    private static final int INSERT = 2;
    private static final int DELETE = 3;

    protected AppView m_App;
    // saveIfDirty checks this flag; showRow resets it whenever a row is shown and sets it for a
    // pending delete, and save or a No answer clears it.
    protected DirtyManager m_Dirty = new DirtyManager();

    private final DefaultListModel m_model = new DefaultListModel();
    private final JList m_list = new JList(m_model);
    private final JTextField m_findText = new JTextField(12);
    // m_state and m_current change only together in showRow; m_current is the row shown for EDIT
    // and DELETE and null for EOF and INSERT.
    private int m_state = EOF;
    private Object m_current;
    /** the list selection is being set by this screen, not by the user */
    private boolean m_adjusting;
    // Set after the first build so activate adds the buttons, list and editor only once.
    private boolean m_built;

    public JPanelTable(AppView oApp) {
        m_App = oApp;
    }

    // Called again on every use: build adds the component of the editor it returns then, while
    // showRow and save work on the one returned at each call.
    public abstract EditorRecord getEditor();

    // Queried on every load, so each activation, reload and successful save reads the rows afresh.
    public abstract ListProvider<?> getListProvider();

    // Gives the text values of a row that find searches.
    public abstract Vectorer getVectorer();

    // Its header count sets how many fields sort orders by.
    public abstract ComparatorCreator getComparatorCreator();

    public abstract ListCellRenderer getListCellRenderer();

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * Builds the screen on first use (the subclass's editor exists only after its constructor)
     * and loads the rows.
     */
    @Override
    public void activate() throws BasicException {
        if (!m_built) {
            build();
            m_built = true;
        }
        // Runs on every activation, so the list is re-read and the editor starts empty with
        // nothing selected; a load failure propagates to the caller.
        load(null);
    }

    @Override
    public boolean deactivate() {
        // A dirty editor asks the user; Cancel, or a failed save, keeps this screen shown.
        return saveIfDirty();
    }

    private void build() {
        setLayout(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(button("button.reload", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unsaved changes are offered for saving first; Cancel leaves the list as it is.
                if (saveIfDirty()) {
                    loadShowingErrors(null);
                }
            }
        }));
        buttons.add(button("button.new", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                newRow();
            }
        }));
        buttons.add(button("button.delete", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteRow();
            }
        }));
        buttons.add(button("button.save", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        }));
        buttons.add(m_findText);
        buttons.add(button("button.find", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                find();
            }
        }));
        buttons.add(button("button.sort", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sort();
            }
        }));
        add(buttons, BorderLayout.NORTH);

        m_list.setCellRenderer(getListCellRenderer());
        m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // getValueIsAdjusting filters the intermediate events of a mouse drag and
                // m_adjusting filters the selections this screen makes itself, so selectionChanged
                // runs once per user choice.
                if (!e.getValueIsAdjusting() && !m_adjusting) {
                    selectionChanged();
                }
            }
        });
        JScrollPane scroll = new JScrollPane(m_list);
        scroll.setPreferredSize(new Dimension(250, 200));
        add(scroll, BorderLayout.WEST);
        add(getEditor().getComponent(), BorderLayout.CENTER);
    }

    private JButton button(String key, ActionListener action) {
        JButton b = new JButton(AppLocal.getInstance().getIntString(key));
        b.addActionListener(action);
        return b;
    }

    /**
     * Loads the rows and shows the given one (by equality), or none.
     */
    private void load(Object show) throws BasicException {
        List<?> rows = getListProvider().loadData();
        // Clearing and refilling the model fires selection events; the flag keeps them from
        // reaching selectionChanged and prompting in the middle of a load.
        m_adjusting = true;
        try {
            m_model.clear();
            for (Object row : rows) {
                m_model.addElement(row);
            }
            // indexOf compares with equals, so a saved row is found among the freshly loaded
            // objects; a row no longer in the list, such as a deleted one, leaves nothing
            // selected.
            int index = show == null ? -1 : m_model.indexOf(show);
            if (index >= 0) {
                m_list.setSelectedIndex(index);
                m_list.ensureIndexIsVisible(index);
                showRow(EDIT, m_model.get(index));
            } else {
                m_list.clearSelection();
                showRow(EOF, null);
            }
        } finally {
            m_adjusting = false;
        }
    }

    // Used where no caller can take the exception: it logs the failure and shows the message
    // instead.
    private void loadShowingErrors(Object show) {
        try {
            load(show);
        } catch (BasicException ex) {
            logger.error("Cannot load the list of " + getTitle(), ex);
            JOptionPane.showMessageDialog(this, AppLocal.getInstance().getIntString("message.cannotloadlist") + "\n" + ex.getMessage());
        }
    }

    private void showRow(int state, Object row) {
        m_state = state;
        m_current = row;
        switch (state) {
            case EDIT:
                getEditor().writeValueEdit(row);
                break;
            case INSERT:
                getEditor().writeValueInsert();
                break;
            case DELETE:
                getEditor().writeValueDelete(row);
                break;
            default:
                getEditor().writeValueEOF();
        }
        // a pending delete is a change to save; showing a row is none
        m_Dirty.setDirty(state == DELETE);
    }

    private void selectionChanged() {
        Object selected = m_list.getSelectedValue();
        // Choosing the row already in the editor does nothing. A row pending deletion is not
        // skipped, so choosing it again still asks about the delete.
        if (selected == m_current && m_state == EDIT) {
            return;
        }
        if (saveIfDirty()) {
            // saving reloads the list: find the chosen row again
            int index = selected == null ? -1 : m_model.indexOf(selected);
            m_adjusting = true;
            try {
                if (index >= 0) {
                    m_list.setSelectedIndex(index);
                    showRow(EDIT, m_model.get(index));
                } else {
                    m_list.clearSelection();
                    showRow(EOF, null);
                }
            } finally {
                m_adjusting = false;
            }
        } else {
            // stay on the row being edited
            m_adjusting = true;
            try {
                // Puts the highlight back on the row still in the editor; with an insert or
                // nothing shown, no row is highlighted.
                if (m_state == EDIT || m_state == DELETE) {
                    m_list.setSelectedValue(m_current, true);
                } else {
                    m_list.clearSelection();
                }
            } finally {
                m_adjusting = false;
            }
        }
    }

    private void newRow() {
        if (saveIfDirty()) {
            m_adjusting = true;
            try {
                // Without the flag, clearing the selection would run selectionChanged, which would
                // show nothing before the insert form appears.
                m_list.clearSelection();
            } finally {
                m_adjusting = false;
            }
            showRow(INSERT, null);
        }
    }

    private void deleteRow() {
        // Only a row in EDIT can be marked; it stays in the list until save deletes it, and the
        // dirty flag showRow sets makes leaving it ask first.
        if (m_state == EDIT) {
            showRow(DELETE, m_current);
        }
    }

    /**
     * Asks whether to save the changes of the editor, if there are any.
     *
     * @return true if the screen may show something else now
     */
    private boolean saveIfDirty() {
        if (!m_Dirty.isDirty()) {
            return true;
        }
        // Closing the dialog returns CLOSED_OPTION, which like Cancel falls through to the final
        // false.
        int answer = JOptionPane.showConfirmDialog(this, AppLocal.getInstance().getIntString("message.wannasave"),
                getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer == JOptionPane.YES_OPTION) {
            return save();
        }
        if (answer == JOptionPane.NO_OPTION) {
            // No discards the edits by clearing the flag; nothing is written back.
            m_Dirty.setDirty(false);
            return true;
        }
        return false;
    }

    /**
     * Saves the new or edited row, or deletes the row pending deletion, then reloads the list.
     *
     * @return false if it could not be saved
     */
    private boolean save() {
        try {
            Object show;
            // EOF has nothing to save and returns true without reloading.
            switch (m_state) {
                case INSERT:
                    show = getEditor().createValue();
                    // A null from createValue keeps the insert form open so the user can correct
                    // it.
                    if (show == null) {
                        return false;
                    }
                    ((AbstractHibernateObject) show).save();
                    break;
                case EDIT:
                    if (!getEditor().writeValueUpdate(m_current)) {
                        return false;
                    }
                    ((AbstractHibernateObject) m_current).save();
                    show = m_current;
                    break;
                case DELETE:
                    ((AbstractHibernateObject) m_current).delete();
                    show = null;
                    break;
                default:
                    return true;
            }
            // Reloading shows the saved row again, or nothing after a delete, so the editor
            // displays the stored values.
            m_Dirty.setDirty(false);
            load(show);
            return true;
        } catch (BasicException ex) {
            logger.error("Cannot save in " + getTitle(), ex);
            JOptionPane.showMessageDialog(this, AppLocal.getInstance().getIntString("message.cannotsave") + "\n" + ex.getMessage());
            return false;
        }
    }

    /**
     * Selects the next row after the selected one that has the find text in one of its fields
     * (case ignored), starting again at the top.
     */
    private void find() {
        String text = m_findText.getText().toLowerCase();
        int size = m_model.size();
        // With nothing selected getSelectedIndex is -1, so the search starts at row 0. Example: 5
        // rows with row 3 selected are checked in the order 4, 0, 1, 2, 3, the selected row last.
        int start = m_list.getSelectedIndex() + 1;
        try {
            // An empty list skips the loop, so the modulo never divides by zero. An empty find
            // text matches every row and just steps to the next one.
            for (int i = 0; i < size; i++) {
                int index = (start + i) % size;
                for (String value : getVectorer().getValues(m_model.get(index))) {
                    if (value.toLowerCase().contains(text)) {
                        // This selection is made without m_adjusting, so it goes through
                        // selectionChanged like a click and may ask to save.
                        m_list.setSelectedIndex(index);
                        m_list.ensureIndexIsVisible(index);
                        return;
                    }
                }
            }
        } catch (BasicException ex) {
            logger.error("Cannot search the list of " + getTitle(), ex);
        }
    }

    /**
     * Sorts the list by its fields in turn; the selected row stays selected.
     */
    private void sort() {
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < m_model.size(); i++) {
            rows.add(m_model.get(i));
        }
        // Field indexes 0, 1, 2 and so on in order: rows are compared by the first field, ties by
        // the second, and so on.
        int[] orderBy = new int[getComparatorCreator().getHeaders().length];
        for (int i = 0; i < orderBy.length; i++) {
            orderBy[i] = i;
        }
        try {
            // Sorting a copy leaves the list untouched if the comparator fails.
            Collections.sort(rows, getComparatorCreator().createComparator(orderBy));
        } catch (BasicException ex) {
            logger.error("Cannot sort the list of " + getTitle(), ex);
            return;
        }
        Object selected = m_list.getSelectedValue();
        // Refilling under the flag keeps the editor and its state as they are; only the highlight
        // is restored, matched by equality.
        m_adjusting = true;
        try {
            m_model.clear();
            for (Object row : rows) {
                m_model.addElement(row);
            }
            if (selected != null) {
                m_list.setSelectedValue(selected, true);
            }
        } finally {
            m_adjusting = false;
        }
    }
}
