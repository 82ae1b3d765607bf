/*
 * Maps one row of the specialprice table, with fields read and written directly because of field
 * access. Values arrive only through persistence, since the class declares getters and no setters.
 */
package org.drareria.hibernate;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Prices of a product valid from date_from to date_to, optionally only while the timer (cron
 * expressions separated by ';') is satisfied.
 */
@Entity
@Table(name = "specialprice")
@Access(AccessType.FIELD)
public class SpecialPrice extends AbstractVisiblyIdentifiedHibernateObject<SpecialPrice> {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;
    /**
     * TIMESTAMP keeps the time of day, so a window can start or end within a day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date date_from;
    @Temporal(TemporalType.TIMESTAMP)
    private Date date_to;
    private String timer;
    /**
     * Boxed, so a price absent from the row reads as null, not 0.
     */
    private Double priceSell;
    private Double priceBuy;

    public Date getDate_from() {
        return date_from;
    }

    public Date getDate_to() {
        return date_to;
    }

    public String getTimer() {
        return timer;
    }

    public Double getPriceSell() {
        return priceSell;
    }

    public Double getPriceBuy() {
        return priceBuy;
    }
}
