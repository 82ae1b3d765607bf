package org.drareria.hibernate;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A product category; its visibleId is its number on printouts.
 */
@Entity
@Table(name = "category")
@Access(AccessType.FIELD)
public class Category extends AbstractVisiblyIdentifiedHibernateObject<Category> {

    private static final long serialVersionUID = 1L;
}
