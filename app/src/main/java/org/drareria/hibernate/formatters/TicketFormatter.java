package org.drareria.hibernate.formatters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.drareria.fiscal.SignatureFormatter;
import org.drareria.fiscal.SignatureFormatterFactory;
import org.drareria.format.Formats;
import org.drareria.hibernate.Payment;
import org.drareria.hibernate.Tax;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.TicketLine;
import org.drareria.tpv.payment.PaymentInfoMagcard;

/**
 * Wraps a Ticket for templates ($ticket) and fiscal signing. The taxes of a ticket are the taxes
 * of its lines (each line counted under its tax).
 */
public class TicketFormatter {

    private final Ticket ticket;

    public TicketFormatter(Ticket ticket) {
        this.ticket = ticket;
    }

    public Integer getNumber() {
        return ticket.getNumber();
    }

    /**
     * @return the closing date in the pattern and language, "" if the ticket is not closed
     */
    public String printDateClose(String pattern, String language, String country) {
        if (ticket.getDateClose() == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, new Locale(language, country)).format(ticket.getDateClose());
    }

    public String printSubTotal() {
        return Formats.CURRENCY.formatValue(ticket.calculateSubTotal());
    }

    public String printTax() {
        return Formats.CURRENCY.formatValue(ticket.calculateTaxes());
    }

    public String printTotal() {
        return Formats.CURRENCY.formatValue(ticket.calculateTotal());
    }

    /**
     * @return the ticket's fiscal signature for printing, or null without a fiscal country
     */
    public SignatureFormatter getSignature() {
        return SignatureFormatterFactory.getSignatureFormatter(ticket);
    }

    /**
     * @return the user of the ticket, or null
     */
    public UserFormatter getUser() {
        return ticket.getUser() == null ? null : new UserFormatter(ticket.getUser());
    }

    public List<TicketLineFormatter> getLines() {
        List<TicketLineFormatter> lines = new ArrayList<TicketLineFormatter>();
        for (TicketLine line : ticket.getLines()) {
            lines.add(new TicketLineFormatter(line));
        }
        return lines;
    }

    /**
     * @return the lines for a kitchen order
     */
    public List<KitchenLineFormatter> getKitchenLines() {
        List<KitchenLineFormatter> lines = new ArrayList<KitchenLineFormatter>();
        for (TicketLine line : ticket.getLines()) {
            lines.add(new KitchenLineFormatter(line));
        }
        return lines;
    }

    public List<PaymentFormatter> getPayments() {
        List<PaymentFormatter> payments = new ArrayList<PaymentFormatter>();
        for (Payment p : ticket.getPayments()) {
            payments.add(new PaymentFormatter(p));
        }
        return payments;
    }

    /**
     * @return one line a payment, to print its method's name and its amount
     */
    public List<PaymentsLineFormatter> getPaymentLines() {
        List<PaymentsLineFormatter> lines = new ArrayList<PaymentsLineFormatter>();
        String user = ticket.getUser() == null ? null : ticket.getUser().getName();
        for (Payment p : ticket.getPayments()) {
            lines.add(new PaymentsLineFormatter(p.getMethod(), p.getAmount(), user, ticket.getHost(), null, null, p.getComment()));
        }
        return lines;
    }

    /**
     * @return the card data of the payments that carry it (card payments just made)
     */
    public List<PaymentInfoMagcardFormatter> getCardPayments() {
        List<PaymentInfoMagcardFormatter> cards = new ArrayList<PaymentInfoMagcardFormatter>();
        for (Payment p : ticket.getPayments()) {
            if (p.getPaymentInfo() instanceof PaymentInfoMagcard) {
                cards.add(new PaymentInfoMagcardFormatter((PaymentInfoMagcard) p.getPaymentInfo()));
            }
        }
        return cards;
    }

    /**
     * @return the taxes of the lines, each once, in the order of the lines
     */
    public List<TaxFormatter> getTaxes() {
        List<TaxFormatter> taxes = new ArrayList<TaxFormatter>();
        for (Tax tax : sums().keySet()) {
            taxes.add(new TaxFormatter(tax));
        }
        return taxes;
    }

    /**
     * @return the gross total of the lines of this tax
     */
    public double getTotalByTax(TaxFormatter tax) {
        double[] sum = sums().get(tax.tax);
        return sum == null ? 0 : sum[1];
    }

    /**
     * @return the tax amount of the lines of this tax
     */
    public double getTaxSum(TaxFormatter tax) {
        double[] sum = sums().get(tax.tax);
        return sum == null ? 0 : sum[1] - sum[0];
    }

    public String printTotalByTax(TaxFormatter tax) {
        return Formats.CURRENCY.formatValue(getTotalByTax(tax));
    }

    public String printTaxSum(TaxFormatter tax) {
        return Formats.CURRENCY.formatValue(getTaxSum(tax));
    }

    /**
     * @return net and gross total of each tax's lines
     */
    private Map<Tax, double[]> sums() {
        Map<Tax, double[]> sums = new LinkedHashMap<Tax, double[]>();
        for (TicketLine line : ticket.getLines()) {
            if (line == null || line.getTax() == null) {
                continue;
            }
            double[] sum = sums.get(line.getTax());
            if (sum == null) {
                sum = new double[2];
                sums.put(line.getTax(), sum);
            }
            sum[0] += line.calculateSubTotal();
            sum[1] += line.calculateTotal();
        }
        return sums;
    }
}
