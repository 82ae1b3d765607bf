package org.drareria.gui.forms;

import org.drareria.hibernate.User;

/**
 * A view of the till that belongs to the logged-in user.
 */
public interface UserView {

    public User getUser();
}
