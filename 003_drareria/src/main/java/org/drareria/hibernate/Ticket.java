package org.drareria.hibernate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.criterion.Restrictions;
import org.drareria.basic.BasicException;
import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.tpv.payment.PaymentInfoNote;

@Entity
public class Ticket extends AbstractVisiblyIdentifiedHibernateObject<Ticket> {
    /** Serial ID */
    private static final long serialVersionUID = -4630478973482859840L;

    private Integer number;

    private Date dateOpen;

    private Date dateClose;

    private Date dateDueDelivery;

    private Date dateDelivered;

    private Customer customer;

    private CashRegister parent;

    private List<TicketLine> ticketlines = new ArrayList<>();

    private String host;

    private Place place;

    private List<Payment> payments = new ArrayList<>();

    private Boolean synched = false;

    private Integer status = 0;

    private Integer guests;

    private String orderCode;

    private String signature;

    private Long turnover;

    private Date updated_at;

    private Date created_at;

    // Status bit flags
    public static final Integer NORMAL = 0, SPLIT = 1,
            CLOSED = 2,
            ORDER = 4,
            DELIVERY = 8,
            DELIVERED = 16, UNLOCKED = 32,
            ERP = 64, UPDATED = 128, VOUCHER = 256,
            VOID = 512, VOIDING = 1024, TRAINING = 2048; // Training mode, set from the host name

    private final transient Logger logger = Logger.getLogger(Ticket.class
            .getName());

    private transient String valueCard;

    /**
     * Null means the value has not been set. This field is not persisted.
     */
    private transient Boolean toGo = null;

    private transient Boolean hasNegativeLines = null;

    private User user;

    private String comment;

    private Integer reference;

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateOpen() {
        return dateOpen;
    }

    public void setDateOpen(Date dateOpen) {
        this.dateOpen = dateOpen;
    }

    @Index(name = "date_close_idx", columnNames = "dateClose")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateClose() {
        return dateClose;
    }

    public void setDateClose(Date close) {
        this.dateClose = close;
    }

    @ManyToOne
    @JoinColumn(name = "customer_id")
    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateDelivered() {
        return dateDelivered;
    }

    public void setDateDelivered(Date dateDelivered) {
        this.dateDelivered = dateDelivered;
    }

    @Index(name = "indexDateDueDelivery", columnNames = { "dateDueDelivery" })
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateDueDelivery() {
        return dateDueDelivery;
    }

    public void setDateDueDelivery(Date dateDueDelivery) {
        this.dateDueDelivery = dateDueDelivery;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @ManyToOne
    public CashRegister getParent() {
        return parent;
    }

    public void setParent(CashRegister newparent) {
        parent = newparent;
    }

    /**
     * The line_index column keeps the list order. DELETE_ORPHAN deletes a line's row when it is
     * removed from this list.
     */
    @OneToMany(targetEntity = TicketLine.class, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @Cascade({ CascadeType.ALL, CascadeType.LOCK,
            CascadeType.DELETE_ORPHAN })
    @JoinColumn(name = "ticket_ticketline")
    @IndexColumn(name = "line_index")
    public List<TicketLine> getLines() {
        return ticketlines;
    }

    public void setLines(List<TicketLine> new_lines) {
        ticketlines = new_lines;
    }

    @ManyToOne
    @JoinColumn(name = "userid")
    public User getUser() {
        return user;
    }

    public void setUser(User us) {
        user = us;
    }

    @Override
    public int newVisibleId() throws BasicException {
        TicketCreationGenerator creationGenerator = new TicketCreationGenerator();
        try {
            HibernateUtil.getSession().save(creationGenerator);
        } catch (HibernateException ex) {
            logger.log(Level.ERROR, "creationGenerator save failed", ex);
            HibernateUtil.closeSession();
            throw new BasicException(ex);
        }

        return creationGenerator.getId();
    }

    public double calculateTaxes() {
        double taxes = 0;

        for (TicketLine line : getLines()) {
            if (line == null)
                continue;
            // A line's tax is its total minus its subtotal. For example, 12.10 minus 10.00 gives
            // 2.10.
            taxes += line.calculateTotal() - line.calculateSubTotal();
        }

        return taxes;
    }

    public double calculateSubTotal() {
        double subTotal = 0;

        if (getLines() == null)
            return 0;

        for (TicketLine line : getLines()) {
            if (line == null)
                continue;
            subTotal += line.calculateSubTotal();
        }

        return subTotal;
    }

    public double calculateTotal() {
        // This equals the sum of the line totals, because each line's tax is added back onto its
        // subtotal.
        return calculateSubTotal() + calculateTaxes();
    }

    public double calculateDebt() {
        // Only paperin and paperout payments count here.
        double sumNotes = 0.0;
        for (Payment payment : payments)
            if ("paperin".equals(payment.getMethod())
                    || "paperout".equals(payment.getMethod()))
                sumNotes += payment.getAmount();
        return sumNotes;
    }

    public double calculateTotalPayments() {
        double total = 0;
        for (Payment payment : payments)
            // discard topups.
            if (!"topup".equals(payment.getMethod()))
                total += payment.getAmount();
        return total;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;

        // The TRAINING flag follows the host: it is set for names starting with "TRA" and cleared
        // for any other name, including null.
        if (host != null && host.startsWith("TRA"))
            this.setStatusFlag(TRAINING);
        else
            this.unsetStatusFlag(TRAINING);
    }

    public Integer getNumber() {
        // An unnumbered ticket reports 0, never null.
        if (number == null)
            return 0;

        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void validate() throws BasicException {
        // getNumber maps null to 0, so this block runs for any ticket that has no number yet. Once
        // a ticket is numbered, validate changes nothing, including the signature.
        if (getNumber() == null || getNumber() == 0) {
            if (HibernateUtil.getInstance().getDbType().equals("postgresql"))
                setNumber(((Number) HibernateUtil.getSession().createSQLQuery(
                                "SELECT nextval('drareria_ticketnumber_sequence')").uniqueResult()).intValue());

            else {
                // Create the ticket number
                TicketIdGenerator idGen = new TicketIdGenerator();
                idGen.save();
                setNumber(idGen.getId());
            }

            // The number is assigned before the signature is generated, so generateSignature sees
            // the numbered ticket. An existing signature is never replaced.
            if (JSignatureGenerator.getInstance() != null)
                if (this.signature == null) {
                    this.signature = JSignatureGenerator
                            .getInstance().generateSignature(this);
            }
        }
    }

    /**
     * The payment side owns this relation through its ticket property, so addPayment must set it.
     */
    @OneToMany(targetEntity = Payment.class, mappedBy = "ticket")
    @Cascade({ CascadeType.SAVE_UPDATE, CascadeType.ALL,
            CascadeType.DELETE_ORPHAN })
    public List<Payment> getPayments() {
        return payments;
    }

    public void setPayments(List<Payment> payments) {
        this.payments = payments;
    }

    @ManyToOne
    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    @Override
    public Ticket clone() {
        Ticket ticket = cloneWithoutPayments();

        for (Payment p : this.payments) {
            Payment pClone = p.clone();
            ticket.addPayment(pClone);
        }
        return ticket;
    }

    public Ticket cloneWithoutPayments() {
        try {
            // super.clone copies field references only. The id, version, number, signature and
            // both lists are reset so the copy is saved as a new row, gets its own number and
            // signature in validate, and shares no collections with this ticket.
            Ticket ticket = (Ticket) super.clone();
            ticket.setId(null);
            ticket.setVersion(0);
            ticket.visibleId = this.newVisibleId();
            ticket.setSynched(false);
            ticket.setSignature(null);
            ticket.setNumber(null);
            ticket.setPayments(new ArrayList<>(payments.size()));
            ticket.setLines(new ArrayList<>(ticketlines.size()));

            // addLine points each cloned line's parent at the copy, not at this ticket.
            for (TicketLine line : ticketlines) {
                TicketLine lineClone = line.clone();
                ticket.addLine(lineClone);
            }

            return ticket;
        } catch (BasicException ex) {
            logger
                    .log(Level.WARN, "Creating visibleId failed when cloning ticket: " + ex.getMessage());
            return null;
        } catch (CloneNotSupportedException ex) {
            logger.log(Level.ERROR, "Ticket cloning failed", ex);
            return null;
        }
    }

    @Column(name = "synched", nullable = false)
    public Boolean isSynched() {
        return synched;
    }

    public void setSynched(Boolean synched) {
        this.synched = synched;
    }

    @Column(nullable = false, columnDefinition = "integer  default 0")
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusFlag(int flag) {
        if (status == null)
            status = 0;

        status |= flag;
    }

    public void toggleStatusFlag(Integer flag) {
        if (status == null)
            status = 0;
        // XOR flips the flag, setting it if clear and clearing it if set.
        status ^= flag;
    }

    public void unsetStatusFlag(Integer flag) {
        if (status == null)
            status = 0;

        status &= ~flag;
    }

    public boolean hasStatus(Integer status) {
        // The check is a bitwise AND, so several flags can be tested at once and any one of them
        // matches. hasStatus(NORMAL) is always false because NORMAL is 0.
        return ((status & this.status) > 0);
    }

    /**
     * Adds a payment to this ticket.
     * 
     * @param payment
     */
    public void addPayment(Payment payment) {
        this.payments.add(payment);
        // The payment's ticket must be set for the link to be persisted.
        payment.setTicket(this);
    }

    /**
     * Adds a ticket line to this ticket.
     * 
     * @param line
     */
    public void addLine(TicketLine line) {
        this.ticketlines.add(line);
        line.setParent(this);
    }

    public boolean hasMembercardPayment() {
        for (Payment p : payments) {
            // Matches any method that begins with "membercard".
            if (p.getMethod().startsWith("membercard"))
                return true;
        }
        return false;
    }

    public double retrievePaymentInfo() {
        double debt = 0.0, paid = 0.0;
        int i = getPayments().size();
        // Every payment's info is cleared first, so notes from an earlier call never survive.
        // Paperin and paperout amounts count as debt and everything else counts as paid.
        for (i = 0; i < payments.size(); i++) {
            this.payments.get(i).setPaymentInfo(null);
            if ("paperin".equals(this.payments.get(i).getMethod())
                    || "paperout".equals(this.payments.get(i).getMethod()))
                debt += this.payments.get(i).getAmount();
            else
                paid += this.payments.get(i).getAmount();
        }

        if (this.payments.isEmpty())
            return 0.0;

        if (debt > 0.0) {
            this.payments.get(0).setPaymentInfo(
                    new PaymentInfoNote("paid", paid));
            // After the loop i equals payments.size(), so this is the last payment. With a single
            // payment the "debt" note replaces the "paid" note set just above. For example, cash
            // 20 then paperin 5 puts paid 20 on the first payment, debt 5 on the last, and returns
            // 5.
            this.payments.get(i - 1).setPaymentInfo(
                    new PaymentInfoNote("debt", debt));
        }

        return debt;
    }

    @Transient
    public Boolean isVoided() {
        // A ticket counts as voided if it belongs to a register whose id starts with
        // CANCELLED_TICKETS_ or if it carries the VOID flag.
        return ((this.getParent() != null && this.getParent().getId().startsWith(
                "CANCELLED_TICKETS_")) || hasStatus(VOID));
    }

    @Transient
    public Boolean isVoiding() {
        return hasStatus(VOIDING);
    }

    @Transient
    public String getValueCard() {
        return valueCard;
    }

    public void setValueCard(String valueCard) {
        this.valueCard = valueCard;
    }

    public Integer getGuests() {
        return guests == null ? 0 : guests;
    }

    public void setGuests(Integer guests) {
        this.guests = guests;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String printPlaceName() {
        try {
            // A missing place gives "" instead of an exception.
            return getPlace().getName();
        } catch (NullPointerException e) {
            return "";
        }
    }

    public static Ticket getTicketByNumber(Integer iTicketNumber) {

        // Null and 0 mean "not numbered", so no query is made.
        if (iTicketNumber == null || iTicketNumber == 0)
            return null;

        return HibDAOFactory.getTicketDAO().getUnique(
                Restrictions.eq("number", iTicketNumber));
    }

    public static Ticket getTicketByVisibleID(Integer iTicketVisibleID) {
        Ticket t = HibDAOFactory.getTicketDAO().getUnique(
                Restrictions.eq("visibleId", iTicketVisibleID));
        // A ticket that is found but has no number yet (0) is returned as null, the same as a
        // missing one.
        return t != null
                && (t.getNumber() == null || t.getNumber().intValue() == 0) ? null
                : t;
    }

    public long overdueTime() {
        // Whole minutes since opening, truncated. For example, 90,000 ms gives 1. dateOpen must be
        // set.
        return (new Date().getTime() - dateOpen.getTime()) / (60 * 1000);
    }

    @Transient
    public boolean isEmpty() {
        return getLines().isEmpty();
    }

    public Date returnReservationDate() {
        // Returns the date of the first reservation found, or null when no line has one.
        for (TicketLine line : getLines()) {
            if (line.hasReservation()) {
                return line.getReservation().getReservationDate();
            }
        }
        return null;
    }

    public void updateAllReservationTimes(Date oDateRes) {
        for (TicketLine line : getLines()) {
            if (line.hasReservation()) {
                line.getReservation().setReservationDate(oDateRes);
            }
        }
    }

    public void setZipCodeRes(String zip_code) {
        for (TicketLine line : getLines()) {
            if (line.hasReservation()) {
                // The zip code is stored in the reservation's customer field on every line that
                // has a reservation.
                line.getReservation().setCustomer(zip_code);
            }
        }
    }

    public void setZipCode(String zip_code) {
        // Appends to the existing comment with ';'. For example, "late" and "1234" give
        // "late;1234".
        setComment(comment == null ? zip_code : comment + ';' + zip_code);
    }

    @Transient
    public String getzipCodeRes() {
        for (TicketLine line : getLines()) {
            if (line.hasReservation()) {
                String zip = line.getReservation().getCustomer();
                return zip == null ? "" : zip;
            }
        }
        return "";
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean hasReservations() {
        for (TicketLine line : getLines()) {
            if (line.hasReservation())
                return true;
        }
        return false;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getUpdated_at() {
        // Dates are copied on the way in and out, so callers cannot change the stored value.
        return updated_at != null ? new Date(updated_at.getTime()) : null;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at != null ? new Date(updated_at.getTime())
                : null;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreated_at() {
        return created_at != null ? new Date(created_at.getTime()) : null;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at != null ? new Date(created_at.getTime())
                : null;
    }

    public boolean hasProtectedLines() {
        for (TicketLine line : getLines()) {
            if (line.getProtect())
                return true;
        }
        return false;
    }

    @Transient
    public Boolean getToGo() {
        return toGo;
    }

    public void setToGo(Boolean toGo) {
        this.toGo = toGo;
    }

    @Transient
    public Boolean getHasNegativeLines() {
        return hasNegativeLines;
    }

    public void setHasNegativeLines(Boolean hasNegativeLines) {
        this.hasNegativeLines = hasNegativeLines;
    }

    public Long getTurnover() {
        return turnover;
    }

    public void setTurnover(Long turnover) {
        this.turnover = turnover;
    }

    public Integer getReference() {
        return reference;
    }

    public void setReference(Integer reference) {
        this.reference = reference;
    }

    @Transient
    public boolean isTraining() {
        return hasStatus(TRAINING);
    }
}
