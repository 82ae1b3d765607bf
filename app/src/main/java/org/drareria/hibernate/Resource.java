package org.drareria.hibernate;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named text resource: print templates (Printer.Ticket …), terminal settings (Terminal.OPI …)
 * and other configuration (Ticket.Modifiers).
 */
@Entity
@Table(name = "resource")
@Access(AccessType.FIELD)
public class Resource extends AbstractHibernateObject {

    private static final long serialVersionUID = 1L;

    @Id
    private String name;
    private String text;

    public String getText() {
        return text;
    }
}
