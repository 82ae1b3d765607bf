package org.drareria.tpv.panelsales;

import java.awt.event.ActionEvent;

/**
 * Is told when the till is to go back to its login screen.
 */
public interface ReturnToLoginListener {

    public void returnToLoginReceived(ActionEvent evt);
}
