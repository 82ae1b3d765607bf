package org.drareria.tpv.forms;

import javax.swing.JComponent;

import org.drareria.basic.BasicException;

/**
 * A screen of the till, shown in the main window one at a time.
 */
public interface JPanelView {

    public String getTitle();

    /** called each time before the screen is shown */
    public void activate() throws BasicException;

    /**
     * called before another screen is shown or the user logs out
     *
     * @return false if the screen is not to be left now
     */
    public boolean deactivate();

    public JComponent getComponent();

    /**
     * called when another user logs in while the screen is open
     *
     * @return false if the screen is not to be shown to that user
     */
    public boolean userChanged(String newuser);

    /** called when the screen is shown again after a login */
    public void refreshView();
}
