package org.drareria.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The program's texts, from the bundle org/drareria/tpv/i18n/messages.
 */
public class AppLocal {

    private static AppLocal m_instance;
    private final ResourceBundle m_bundle = ResourceBundle.getBundle("org/drareria/tpv/i18n/messages");

    private AppLocal() {
    }

    public static synchronized AppLocal getInstance() {
        if (m_instance == null) {
            m_instance = new AppLocal();
        }
        return m_instance;
    }

    /**
     * @return the text of sKey with {0}, {1} … replaced by the arguments
     */
    public String getIntString(String sKey, Object... sValues) {
        String text = m_bundle.getString(sKey);
        return sValues.length == 0 ? text : MessageFormat.format(text, sValues);
    }
}
