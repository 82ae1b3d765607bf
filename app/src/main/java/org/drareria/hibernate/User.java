package org.drareria.hibernate;

import java.util.Arrays;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A user of the till with the permissions granted to it. USER is a keyword, so the table is
 * drareria_user.
 */
@Entity
@Table(name = "drareria_user")
@Access(AccessType.FIELD)
public class User extends AbstractVisiblyIdentifiedHibernateObject<User> {

    private static final long serialVersionUID = 1L;

    private String name;
    /** modifiers excluded for this user */
    private int modifiers;
    /** the granted permissions ("Perm.AccessAllTickets" …), separated by commas */
    @Column(length = 4000)
    private String permissions;

    public String getName() {
        return name;
    }

    public int getModifiers() {
        return modifiers;
    }

    public boolean hasPermission(String permission) {
        return permissions != null && Arrays.asList(permissions.split(",")).contains(permission);
    }
}
