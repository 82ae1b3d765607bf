/*
 * Gathers the figures of one cash register's session for the close-cash report. The constructor
 * runs two queries once: the register's tickets with a number above zero, ordered by number, and
 * every payment booked on the register, each as a row of payment, ticket host and ticket user
 * name. It also takes the till name and the earliest open and latest close dates from the tickets.
 * Every getter but getCurrentRegister then works on these two lists in memory. Payments are
 * totalled per method, comment, user or till; ticket lines per tax, discount category or
 * accounting level, through the shared Sum accumulator.
 */
package org.drareria.tpv.payment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.drareria.format.Formats;
import org.drareria.hibernate.CashRegister;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Payment;
import org.drareria.hibernate.Tax;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.TicketLine;
import org.drareria.hibernate.formatters.AccountingLineFormatter;
import org.drareria.hibernate.formatters.DiscountLineFormatter;
import org.drareria.hibernate.formatters.PaymentsLineFormatter;
import org.drareria.hibernate.formatters.SalesLineFormatter;
import org.drareria.resources.AppConfig;

/**
 * The figures of one cash session for the close-cash (X/Z) report, read from the database: the
 * sales are the session's numbered tickets, the payments those booked on the session.
 */
public class PaymentsModel {

    /**
     * Kept in ticket-number order, so the first and last entries give the lowest and highest
     * ticket numbers.
     */
    private final List<Ticket> m_tickets;
    /** payment, host and user name of its ticket */
    private final List<Object[]> m_payments;
    private final Integer m_cashCloseNr;
    private String m_host = "";
    private Date m_dateStart;
    private Date m_dateEnd;

    @SuppressWarnings("unchecked")
    public PaymentsModel(CashRegister cash) {
        m_cashCloseNr = cash.getVisibleId();
        m_tickets = HibernateUtil.getSession()
                .createQuery("from Ticket t where t.parent = :cash and t.number > 0 order by t.number")
                .setParameter("cash", cash).list();
        // The left joins keep payments that have no ticket or whose ticket has no user; for those
        // the host or user name in the row is null.
        m_payments = HibernateUtil.getSession()
                .createQuery("select p, t.host, u.name from Payment p left join p.ticket t left join t.user u "
                        + "where p.cashRegister = :cash order by t.number")
                .setParameter("cash", cash).list();
        for (Ticket t : m_tickets) {
            // The host is taken from the first ticket in number order that has one; a later ticket
            // from another till does not change it.
            if (m_host.isEmpty() && t.getHost() != null) {
                m_host = t.getHost();
            }
            // Tickets without an open or close date are passed over; if none has one, the date
            // stays null.
            if (t.getDateOpen() != null && (m_dateStart == null || t.getDateOpen().before(m_dateStart))) {
                m_dateStart = t.getDateOpen();
            }
            if (t.getDateClose() != null && (m_dateEnd == null || t.getDateClose().after(m_dateEnd))) {
                m_dateEnd = t.getDateClose();
            }
        }
    }

    public Integer getCashCloseNr() {
        return m_cashCloseNr;
    }

    /**
     * @return the number of the cash register the host's latest ticket is booked on, or null
     */
    public Integer getCurrentRegister(String host) {
        // Only the newest ticket of the host by open date is fetched (setMaxResults(1)); an
        // unknown host gives an empty list and so null.
        List<?> nr = HibernateUtil.getSession()
                .createQuery("select t.parent.visibleId from Ticket t where t.host = :host order by t.dateOpen desc")
                .setParameter("host", host).setMaxResults(1).list();
        return nr.isEmpty() ? null : (Integer) nr.get(0);
    }

    /**
     * @return the till of the session's tickets, "" if it has none
     */
    public String getHost() {
        return m_host;
    }

    /**
     * @return when the first ticket was opened
     */
    public Date getDateStart() {
        return m_dateStart;
    }

    /**
     * @return when the last ticket was closed
     */
    public Date getDateEnd() {
        return m_dateEnd;
    }

    public int getPayments() {
        return m_payments.size();
    }

    public double getTotal() {
        double total = 0;
        for (Object[] p : m_payments) {
            total += amount(p);
        }
        return total;
    }

    /**
     * @return the total of each payment method (and comment, if paymentsByComment is "true")
     */
    public List<PaymentsLineFormatter> getPaymentLines() {
        return linesByMethod(null);
    }

    /**
     * @param hosts the tills, separated by commas
     * @return the payment lines of the payments made on these tills
     */
    public List<PaymentsLineFormatter> getPaymentLinesByHosts(String hosts) {
        // Commas with any spaces around them separate the names, so "till1 , till2" gives
        // {"till1", "till2"}; a payment with a null host is then never counted.
        return linesByMethod(new HashSet<String>(Arrays.asList(hosts.split("\\s*,\\s*"))));
    }

    private List<PaymentsLineFormatter> linesByMethod(Set<String> hosts) {
        // Read on each call, so a changed setting takes effect at the next report without
        // rebuilding the model.
        boolean byComment = "true".equals(AppConfig.getInstance().getProperty("paymentsByComment"));
        // The method and comment share one key, joined by a newline and split again below; the
        // TreeMap returns lines sorted by that key. A null comment becomes "", so it is summed
        // with empty comments. Example: cash 10.00, card 5.00, cash 2.50 give the lines card 5.00
        // and cash 12.50.
        Map<String, Double> sums = new TreeMap<String, Double>();
        for (Object[] p : m_payments) {
            if (hosts != null && !hosts.contains(p[1])) {
                continue;
            }
            String key = payment(p).getMethod();
            if (byComment) {
                key += "\n" + (payment(p).getComment() == null ? "" : payment(p).getComment());
            }
            Double sum = sums.get(key);
            sums.put(key, (sum == null ? 0 : sum) + amount(p));
        }
        List<PaymentsLineFormatter> lines = new ArrayList<PaymentsLineFormatter>();
        for (Map.Entry<String, Double> e : sums.entrySet()) {
            // The limit of 2 keeps any later newline inside the comment; without byComment the key
            // has no newline and key[1] would not exist, hence the guard below.
            String[] key = e.getKey().split("\n", 2);
            // The model's own host is given to every line, even when only some tills were asked
            // for.
            lines.add(new PaymentsLineFormatter(key[0], e.getValue(), null, m_host, null, null, byComment ? key[1] : null));
        }
        return lines;
    }

    /**
     * @return the single payments of each payment method
     */
    public HashMap<String, PaymentsLineFormatter[]> getPaymentGroups() {
        // Groups are built in the order of the payments' first appearance, but the returned
        // HashMap keeps no order of its own.
        Map<String, List<PaymentsLineFormatter>> groups = new LinkedHashMap<String, List<PaymentsLineFormatter>>();
        for (Object[] p : m_payments) {
            List<PaymentsLineFormatter> group = groups.get(payment(p).getMethod());
            if (group == null) {
                group = new ArrayList<PaymentsLineFormatter>();
                groups.put(payment(p).getMethod(), group);
            }
            // Each single payment keeps its user name and host from the query row.
            group.add(new PaymentsLineFormatter(payment(p).getMethod(), amount(p), (String) p[2], (String) p[1],
                    null, null, payment(p).getComment()));
        }
        HashMap<String, PaymentsLineFormatter[]> result = new HashMap<String, PaymentsLineFormatter[]>();
        for (Map.Entry<String, List<PaymentsLineFormatter>> e : groups.entrySet()) {
            result.put(e.getKey(), e.getValue().toArray(new PaymentsLineFormatter[0]));
        }
        return result;
    }

    /**
     * @return the payment total of each user (the user of the paid ticket), without a type
     */
    public List<PaymentsLineFormatter> getPaymentLinesByUser() {
        Map<String, Double> sums = new TreeMap<String, Double>();
        for (Object[] p : m_payments) {
            // Payments without a ticket or without a user are summed under "".
            String user = p[2] == null ? "" : (String) p[2];
            Double sum = sums.get(user);
            sums.put(user, (sum == null ? 0 : sum) + amount(p));
        }
        List<PaymentsLineFormatter> lines = new ArrayList<PaymentsLineFormatter>();
        for (Map.Entry<String, Double> e : sums.entrySet()) {
            lines.add(new PaymentsLineFormatter(null, e.getValue(), e.getKey(), m_host, null, null, null));
        }
        return lines;
    }

    private static Payment payment(Object[] p) {
        return (Payment) p[0];
    }

    private static double amount(Object[] p) {
        // A payment without an amount counts as 0 in every total.
        Double amount = payment(p).getAmount();
        return amount == null ? 0 : amount;
    }

    /**
     * @return the number of sales (numbered tickets)
     */
    public int getSales() {
        return m_tickets.size();
    }

    public double getSalesSubtotal() {
        double subtotal = 0;
        for (Ticket t : m_tickets) {
            subtotal += t.calculateSubTotal();
        }
        return subtotal;
    }

    public double getSalesTotal() {
        double total = 0;
        for (Ticket t : m_tickets) {
            total += t.calculateTotal();
        }
        return total;
    }

    public String printSalesSubtotal() {
        return Formats.CURRENCY.formatValue(getSalesSubtotal());
    }

    public Integer getMinTicketNum() {
        // Both are null when the session has no numbered tickets.
        return m_tickets.isEmpty() ? null : m_tickets.get(0).getNumber();
    }

    public Integer getMaxTicketNum() {
        return m_tickets.isEmpty() ? null : m_tickets.get(m_tickets.size() - 1).getNumber();
    }

    /**
     * @return the sales of each tax
     */
    public List<SalesLineFormatter> getSaleLines() {
        List<SalesLineFormatter> lines = new ArrayList<SalesLineFormatter>();
        // -1 takes every line, whatever its accounting levels.
        for (Map.Entry<Tax, Sum> e : byTax(-1).entrySet()) {
            lines.add(new SalesLineFormatter(e.getKey().getName(), e.getKey().getRate(), e.getValue().net, e.getValue().total));
        }
        return lines;
    }

    /**
     * @param levelMask accounting level bits
     * @return the sales of each tax of the products with any of these levels
     */
    public List<AccountingLineFormatter> getAccountingLines(int levelMask) {
        List<AccountingLineFormatter> lines = new ArrayList<AccountingLineFormatter>();
        for (Map.Entry<Tax, Sum> e : byTax(levelMask).entrySet()) {
            Sum s = e.getValue();
            // The tax amount is what the lines' gross total adds to their net.
            lines.add(new AccountingLineFormatter(e.getKey().getName(), e.getKey().getRate(), s.total - s.net,
                    s.discount, s.total, s.net, s.quantity));
        }
        return lines;
    }

    /**
     * @return the lines sold below their original price, by product category and tax
     */
    public List<DiscountLineFormatter> getDiscountLines() {
        Map<String, Map<Tax, Sum>> categories = new TreeMap<String, Map<Tax, Sum>>();
        for (Ticket t : m_tickets) {
            for (TicketLine line : t.getLines()) {
                // Lines without a discount are skipped, as are lines lacking an original or
                // selling price; a line sold above its original price has a negative discount and
                // is kept.
                if (discount(line) == 0) {
                    continue;
                }
                // The key is the category's visible id as text, "" without product or category; as
                // text keys they sort "10" before "9".
                String category = line.getProduct() == null || line.getProduct().getCategory() == null
                        ? "" : String.valueOf(line.getProduct().getCategory().getVisibleId());
                Map<Tax, Sum> taxes = categories.get(category);
                if (taxes == null) {
                    taxes = new LinkedHashMap<Tax, Sum>();
                    categories.put(category, taxes);
                }
                // Taxes within a category stay in the order they first appear.
                add(taxes, line);
            }
        }
        List<DiscountLineFormatter> lines = new ArrayList<DiscountLineFormatter>();
        for (Map.Entry<String, Map<Tax, Sum>> c : categories.entrySet()) {
            for (Map.Entry<Tax, Sum> e : c.getValue().entrySet()) {
                Sum s = e.getValue();
                lines.add(new DiscountLineFormatter(c.getKey(), e.getKey().getName(), e.getKey().getRate(),
                        s.total - s.net, s.discount, s.total, s.net, s.quantity));
            }
        }
        return lines;
    }

    /**
     * @param levelsMask accounting level bits
     * @return the sum of the sales of the products with any of these levels, the mask as category
     */
    public DiscountLineFormatter getSalesByAccountingLevel(int levelsMask) {
        Sum s = new Sum();
        for (Ticket t : m_tickets) {
            for (TicketLine line : t.getLines()) {
                // All matching lines go into one Sum, so taxes are mixed and the line gets no tax
                // name or rate.
                if (line.hasAccountingLevels(levelsMask)) {
                    s.add(line);
                }
            }
        }
        return new DiscountLineFormatter(String.valueOf(levelsMask), null, null, s.total - s.net, s.discount,
                s.total, s.net, s.quantity);
    }

    /**
     * @param levelMask only lines of products with any of these levels; -1 for all lines
     */
    private Map<Tax, Sum> byTax(int levelMask) {
        Map<Tax, Sum> taxes = new LinkedHashMap<Tax, Sum>();
        for (Ticket t : m_tickets) {
            for (TicketLine line : t.getLines()) {
                // -1 stands for no filter; any other mask is handed to the line to test.
                if (levelMask == -1 || line.hasAccountingLevels(levelMask)) {
                    add(taxes, line);
                }
            }
        }
        return taxes;
    }

    private static void add(Map<Tax, Sum> taxes, TicketLine line) {
        // The tax object is the map key, and a new Sum starts the first time a tax is met; the
        // LinkedHashMap keeps taxes in that order.
        Sum s = taxes.get(line.getTax());
        if (s == null) {
            s = new Sum();
            taxes.put(line.getTax(), s);
        }
        s.add(line);
    }

    /**
     * @return the gross amount taken off the line's original price
     */
    private static double discount(TicketLine line) {
        if (line.getPriceOrig() == null || line.getPriceSell() == null) {
            return 0;
        }
        // The price difference per unit times quantity, grossed up by the line's tax rate.
        // Example: original 10.00, sold 8.00, quantity 3, rate 0.21 give (10 - 8) * 3 * 1.21 =
        // 7.26.
        return (line.getPriceOrig() - line.getPriceSell()) * line.getAmount() * (1.0 + line.getTaxRate());
    }

    /**
     * Running totals of the lines added: net, gross, gross discount and quantity.
     */
    private static class Sum {
        double net;
        double total;
        double discount;
        double quantity;

        void add(TicketLine line) {
            net += line.calculateSubTotal();
            total += line.calculateTotal();
            discount += discount(line);
            quantity += line.getAmount();
        }
    }
}
