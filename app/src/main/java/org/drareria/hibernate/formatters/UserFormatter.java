/*
 * Wraps a User for templates and returns its name XML-encoded through StringUtils.encodeXML.
 */
package org.drareria.hibernate.formatters;

import org.drareria.hibernate.User;
import org.drareria.tpv.util.StringUtils;

public class UserFormatter {

    private final User user;

    /**
     * @param u the user to set
     */
    public UserFormatter(User u) {

        user = u;

    }

    public String getName() {
        return StringUtils.encodeXML(user.getName());
    }
}
