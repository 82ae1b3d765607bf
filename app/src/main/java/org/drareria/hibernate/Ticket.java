/*
 * Maps a sales ticket to the ticket table, with its lines, payments, customer, place and owning
 * cash register, and derives net, tax and gross totals from the lines and payment sums from the
 * payments. The status column is a bit set of the flag constants, and setHost keeps the TRAINING
 * flag in step with the host name. validate() gives an unnumbered ticket its number, from a
 * database sequence on PostgreSQL or a generator row elsewhere, and then a signature. The clone
 * methods build unsaved copies, and clearPayments detaches payments and asks payment gateways to
 * cancel card and credit ones, writing each outcome to the audit log.
 */
package org.drareria.hibernate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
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
import org.hibernate.annotations.OrderBy;
import org.hibernate.criterion.Restrictions;
import org.drareria.basic.BasicException;
import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.format.Formats;
import org.drareria.gui.panels.JFrmTPV;
import org.drareria.tpv.config.JPanelConfigPayment;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.payment.MagCardReader;
import org.drareria.tpv.payment.PaymentGateway;
import org.drareria.tpv.payment.PaymentGatewayFac;
import org.drareria.tpv.payment.PaymentInfoNote;

@Entity
@Table(name = "ticket", indexes = @Index(name = "indexDateDueDelivery", columnList = "dateDueDelivery"))
public class Ticket extends AbstractVisiblyIdentifiedHibernateObject<Ticket> implements Cloneable, Auditable {

    private static final long serialVersionUID = -4630478973482859840L;
    
    
    /**
     * Null until validate() assigns a number; getNumber reads null as 0, so 0 means "not yet
     * numbered".
     */
    private Integer number;
    private Date dateOpen;
    private Date dateClose;
    private Date dateDueDelivery;
    private Date dateDelivered;
    private Customer customer;
    /**
     * The owning cash register; isVoided, isCancelled and inActiveCash all judge the ticket by
     * this reference.
     */
    private CashRegister parent;
    /**
     * Starts as an empty list so addLine works on a new ticket; setLines replaces the whole list.
     */
    private List<TicketLine> ticketlines = new ArrayList<TicketLine>();
    private String host;
    private Place place;
    private List<Payment> payments = new ArrayList<Payment>();
    private Boolean synched = false;
    /**
     * Bit set built from the flag constants below; starts at 0, meaning no flag is set.
     */
    private Integer status = 0;
    private Integer guests;
    private String orderCode;
    private String signature;
    private Long turnover;
    private Integer reference;
    
    /**
     * updated_at Date of last modification of this record, incl. related
     * records
     */
    private Date updated_at;
    
    /**
     * created_at Date of initial record creation
     */
    private Date created_at;    

    
    /*
    * Ticket types
     */
    public static final Integer NORMAL = 0;
    /**
     * Each flag is a distinct power of two, so flags combine with OR: CLOSED | ORDER is 2 | 4 = 6.
     * NORMAL is 0, so hasStatus(NORMAL) can never be true, because 0 & x is 0.
     */
    public static final Integer SPLIT = 1;
    public static final Integer CLOSED = 2;
    public static final Integer ORDER = 4;
    public static final Integer DELIVERY = 8;
    public static final Integer DELIVERED = 16;
    public static final Integer UNLOCKED = 32;
    public static final Integer ERP = 64;
    public static final Integer UPDATED = 128;
    public static final Integer VOUCHER = 256;
    public static final Integer VOID = 512;
    public static final Integer VOIDING = 1024;
    public static final Integer TRAINING = 2048;  
    
    /**
     * Transient and final, so the logger is neither persisted nor serialized with the ticket.
     */
    private final transient Logger logger = Logger.getLogger(Ticket.class.getName());

    private transient String valueCard;
    
    
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateOpen() {
        return dateOpen;
    }

    public void setDateOpen(Date dateOpen) {
        this.dateOpen = dateOpen;
    }

    /**
     * @return the dateClose
     */
    @org.hibernate.annotations.Index(name = "date_close_idx", columnNames = "dateClose")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateClose() {
        return dateClose;
    }

    /**
     * @param close the dateClose to set
     */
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
        this.parent = newparent;
    }
     
    /**
     * Lines load eagerly through a separate select, and every operation cascades to them. A line
     * removed from the list is deleted as an orphan. The order is created_at, then line_index,
     * then id, so lines created at the same moment keep the index that addLine gave them.
     */
    @OneToMany(targetEntity = TicketLine.class, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @Cascade(value = {
        CascadeType.ALL, CascadeType.LOCK, CascadeType.DELETE_ORPHAN
    })
    @JoinColumn(name = "ticket_ticketline")
    @OrderBy(clause = "created_at asc, line_index, id")
    public List<TicketLine> getLines() {
        return ticketlines;
    }

    public void setLines(List<TicketLine> new_lines) {
        this.ticketlines = new_lines;
    }

    @ManyToOne
    @JoinColumn(name = "userid")
    public User getUser() {
        return user;
    }

    public void setUser(User us) {
        user = us;
    }

    /**
     * Saves a new TicketCreationGenerator row and returns the id Hibernate assigned on save. On a
     * HibernateException the method logs it, closes the session and rethrows it wrapped in a
     * BasicException.
     */
    public int newVisibleId() throws BasicException {
        TicketCreationGenerator creationGenerator = new TicketCreationGenerator();
        try {
            HibernateUtil .getSession().save(creationGenerator);     
        } catch(HibernateException ex){
            logger.log(Level.ERROR, "creationGenerator save failed", ex);
            HibernateUtil .closeSession();
            throw new BasicException(ex);
        }            
        return creationGenerator.getId();
    }
    
    
    /**
     * Set additional Information for Tickets or Tills
     */
    private User user;    
    private String comment;    
    
    /**
     * Compute all the invoice taxes that are applied to the invoice.
     *
     * @return All the applied taxes
     */
    public double calculateTaxes() {
        // Tax per line is its gross total minus its net subtotal, and null lines are skipped. A
        // line with total 11.90 and subtotal 10.00 adds 1.90.
        double taxes = 0;
        for (TicketLine line : getLines()) {
            if (line == null) {
                continue;
            }
            taxes += line.calculateTotal() - line.calculateSubTotal();
        }
        return taxes;
    }

    /**
     * Returns the net value of the invoice. Taxes not included.
     *
     * @return Net value of the invoice.
     */
    public double calculateSubTotal() {
        // With no list the net value is 0; null entries in the list add nothing.
        if (getLines() == null) {
            return 0;
        }
        double subTotal = 0;
        for (TicketLine line : getLines()) {
            if (line == null) {
                continue;
            }
            subTotal += line.calculateSubTotal();
        }
        return subTotal;
    }

    /**
     * Returns the gross value of the invoice. Taxes included.
     *
     * @return Gross value of the invoice
     */
    public double calculateTotal() {
        // Net plus tax, which comes to the sum of the line totals: 10.00 + 1.90 = 11.90.
        return calculateSubTotal() + calculateTaxes();
    }

    /**
     * Only payments whose method is "paperin" or "paperout" are summed, with their stored signs.
     * Every other method is ignored.
     */
    public double calculateDebt() {
        double debt = 0;

        for (Payment payment : payments) {
            if ("paperin".equals(payment.getMethod()) || "paperout".equals(payment.getMethod())) {
                debt += payment.getAmount();
            }
        }
        return debt;
    }

    /**
     * Calculate the total amount of payments. Topups are not included
     *
     * @return Sum of all payments or 0.0 if no payments.
     */
    public double calculateTotalPayments() {
        double total = 0.0;

        // Every method except "topup" counts, including "paperin" and "paperout". An empty list
        // gives 0.0.
        for (Payment payment : payments) {
            if (!"topup".equals(payment.getMethod())) {
                total += payment.getAmount();
            }
        }

        return total;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;

        // A host starting with "TRA" sets the TRAINING flag, and any other host, null included,
        // clears it. The flag therefore follows the most recent host set.
        if (host != null && host.startsWith("TRA"))
            this.setStatusFlag(TRAINING);
        else
            this.unsetStatusFlag(TRAINING);
    }

    public Integer getNumber() {
        // Reads a null number as 0, so callers only need to test for 0.
        if(this.number==null){
            return 0;
        }
        return this.number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    
    
    /**
     * Assigns a number and a signature once, only to a ticket whose number is 0. PostgreSQL takes
     * the next value of a database sequence; other databases take the id of a newly saved
     * TicketIdGenerator. The signature is generated after the number is set, only when a generator
     * instance exists and no signature is present.
     */
    public void validate() throws BasicException {
        // A ticket that already has a number is left unchanged
        if (getNumber() == null || getNumber() == 0) {
            if (HibernateUtil.getInstance().getDbType().equals("postgresql")) {
                // The query result is cast to Number and narrowed with intValue(), so any numeric
                // type the driver returns is accepted.
                setNumber(((Number) HibernateUtil .getSession().createSQLQuery("SELECT nextval('drareria_ticketnumber_sequence')").uniqueResult()).intValue());                    
            } else {
                TicketIdGenerator idGen = new TicketIdGenerator();
                idGen.save();
                setNumber(idGen.getId());
            }
            if (JSignatureGenerator.getInstance() != null && this.signature == null){
                this.signature = JSignatureGenerator.getInstance().generateSignature(this);
            }        
        }
    }

    /**
     * Payment owns the foreign key through its ticket property, which is why addPayment also sets
     * payment.setTicket(this).
     */
    @OneToMany(targetEntity = Payment.class, mappedBy = "ticket")
    @Cascade(value = {
        CascadeType.SAVE_UPDATE, CascadeType.ALL, CascadeType.DELETE_ORPHAN
    })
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

    /**
     * Like cloneWithoutPayments, with copies of the payments; null where that gives null.
     */
    @Override
    public Ticket clone() {
        // A null from cloneWithoutPayments is passed on unchanged.
        Ticket ticket = cloneWithoutPayments();
        if (ticket == null) {
            return null;
        }
        // Each copy goes through addPayment, so it points to the new ticket and not to this one.
        for (Payment p : payments) {
            ticket.addPayment(p.clone());
        }
        return ticket;
    }

    /**
     * The copy is a new unsaved ticket. It has no id, version 0, a fresh visibleId, synched false
     * and no number or signature, so validate() numbers and signs it. Returns null if the visibleId
     * cannot be created or cloning fails.
     */
    public Ticket cloneWithoutPayments() {
        try {
            // super.clone() is shallow, so the copy shares this ticket's lists until the lines
            // below replace them.
            Ticket ticket = (Ticket) super.clone();
            ticket.setId(null);
            ticket.setVersion(0);
            // newVisibleId saves a generator row; if it throws BasicException, the catch below
            // logs a warning and the method returns null.
            ticket.visibleId = newVisibleId();
            ticket.setSynched(false);
            ticket.setNumber(null);
            ticket.setSignature(null);
            // New lists keep the copy from sharing collections with the original. Each line is
            // cloned and re-added through addLine, which renumbers line_index from 0 and sets the
            // parent to the copy. Payments stay empty here.
            ticket.setPayments(new ArrayList<Payment>(payments.size()));
            ticket.setLines(new ArrayList<TicketLine>(ticketlines.size()));
            for (TicketLine line : ticketlines) {
                ticket.addLine(line.clone());
            }
            return ticket;
        } catch (BasicException ex){
            logger.log(Level.WARN, "Creating visibleId failed when cloning ticket: " + ex.getMessage());
        } catch (CloneNotSupportedException ex) {
            logger.log(Level.ERROR, "Ticket cloning failed", ex);
            
        }
        return null;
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

    /**
     * A null status counts as 0. Setting DELIVERY (8) on status 6 gives 14.
     */
    public void setStatusFlag(int flag) {
        if (status == null) {
            status = 0;
        }
        status |= flag;
    }

    /**
     * XOR flips the given bits: status 14 toggled with ORDER (4) gives 10, and toggling again
     * gives 14.
     */
    public void toggleStatusFlag(Integer flag) {
        if (status == null) {
            status = 0;
        }
        status ^= flag;
    }

    /**
     * AND with the complement clears only the given bits: status 14 unset with CLOSED (2) gives
     * 12.
     */
    public void unsetStatusFlag(Integer flag) {
        if (status == null) {
            status = 0;
        }
        status &= ~flag;
    }
    
    /**
     * The parameter shadows the field, so this.status is the stored value. The result is true if
     * any bit of the argument is set. With status 2, hasStatus(CLOSED | VOID) is true.
     */
    public boolean hasStatus(Integer status) {
        return ((status & this.status) > 0);
    }

    /**
     * Links both sides so the mappedBy association is written from the Payment side.
     */
    public void addPayment(Payment payment) {
        payments.add(payment);
        payment.setTicket(this);
    }
    
    /**
     * Sets both sides, so the line's parent matches the list that holds it; the line's place is
     * the end of the list.
     */
    public void addLine(TicketLine line) {
        // The index is the list size before adding, so the third line added gets index 2.
        line.setLine_index(ticketlines.size());
        ticketlines.add(line);
        line.setParent(this);
    }

    /**
     * A prefix match, so any method beginning with "membercard" counts.
     */
    public boolean hasMembercardPayment() {
        for (Payment p : payments) {
            if (p.getMethod().startsWith("membercard")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each payment is detached, and card or credit payments are sent to their gateway for
     * cancellation, before the list is emptied. The removed payments are then orphans under the
     * cascade on getPayments.
     */
    public void clearPayments() {
        for (Payment p : payments) {
            p.setTicket(null);
            cancelCardPayment(p);
            cancelCreditPayment(p);
        }
        payments.clear();
    }
    
    /**
     * Writes one semicolon-separated audit entry per line, then one for the ticket with its net
     * subtotal and place name.
     */
    public void auditDeletion(User oUser) {
        for (TicketLine line : getLines()) {
            Logger.getLogger("audit").info(oUser.getName() + ";Ticketline deleted;parent:" + line.getParent().getId() + ";" + line.getDescription() + ";" + line.getAmount() + ";" + line.printPlace() + ";" + Formats.FormatsTIMESTAMP.TIMESTAMP.formatValue(line.getCreated_at()));
        }
        Logger.getLogger("audit").info(oUser.getName() + ";Open ticket deleted;" + this.getId() + ";" + calculateSubTotal() + ";" + printPlaceName());
    }    


    /**
     * Acts only on "magcard", "magcardrefund" and "cardtip" payments. The gateway is picked by
     * converting the "payment.gateway" property to a Gateways constant with valueOf. The audit
     * entry is written whether or not cancellation succeeds, and the amount is logged as
     * -|amount|, so 12.5 and -12.5 both appear as -12.5.
     */
    public void cancelCardPayment(Payment p) {
        if (p != null && ("magcard".equals(p.getMethod()) || "magcardrefund".equals(p.getMethod()) || "cardtip".equals(p.getMethod()))) {
        // Stays empty on success, so the audit text reads "Card payment voided"; on failure it
        // reads "Card payment could not be voided".
        String nosuccess = "";
        PaymentGateway pg = PaymentGatewayFac.getPaymentGateway(JPanelConfigPayment.Gateways.valueOf(AppConfig.getInstance().getProperty("payment.gateway")), AppConfig.getInstance());
        if (!pg.cancelPayment(p)) {
            logger.error("Could not cancel card payment, AuthCode: " + p.getAuth_code());
            nosuccess = "could not be ";
        }
        Logger.getLogger("audit").info("CardType:" + p.getComment() + ";" + "Card payment " + nosuccess + "voided;Receipt:" + this.getNumber() + ";" + "AuthCode: " + p.getAuth_code() + ";" + "Amount: " + -Math.abs(p.getAmount()) + ";" + "CardNr:" + p.getCard_number());
    }    
}

    /**
     * Acts only on "creditredeem" payments and always uses the CREDIT gateway, whatever
     * "payment.gateway" is set to.
     */
    public void cancelCreditPayment(Payment p) {
        if (p != null && "creditredeem".equals(p.getMethod())) {
            String nosuccess = "";
            PaymentGateway pg = PaymentGatewayFac.getPaymentGateway(JPanelConfigPayment.Gateways.CREDIT, AppConfig.getInstance());
            if (!pg.cancelPayment(p)) {
                logger.error("Could not cancel credit  redeem, AuthCode: " + p.getAuth_code());
                nosuccess = "could not be ";
            }
            Logger.getLogger("audit").info("Credit redeem " + nosuccess + "voided" + ";" + "AuthCode: " + p.getAuth_code() + ";" + "Amount: " + -Math.abs(p.getAmount()));
        }
    }    
    
    /**
     * Retrieve additional information from payment note
     *
     * @return the summed debt of the payments
     */
    public double retrievePaymentInfo() {
        // Clears every payment's info note, then sums "paperin"/"paperout" amounts as debt and all
        // other amounts as paid. When debt is positive, the first payment gets a "paid" note and
        // the last gets a "debt" note, since the loop leaves i equal to the size. For payments
        // cash 20 and paperin 5, the notes are paid 20 and debt 5, and the method returns 5. With
        // a single payment the debt note replaces the paid note.
        double debt = 0;
        double paid = 0;
        
        int i;
        getPayments();
        for (i = 0; i < payments.size(); i++) {
            payments.get(i).setPaymentInfo(null);
            if ("paperin".equals(payments.get(i).getMethod()) || "paperout".equals(payments.get(i).getMethod())) {
                debt += payments.get(i).getAmount();
            } else {
                paid += payments.get(i).getAmount();
            }
        }

        if (payments.isEmpty()) {
            return 0;
        }
        if (debt > 0.0) {
            // Writing Paid;
            payments.get(0).setPaymentInfo(new PaymentInfoNote("paid", paid));

            // Writing Debt
            payments.get(i - 1).setPaymentInfo(new PaymentInfoNote("debt", debt));
        }
        return debt;
    }

    /**
     *
     * @return true if this ticket is a cancelled entry.
     */
    @Transient
    public Boolean isCancelled() {
        // True when the parent register's id starts with "CANCELLED_TICKETS_" or the VOID flag is
        // set.
        return this.getParent().getId().startsWith("CANCELLED_TICKETS_") || hasStatus(Ticket.VOID);
    }

    @Transient
    public Boolean isVoided() {
        // Same test as isCancelled, except that a ticket with no parent is judged by the VOID flag
        // alone.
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

    
    
    @Transient     
    public MagCardReader getCreditCard() {
        // The card reader is transient, so it is never persisted.
        return creditCardReader;
    }

    public void setCreditCard(MagCardReader creditCardReader) {
        this.creditCardReader = creditCardReader;
    }   
    
    private transient MagCardReader creditCardReader;
    
    public Integer getGuests() {
        // A null guest count reads as 0.
        return guests==null ? 0 : guests;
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
    
    /**
     * Returns an empty string when no place is set, because the NullPointerException from
     * getPlace().getName() is caught.
     */
    public String printPlaceName() {
        try {
            return getPlace().getName();
        } catch (NullPointerException e) {
            return "";
        }
    }
    
    
    /**
     * get Ticket by its increasing number
     * @param iTicketNumber
     * @return 
     */
    public static Ticket getTicketByNumber(Integer iTicketNumber) {
        // Null or 0 returns null without a query, since 0 is what an unnumbered ticket reports.
        if (iTicketNumber == null || iTicketNumber == 0) {
            return null;
        }
        return HibDAOFactory.getTicketDAO().getUnique(Restrictions.eq("number", iTicketNumber));
    }

    /**
     * get Ticket by its visible_id
     * @param iTicketVisibleID
     * @return 
     */
    public static Ticket getTicketByVisibleID(Integer iTicketVisibleID) {
        // A match that has no number yet, meaning it was never validated, is treated as not found.
        Ticket t = HibDAOFactory.getTicketDAO().getUnique(Restrictions.eq("visibleId", iTicketVisibleID));
        if (t != null && (t.getNumber() == null || t.getNumber() == 0)) {
            t = null;
        }        
        return t;
    }    
    
    /**
     * Check, if this ticket is readable by the current user or for all rights
     * @param oUser
     * @return
     */
    public boolean hasAccess(User oUser) {
        // Access is denied only when all three hold: restriction is on, the user lacks
        // "Perm.AccessAllTickets", and the user is not the ticket's user.
        if (AppConfig.getInstance().restrictTicketAccess() && (!oUser.hasPermission("Perm.AccessAllTickets")) && (!oUser.equals(this.getUser()))) {
            return false;
        } else {
            return true;
        }
    }    

    /**
     *
     * @return minutes since ticket was opened
     */
    public long overdueTime() {
        // Integer division truncates: a ticket opened 150 seconds ago gives 2.
        return ((new Date().getTime() - this.dateOpen.getTime()) / 60000);
    }

    /**
     * Check, if a ticket is over due and can only be accessed with special
     * rights
     *
     * @return
     */
    @Transient
    public boolean isOverdue() {
        // The check applies only when the configured lock value is at least 10 and the active user
        // lacks "Perm.EditOverdueTickets". A ticket is then overdue if it has lines and its open
        // minutes exceed that value. With a value of 30, a ticket opened 45 minutes ago with one
        // line is overdue.
        if (AppConfig.getInstance().lockOverdueTickets() >= 10 && !JFrmTPV.getActiveUser().hasPermission("Perm.EditOverdueTickets")) {
            return (overdueTime() > AppConfig.getInstance().lockOverdueTickets() && !this.getLines().isEmpty());
        } else {
            return false;
        }
    }   
    
    /**
     *
     * @return true if this ticket has no lines
     */
    @Transient
    public boolean isEmpty() {
        return(this.getLines().isEmpty());
    }
    
    /**
     * Returns the date of the first line that has a reservation, or null if none does.
     */
    public Date returnReservationDate() {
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

    /**
     * Stores the zip code in the reservation's customer field on every line that has a
     * reservation.
     */
    public void setZipCodeRes(String zip_code) {
        for (TicketLine line : getLines()) {            
            if (line.hasReservation()) {
                line.getReservation().setCustomer(zip_code);
            }            
        }
    }

    public void setZipCode(String zip_code) {
        // Appends to the comment with a ';' separator: comment "A" plus "12345" becomes "A;12345";
        // a null comment becomes the zip alone.
        setComment((this.comment==null ? zip_code : this.comment+';'+zip_code));
    }

    
    @Transient
    public String getzipCodeRes() {
        // Reads from the first line with a reservation; returns "" when there is none or its value
        // is null.
        for (TicketLine line : getLines()) {            
            if (line.hasReservation()) {
                String zip = line.getReservation().getCustomer();
                return ( zip==null ? "" : zip );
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
            if (line.hasReservation()) {
                return true;
            }            
        }   
        return false;
    }
    
    /**
     * Any exception, such as one from a null parent, gives false.
     */
    public boolean inActiveCash() {
        try {
            return this.getParent().equals(AppConfig.getInstance().getActiveCash());
        } catch(Exception e) {
            return false;
        }
    }        

    @Temporal(TemporalType.TIMESTAMP)
    public Date getUpdated_at() {
        // Both accessors copy the Date, so a caller changing the returned or passed object does
        // not change the stored timestamp.
        return updated_at != null ? new Date(updated_at.getTime()) : null;
    }

    @Override
    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at != null ? new Date(updated_at.getTime()) : null;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreated_at() {
        return created_at != null ? new Date(created_at.getTime()) : null;
    }

    @Override
    public void setCreated_at(Date created_at) {
        this.created_at = created_at != null ? new Date(created_at.getTime()) : null;
    }    
    
    /**
     * True as soon as one line reports getProtect().
     */
    public boolean hasProtectedLines() {
        for (TicketLine line : getLines()) {            
            if (line.getProtect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Transient, so the value is not persisted; null means it was never set.
     */
    private transient Boolean toGo = null;

    @Transient
    public Boolean getToGo() {
        return toGo;
    }
  
    public void setToGo(Boolean toGo) {
        this.toGo = toGo;
        
    }

    /**
     * Transient and never computed in this class; it holds only what setHasNegativeLines stored.
     */
    private transient Boolean hasNegativeLines = null;

    @Transient
    public Boolean getHasNegativeLines() {
        return hasNegativeLines;
    }

    public void setHasNegativeLines(Boolean hasNegativeLines) {
        this.hasNegativeLines = hasNegativeLines;
    }

    public Long getTurnover() {
        return this.turnover;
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

    /**
     * Reflects the flag that setHost maintains from the host name.
     */
    @Transient
    public boolean isTraining() {
        return hasStatus(TRAINING);
    }
}
