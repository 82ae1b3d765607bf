package org.drareria.hibernate;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A cash register session of a till, which tickets and payments are booked on. Ids of registers
 * holding cancelled tickets start with CANCELLED_TICKETS_.
 */
@Entity
@Table(name = "cashregister")
@Access(AccessType.FIELD)
public class CashRegister extends AbstractVisiblyIdentifiedHibernateObject<CashRegister> {

    private static final long serialVersionUID = 1L;

    /** how often the cash drawer was opened */
    private int countOpenDrawer;

    public void incCountOpenDrawer() {
        countOpenDrawer++;
    }
}
