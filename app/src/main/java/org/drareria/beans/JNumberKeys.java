package org.drareria.beans;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * An on-screen keypad: the digits, a dot, a minus sign, a key that deletes the last character
 * and one that clears all. Each key pressed is told to the action listeners with its character
 * as the action command (BACKSPACE and CLEAR for the last two).
 */
@SuppressWarnings("serial")
public class JNumberKeys extends JPanel {

    public static final String BACKSPACE = "BACKSPACE";
    public static final String CLEAR = "CLEAR";

    private final List<ActionListener> m_listeners = new ArrayList<ActionListener>();
    private final JButton m_dot;
    private final JButton m_minus;

    public JNumberKeys() {
        setLayout(new GridLayout(5, 3, 4, 4));
        for (String key : new String[]{"7", "8", "9", "4", "5", "6", "1", "2", "3", "0"}) {
            addKey(key, key);
        }
        m_dot = addKey(".", ".");
        m_minus = addKey("-", "-");
        addKey("\u2190", BACKSPACE);
        addKey("CE", CLEAR);
    }

    private JButton addKey(String label, final String command) {
        JButton key = new JButton(label);
        key.setFocusable(false);
        key.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ActionEvent pressed = new ActionEvent(JNumberKeys.this, ActionEvent.ACTION_PERFORMED, command);
                for (ActionListener l : new ArrayList<ActionListener>(m_listeners)) {
                    l.actionPerformed(pressed);
                }
            }
        });
        add(key);
        return key;
    }

    public void addActionListener(ActionListener l) {
        m_listeners.add(l);
    }

    /**
     * @param value
     *            true: no minus key, only numbers of zero and more can be typed
     */
    public void setNumbersOnly(boolean value) {
        m_minus.setVisible(!value);
    }

    public void showDot(boolean value) {
        m_dot.setVisible(value);
    }
}
