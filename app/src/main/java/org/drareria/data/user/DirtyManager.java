package org.drareria.data.user;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Notes that the form of a list screen was changed since its row was shown or saved.
 */
public class DirtyManager implements DocumentListener {

    private boolean m_bDirty;

    public boolean isDirty() {
        return m_bDirty;
    }

    public void setDirty(boolean bDirty) {
        m_bDirty = bDirty;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        m_bDirty = true;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        m_bDirty = true;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        m_bDirty = true;
    }
}
