package org.drareria.hibernate;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.drareria.basic.BasicException;

/**
 * A tax category; rate is a fraction (0.21 for 21%). Its visibleId is the number modifiers and
 * fiscal reports refer to it by.
 */
@Entity
@Table(name = "tax")
@Access(AccessType.FIELD)
public class Tax extends AbstractVisiblyIdentifiedHibernateObject<Tax> {

    private static final long serialVersionUID = 1L;

    private String name;
    private double rate;

    /**
     * @return the tax with rate 0 (the lowest visibleId if there are several)
     */
    public static Tax getNullTax() throws BasicException {
        List<Tax> taxes = HibDAOFactory.getTaxDAO().get(Order.asc("visibleId"), Restrictions.eq("rate", 0.0));
        if (taxes.isEmpty()) {
            throw new BasicException("There is no tax with rate 0");
        }
        return taxes.get(0);
    }

    public String getName() {
        return name;
    }

    public double getRate() {
        return rate;
    }
}
