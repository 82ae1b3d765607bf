/*
 * Maps a stock location row; it adds no columns, so it carries only the inherited id, version and
 * visibleId.
 */
package org.drareria.hibernate;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A stock location of the inventory.
 */
@Entity
@Table(name = "location")
@Access(AccessType.FIELD)
public class Location extends AbstractVisiblyIdentifiedHibernateObject<Location> {

    private static final long serialVersionUID = 1L;
}
