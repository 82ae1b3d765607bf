/*
 * Maps a payment row by field access, linked to its ticket and to the cash register it is booked
 * on. clone() makes an unsaved copy that can be attached to another ticket. paymentInfo is
 * transient, so it exists only in memory and is lost when the payment is reloaded.
 */
package org.drareria.hibernate;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.drareria.resources.AppConfig;
import org.drareria.tpv.payment.PaymentInfo;

/**
 * A payment of a ticket: method ("cash", "magcard", "paperin" …) and amount, with the card data
 * of card payments. The payment side holds the link to its ticket.
 */
@Entity
@Table(name = "payment")
@Access(AccessType.FIELD)
public class Payment extends AbstractVisiblyIdentifiedHibernateObject<Payment> implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * This side owns the ticket_id column, so setTicket alone decides which ticket a saved payment
     * belongs to.
     */
    @ManyToOne
    @JoinColumn(name = "ticket_id")
    private Ticket ticket;
    /**
     * Set by setActiveCash from the till's active register; a new payment has null here until that
     * is called.
     */
    @ManyToOne
    @JoinColumn(name = "cashregister_id")
    private CashRegister cashRegister;
    private String method;
    /**
     * A Double rather than double, so a payment whose amount was never set holds null.
     */
    private Double amount;
    private String name;
    private Integer serial;
    private String auth_code;
    private String card_number;
    private String holder_name;
    private String comment;
    /** additional information for printing, not stored */
    private transient PaymentInfo paymentInfo;

    /**
     * The copy is a new unsaved payment without a ticket.
     */
    @Override
    public Payment clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares cashRegister and
            // paymentInfo with the original.
            Payment payment = (Payment) super.clone();
            // With id and version cleared, saveOrUpdate sees the copy as new and inserts a row
            // instead of updating the original's.
            payment.setId(null);
            payment.setVersion(null);
            // The copy starts without a ticket, so the caller must call setTicket before saving it
            // to link it to one.
            payment.ticket = null;
            return payment;
        } catch (CloneNotSupportedException ex) {
            // Payment implements Cloneable, so super.clone does not throw here; the checked
            // exception is wrapped only so clone need not declare it.
            throw new IllegalStateException(ex);
        }
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    /**
     * Books the payment on the active cash register of this till.
     */
    public void setActiveCash() {
        // Stores the register that is active at call time; if the active register changes later,
        // this payment stays on the earlier one.
        cashRegister = AppConfig.getInstance().getActiveCash();
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSerial() {
        return serial;
    }

    public void setSerial(Integer serial) {
        this.serial = serial;
    }

    public String getAuth_code() {
        return auth_code;
    }

    public void setAuth_code(String auth_code) {
        this.auth_code = auth_code;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getHolder_name() {
        return holder_name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public PaymentInfo getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(PaymentInfo paymentInfo) {
        this.paymentInfo = paymentInfo;
    }
}
