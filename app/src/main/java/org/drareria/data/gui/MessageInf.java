package org.drareria.data.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * A message for the user, with the exception that caused it, if any; shown in a modal box and
 * logged.
 */
public class MessageInf {

    private static final Logger logger = Logger.getLogger(MessageInf.class.getName());

    private final int m_type;
    private final String m_text;
    private final Throwable m_cause;

    /**
     * @param type
     *            the message's code, logged with it
     * @param text
     *            the text for the user
     */
    public MessageInf(int type, String text) {
        this(type, text, null);
    }

    public MessageInf(int type, String text, Throwable cause) {
        m_type = type;
        m_text = text;
        m_cause = cause;
    }

    /**
     * Logs the message and shows it (with the cause's message below) over the parent.
     */
    public void show(Component parent) {
        logger.warn("Message " + Integer.toHexString(m_type) + ": " + m_text, m_cause);
        String text = m_cause == null ? m_text : m_text + "\n" + m_cause.getMessage();
        JOptionPane.showMessageDialog(parent, text, null, JOptionPane.WARNING_MESSAGE);
    }
}
