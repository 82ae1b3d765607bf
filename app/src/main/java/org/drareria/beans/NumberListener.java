package org.drareria.beans;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Types the keys pressed on a keypad into a text field: digits and the dot are added at the end,
 * the minus sign switches the sign, BACKSPACE deletes the last character, CLEAR empties the field.
 */
public class NumberListener implements ActionListener {

    private JTextComponent m_field;

    public NumberListener(JNumberKeys keys) {
        keys.addActionListener(this);
    }

    /**
     * @param field
     *            the field the keys go to from now on
     */
    public void setListenField(JTextComponent field) {
        m_field = field;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (m_field == null) {
            return;
        }
        // edited in place, so that listeners of the field see one insert or removal per key
        Document doc = m_field.getDocument();
        String text = m_field.getText();
        String key = e.getActionCommand();
        try {
            if (JNumberKeys.CLEAR.equals(key)) {
                doc.remove(0, doc.getLength());
            } else if (JNumberKeys.BACKSPACE.equals(key)) {
                if (doc.getLength() > 0) {
                    doc.remove(doc.getLength() - 1, 1);
                }
            } else if ("-".equals(key)) {
                if (text.startsWith("-")) {
                    doc.remove(0, 1);
                } else {
                    doc.insertString(0, "-", null);
                }
            } else if (!".".equals(key) || !text.contains(".")) {
                doc.insertString(doc.getLength(), key, null);
            }
        } catch (BadLocationException ex) {
            // the positions are taken from the document itself
            throw new IllegalStateException(ex);
        }
    }
}
