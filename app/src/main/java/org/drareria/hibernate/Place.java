package org.drareria.hibernate;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A place (table, seat) a ticket is served at.
 */
@Entity
@Table(name = "place")
@Access(AccessType.FIELD)
public class Place extends AbstractVisiblyIdentifiedHibernateObject<Place> {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }
}
