package org.drareria.hibernate;

import java.text.NumberFormat;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A currency the till accepts, by its ISO 4217 code (EUR, CHF …).
 */
@Entity
@Table(name = "currency")
@Access(AccessType.FIELD)
public class Currency extends AbstractVisiblyIdentifiedHibernateObject<Currency> {

    private static final long serialVersionUID = 1L;

    private String currency_code;

    /**
     * @return the amount as a price in this currency
     */
    public String format(Double amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(java.util.Currency.getInstance(currency_code));
        return format.format(amount);
    }
}
