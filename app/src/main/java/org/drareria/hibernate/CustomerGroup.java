/*
 * Maps a customer group row by field access, exposing its name and its int modifiers; with no
 * setters, the values come from loaded rows.
 */
package org.drareria.hibernate;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A group of customers sharing discounts and modifiers.
 */
@Entity
@Table(name = "customergroup")
@Access(AccessType.FIELD)
public class CustomerGroup extends AbstractVisiblyIdentifiedHibernateObject<CustomerGroup> {

    private static final long serialVersionUID = 1L;

    private String name;
    private int modifiers;

    public String getName() {
        return name;
    }

    public int getModifiers() {
        return modifiers;
    }
}
