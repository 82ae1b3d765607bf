/*
 * Holds one ticket line, its prices and its tax data, and derives its totals: calculateSubTotal
 * multiplies the net unit price by the amount, and calculateTotal applies the line's own stored
 * taxRate. taxRate is set either by the constructor from the single tax or by assignTaxes as the
 * sum of a set of taxes, and TicketFormatter groups lines by getTax() while summing
 * calculateTotal(). clone hands out an independent copy with no id, version or parent, and
 * created_at is stamped when the object is built.
 */
package org.drareria.hibernate;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One line of a ticket: a product (or free text) sold in an amount at a net unit price, with its
 * tax. The ticket owns the link column ticket_ticketline; parent is read from it.
 */
@Entity
@Table(name = "ticketline")
@Access(AccessType.FIELD)
public class TicketLine extends AbstractVisiblyIdentifiedHibernateObject<TicketLine> implements Cloneable, Auditable {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "ticket_ticketline", insertable = false, updatable = false)
    private Ticket parent;
    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;
    private String description;
    private String comment;
    private Double amount;
    private Double priceSell;
    private Double priceBuy;
    private Double priceOrig;
    /**
     * Java transient: with field access it is neither persisted nor serialized.
     */
    private transient Double oldAmount;
    @ManyToOne
    @JoinColumn(name = "tax_id")
    private Tax tax;
    /** the tax rate as a fraction: 0.21 for 21% */
    private Double taxRate;
    @ManyToMany
    @JoinTable(name = "ticketline_tax", joinColumns = @JoinColumn(name = "ticketline_id"),
            inverseJoinColumns = @JoinColumn(name = "tax_id"))
    private Set<Tax> taxes = new HashSet<Tax>();
    private int modifiers;
    /**
     * Non-null defaults, so a new line reads status 0 and protect false instead of null.
     */
    private Byte status = 0;
    private Integer seat;
    private Boolean protect = false;
    private boolean reserved;
    @ManyToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "reservation_id")
    private Reservation reservation;
    private String comProducts;
    private Integer course;
    private Integer total_amount;
    private double orderPrinted;
    private boolean printed;
    /** its place in the ticket, which orders lines made in the same instant */
    private Integer line_index;
    @Temporal(TemporalType.TIMESTAMP)
    private Date created_at = new Date();
    @Temporal(TemporalType.TIMESTAMP)
    private Date updated_at;

    public TicketLine() {
    }

    /**
     * tax must not be null, since its rate is read here; priceOrig starts out equal to priceSell,
     * so a later price change leaves the original price on record.
     */
    public TicketLine(Tax tax, double amount, double priceSell) {
        setTax(tax);
        // The rate is copied onto the line instead of being read from tax each time, so
        // calculateTotal uses this value even if the Tax entity's rate later differs.
        setTaxRate(tax.getRate());
        this.amount = amount;
        this.priceSell = priceSell;
        this.priceOrig = priceSell;
    }

    /**
     * @return net unit price times amount; a line without a price counts as 0
     */
    public double calculateSubTotal() {
        // Example: priceSell 2.50, amount 3 gives 7.50.
        return priceSell == null ? 0 : priceSell * amount;
    }

    /**
     * @return the subtotal with the tax rate added
     */
    public double calculateTotal() {
        // Continuing the example, 7.50 with taxRate 0.21 gives 9.075. taxRate must already be set
        // by the constructor, setTaxRate or assignTaxes, because unboxing a null Double throws
        // NullPointerException.
        return calculateSubTotal() * (1.0 + taxRate);
    }

    /**
     * The copy is a new unsaved line without a ticket.
     */
    @Override
    public TicketLine clone() {
        try {
            // Object.clone is shallow, so product, tax, reservation and the created_at Date are
            // the same objects as in the original.
            TicketLine line = (TicketLine) super.clone();
            line.setId(null);
            line.setVersion(null);
            line.parent = null;
            // Gives the copy its own set, so adding or removing taxes on one line does not change
            // the other's; the Tax objects themselves stay shared.
            line.taxes = new HashSet<Tax>(taxes);
            return line;
        } catch (CloneNotSupportedException ex) {
            // The class implements Cloneable, so this branch is not expected; the checked
            // exception is wrapped as unchecked.
            throw new IllegalStateException(ex);
        }
    }

    public Ticket getParent() {
        return parent;
    }

    /**
     * Only the object in memory changes: the join column is neither insertable nor updatable, so
     * this setter does not write the stored link.
     */
    public void setParent(Ticket parent) {
        this.parent = parent;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComment() {
        return comment;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getPriceSell() {
        return priceSell;
    }

    public void setPriceSell(Double priceSell) {
        this.priceSell = priceSell;
    }

    public void setPriceBuy(Double priceBuy) {
        this.priceBuy = priceBuy;
    }

    public Double getPriceOrig() {
        return priceOrig;
    }

    public void setPriceOrig(Double priceOrig) {
        this.priceOrig = priceOrig;
    }

    public void setOldAmount(Double oldAmount) {
        this.oldAmount = oldAmount;
    }

    public Tax getTax() {
        return tax;
    }

    public void setTax(Tax tax) {
        this.tax = tax;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    public Set<Tax> getTaxes() {
        return taxes;
    }

    /**
     * Combined taxes: the line carries all of them and its rate is the sum of their rates.
     */
    public void assignTaxes(Set<Tax> newTaxes) {
        // Copies newTaxes, so later changes to the caller's set do not affect the line. Example:
        // rates 0.05 and 0.10 give taxRate 0.15, and an empty set gives 0. The single tax field is
        // left as it was, so TicketFormatter still groups this line under getTax() while totalling
        // it with the summed rate.
        taxes = new HashSet<Tax>(newTaxes);
        double rate = 0;
        for (Tax t : taxes) {
            rate += t.getRate();
        }
        taxRate = rate;
    }

    public int getModifiers() {
        return modifiers;
    }

    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }

    public Byte getStatus() {
        return status;
    }

    public void setStatus(Byte status) {
        this.status = status;
    }

    public Integer getSeat() {
        return seat;
    }

    public Boolean getProtect() {
        return protect;
    }

    public void setProtect(Boolean protect) {
        this.protect = protect;
    }

    public boolean getReserved() {
        return reserved;
    }

    public void setReserved(boolean reserved) {
        this.reserved = reserved;
    }

    public Reservation getReservation() {
        return reservation;
    }

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }

    public boolean hasReservation() {
        return reservation != null;
    }

    public String getComProducts() {
        return comProducts;
    }

    public void setComProducts(String comProducts) {
        this.comProducts = comProducts;
    }

    public Integer getCourse() {
        return course;
    }

    public Integer getTotal_amount() {
        return total_amount;
    }

    /**
     * @return the amount already printed on kitchen orders
     */
    public double getOrderPrinted() {
        return orderPrinted;
    }

    public void setOrderPrinted(double orderPrinted) {
        this.orderPrinted = orderPrinted;
    }

    public boolean lineIsPrinted() {
        return printed;
    }

    public void lineIsPrinted(boolean printed) {
        this.printed = printed;
    }

    /**
     * @return true if the product has any of the accounting level bits of the mask
     */
    public boolean hasAccountingLevels(int mask) {
        // Bitwise test: accountingLevel 4 with mask 6 gives 4 > 0, which is true; with mask 1 it
        // gives 0, which is false. A line without a product is always false.
        return product != null && (product.getAccountingLevel() & mask) > 0;
    }

    /**
     * @return the name of the ticket's place, "" if it has none
     */
    public String printPlace() {
        // Needs a parent: a line that is not attached to a ticket, such as a fresh clone, throws
        // NullPointerException here.
        return parent.printPlaceName();
    }

    public void setLine_index(Integer line_index) {
        this.line_index = line_index;
    }

    public Date getCreated_at() {
        return created_at;
    }

    @Override
    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    @Override
    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }
}
