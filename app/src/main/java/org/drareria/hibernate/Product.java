/*
 * Maps a product row by field access with getters only, so all values come from loaded rows. It
 * links to a single tax, a separate set of taxes, a category and an optional replacement product,
 * and its int fields act as flags.
 */
package org.drareria.hibernate;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A product with its net prices (three price levels), tax, units and modifiers. A product that is
 * no longer available after timed_availability_to may name a replacement from repl_date on.
 */
@Entity
@Table(name = "product")
@Access(AccessType.FIELD)
public class Product extends AbstractVisiblyIdentifiedHibernateObject<Product> {

    private static final long serialVersionUID = 1L;

    private String code;
    private String reference;
    private String name;
    /**
     * priceSell is the base level and priceSell_1 and priceSell_2 the other two; all are Double,
     * so any level may be null.
     */
    private Double priceSell;
    private Double priceSell_1;
    private Double priceSell_2;
    private Double priceBuy;
    /**
     * The single tax is read from the tax_id column.
     */
    @ManyToOne
    @JoinColumn(name = "tax_id")
    private Tax tax;
    /**
     * The product_tax join table holds this set, mapped apart from the single tax above, and the
     * code does not keep the two in step. The field starts as an empty set, so getTaxes does not
     * return null on a new product.
     */
    @ManyToMany
    @JoinTable(name = "product_tax", joinColumns = @JoinColumn(name = "product_id"),
            inverseJoinColumns = @JoinColumn(name = "tax_id"))
    private Set<Tax> taxes = new HashSet<Tax>();
    @ManyToOne
    @JoinColumn(name = "category_id")
    private Category category;
    private Double units;
    private String unitType;
    /** a combined product */
    private boolean com;
    /** bit mask of the accounting levels */
    private int accountingLevel;
    /** modifiers excluded for this product */
    private int modifiers;
    /** modifiers always active for this product */
    private int actMod;
    @Temporal(TemporalType.TIMESTAMP)
    private Date timed_availability_to;
    @Temporal(TemporalType.TIMESTAMP)
    private Date repl_date;
    /**
     * A link to another product row through replacement_id; it is null when no replacement is
     * named.
     */
    @ManyToOne
    @JoinColumn(name = "replacement_id")
    private Product replacement;

    public String getCode() {
        return code;
    }

    public String getReference() {
        return reference;
    }

    public String getName() {
        return name;
    }

    public Double getPriceSell() {
        return priceSell;
    }

    public Double getPriceSell_1() {
        return priceSell_1;
    }

    public Double getPriceSell_2() {
        return priceSell_2;
    }

    public Double getPriceBuy() {
        return priceBuy;
    }

    public Tax getTax() {
        return tax;
    }

    public Set<Tax> getTaxes() {
        return taxes;
    }

    public Category getCategory() {
        return category;
    }

    public Double getUnits() {
        return units;
    }

    public String getUnitType() {
        return unitType;
    }

    /**
     * A primitive boolean, so it is false for a product that is not combined.
     */
    public boolean isCom() {
        return com;
    }

    public int getAccountingLevel() {
        return accountingLevel;
    }

    public int getModifiers() {
        return modifiers;
    }

    public int getActMod() {
        return actMod;
    }

    public Date getTimed_availability_to() {
        return timed_availability_to;
    }

    public Date getRepl_date() {
        return repl_date;
    }

    public Product getReplacement() {
        return replacement;
    }
}
