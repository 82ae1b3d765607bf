/*
 * Listener that sends the main frame back to login, calling exitToLogin or showLogin on it
 * depending on the exitToLogin setting.
 */
package org.drareria.tpv.util;

import java.awt.event.ActionEvent;

import org.drareria.gui.AppView;
import org.drareria.gui.panels.JFrmTPV;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.panelsales.ReturnToLoginListener;

public class ReturnToLogin
        implements ReturnToLoginListener {

    private AppView m_App;

    /**
     * oApp must be a JFrmTPV, because returnToLoginReceived casts it to that class.
     */
    public ReturnToLogin(AppView oApp) {
        m_App = oApp;
    }

    @Override
    public void returnToLoginReceived(ActionEvent evt) {
        // Return to login ...
        if (AppConfig.getInstance().exitToLogin()) {
            ((JFrmTPV) m_App).exitToLogin();
        } else {
            ((JFrmTPV) m_App).showLogin();
        }
    }
}
