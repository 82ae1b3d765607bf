/*
 * Wraps a single ticket line and presents its prices, texts, taxes, status and reservation times
 * for ticket and order templates. The print methods build plain text, and the matching get methods
 * that return String pass that text through StringUtils.encodeXML. The prints variants use the
 * DOUBLE2 format where the print variants use CURRENCY. A line comment is split at the first "#"
 * into a public part and a private part. The order-screen setters change the wrapped line itself,
 * and the reservation helpers return an empty string when a time cannot be formatted.
 */
package org.drareria.hibernate.formatters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.drareria.format.Formats;
import org.drareria.hibernate.Reservation;
import org.drareria.hibernate.Tax;
import org.drareria.hibernate.TicketLine;
import org.drareria.tpv.modifier.Modifiers;
import org.drareria.tpv.util.StringUtils;

public class TicketLineFormatter {

    protected final TicketLine line;
    /**
     * Left null by the one-argument constructor.
     */
    private final Modifiers mod;
    protected Logger logger = Logger.getLogger(TicketLine.class.getName());
    /**
     * Receives the level messages written by log(int).
     */
    protected Logger debugLogger = Logger.getLogger("debuglineprint");
    /**
     * Receives the semicolon-separated records written by logLine().
     */
    protected Logger contentLogger = Logger.getLogger("printer.ticket.line");

    /**
     * @param l the line to set
     */
    public TicketLineFormatter(TicketLine l) {
        line = l;
        mod = null;
    }

    /**
     * @param l the line to set
     */
    public TicketLineFormatter(TicketLine l, Modifiers m) {
        line = l;
        mod = m;
    }

    public Double getPriceSell() {
        return line.getPriceSell();
    }

    public String printPriceSell() {
        return Formats.CURRENCY.formatValue(line.getPriceSell());
    }

    public String printsPriceSell() {
        return Formats.DOUBLE2.formatValue(line.getPriceSell());
    }

    public String printTaxRate() {
        return Formats.PERCENT.formatValue(line.getTaxRate());
    }

    public Double getTotal() {
        return line.calculateTotal();
    }

    public String printTotal() {
        return Formats.CURRENCY.formatValue(line.calculateTotal());
    }

    public String printsTotal() {
        return Formats.DOUBLE2.formatValue(line.calculateTotal());
    }

    public String printSubTotal() {
        return Formats.CURRENCY.formatValue(line.calculateSubTotal());
    }

    public Double getSubTotal() {
        return line.calculateSubTotal();
    }

    public String printsSubTotal() {
        return Formats.DOUBLE2.formatValue(line.calculateSubTotal());
    }

    public String getGrossPriceSell() {
        // Gross price is the net price times one plus the rate, with the rate as a fraction: 10.0
        // at a rate of 0.21 gives 12.1.
        return Formats.CURRENCY.formatValue(line.getPriceSell() * (1.0 + line.getTaxRate()));
    }

    public String printPriceSellTax() {
        return Formats.CURRENCY.formatValue(line.getPriceSell() * (1.0 + line.getTaxRate()));
    }

    public Double getPriceSellTax() {
        return line.getPriceSell() * (1.0 + line.getTaxRate());
    }

    public String printsPriceSellTax() {
        return Formats.DOUBLE2.formatValue(line.getPriceSell() * (1.0 + line.getTaxRate()));
    }

    public boolean isProductCom() {
        if (line.getProduct() != null) {
            return line.getProduct().isCom();
        }
        return false;
    }

    public String printDescription() {
        return line.getDescription() == null ? "" : line.getDescription();
    }

    public String printDescriptionWithComment() {
        // The test uses the whole comment, so a comment of "#note" still appends " - " followed by
        // an empty public part.
        if (!printComment().isEmpty()) {
            return printDescription() + " - " + printPubComment();
        } else {
            return printDescription();
        }
    }

    public String getDescriptionWithComment() {
        // Mirrors printDescriptionWithComment, but every part is XML-encoded.
        if (getComment().isEmpty()) {
            return getDescription();
        } else {
            return getDescription() + " - " + getPubComment();
        }
    }

    public String getDescription() {
        return StringUtils.encodeXML(printDescription());
    }

    /**
     * prints whole comment, comes in the form "blabla # secret stuff"
     * @return
     */
    public String printComment() {
        return line.getComment() == null ? "" : line.getComment();
    }

    public String getComment() {
        return StringUtils.encodeXML(printComment());
    }

    /**
     * prints the comment string, but only up to a "#" sign (public part of the comment)
     * @return
     */
    public String printPubComment() {
        try {
            // "Table 4 # vip" gives "Table 4", and "#abc" gives an empty string. A comment of only
            // "#" splits into an empty array, so the index fails and the catch returns "".
            return printComment().split("#")[0].trim();
        } catch (Exception e) {
            return "";
        }
    }

    public String getPubComment() {
        return StringUtils.encodeXML(printPubComment());
    }

    /**
     * prints the comment string, but only what is after a "#" sign (private part of the comment)
     * @return
     */
    public String printPrivComment() {
        try {
            // Only the text between the first and second "#" is kept: "a # b # c" gives "b". With
            // no "#" there is no second element, so the catch returns "".
            return printComment().split("#")[1].trim();
        } catch (Exception e) {
            return "";
        }
    }

    public String getPrivComment() {
        return StringUtils.encodeXML(printPrivComment());
    }

    public String getModifiers() {
        // Uses the Modifiers singleton, not the instance passed to the constructor.
        return Modifiers.getInstance().getDisplayNames(line);
    }

    public Double getAmount() {
        return line.getAmount();
    }

    public List<TaxFormatter> getTaxes() {
        Set<Tax> taxes = line.getTaxes();
        // Builds one TaxFormatter per tax, in the set's iteration order.
        ArrayList<TaxFormatter> tfList = new ArrayList<TaxFormatter>(taxes.size());
        Iterator<Tax> it = taxes.iterator();
        Tax tax;
        while (it.hasNext()) {
            tax = it.next();
            tfList.add(new TaxFormatter(tax));
        }
        return tfList;
    }

    public String getTaxName() {
        return StringUtils.encodeXML(line.getTax().getName());
    }

    public Double getTaxRate() {
        return line.getTaxRate();
    }

    public TaxFormatter getTax() {
        return new TaxFormatter(line.getTax());
    }

    public Integer getCategoryVisibleId() {
        // A line without a product reports category 0.
        return line.getProduct() != null ? line.getProduct().getCategory().getVisibleId().intValue() : 0;
    }

    /*
     * Order screen
     */
    public boolean getOrderPrinted() {
        return line.lineIsPrinted();
    }

    public double getItemsPrinted() {
        // The amount already sent to the order printer, as opposed to the yes/no flag from
        // getOrderPrinted.
        return line.getOrderPrinted();
    }

    public void setOrderPrinted() {
        line.lineIsPrinted(true);
    }

    public void setItemsPrinted(double amount) {
        line.setOrderPrinted(amount);
    }

    public String printCreatedAt(String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        // The pattern comes from the caller, and a new formatter is made on each call.
        return df.format(this.line.getCreated_at());
    }

    public String printPlace() {
        if (this.line.getParent().getPlace() == null) {
            // Returns null when the parent ticket has no place.
            return null;
        }
        return this.line.getParent().getPlace().getName();
    }

    public String getPlace() {
        if (this.line.getParent().getPlace() == null) {
            return null;
        }
        return StringUtils.encodeXML(this.line.getParent().getPlace().getName());
    }

    public String printUpdatedAt(String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        Date u = this.line.getUpdated_at();
        // Returns null when the line was never updated.
        return u != null ? df.format(u) : null;
    }

    public void setStatusOrdered() {
        // Only the ordered state stamps the update time; preparing and serving change the status
        // alone.
        line.setStatus((byte) 1);
        line.setUpdated_at(new Date());
    }

    public void setStatusPreparing() {
        line.setStatus((byte) 2);
    }

    public void setStatusServing() {
        line.setStatus((byte) 3);
    }

    public String printStatus() {
        // Status 1, 2 and 3 are the values set by the three setters above. Any code not listed,
        // such as the coupon status 16, prints as an empty string.
        switch (line.getStatus()) {
            case 1:
                return "ORD";
            case 2:
                return "PRP";
            case 3:
                return "SRV";
            case 5:
                return "LCK";
            case 6:
                return "SEL";
        }
        return "";
    }

    public Boolean isCoupon() {
        // status 16 marks a coupon line
        return 16 == line.getStatus().byteValue();
    }

    public String printSeat() {
        return Formats.INT.formatValue(line.getSeat());
    }

    /**
     * @param mask
     * @return
     */
    public boolean hasAccountingLevels(int mask) {
        return line.hasAccountingLevels(mask);
    }

    public boolean hasModifiers(int mask) {

        // The result is true if any bit of the mask is set in the line's modifiers:
        // modifiers 5 with mask 4 gives true, and with mask 2 gives false.
        return (line.getModifiers() & mask) > 0;

    }

    public void log(int level) {
        debugLogger.info("Level: " + level);
    }

    public boolean createSurfAccount(char surfaceLetter, String table) {
        return true;
    }

    public void logLine() {
        // Record layout is amount;description;total;accounting level;created time.
        StringBuilder lineinfo = new StringBuilder();
        lineinfo.append(line.getAmount());
        lineinfo.append(";");
        lineinfo.append(line.getDescription());
        lineinfo.append(";");
        lineinfo.append(printTotal());
        lineinfo.append(";");
        // A line without a product leaves the accounting-level field empty but still writes its
        // separator.
        try {
            lineinfo.append(line.getProduct().getAccountingLevel());
        } catch (NullPointerException npe) {
        }
        lineinfo.append(";");
        lineinfo.append(line.getCreated_at());
        contentLogger.info(lineinfo.toString());
    }

    public String printBarcode() {
        return line.getProduct() != null ? line.getProduct().getCode() : "";
    }

    public String printReference() {
        return line.getProduct() != null ? line.getProduct().getReference() : "";
    }

    public String getBarcode() {
        return StringUtils.encodeXML(printBarcode());
    }

    public String getReference() {
        return StringUtils.encodeXML(printReference());
    }

    /**
     * Find the parent formatter of this line.
     * @return
     */
    public TicketFormatter getParentTicket() {
        return new TicketFormatter(line.getParent());
    }

    public String printReservationEnd(int slotLength) {
        Date start = getReservationStart();
        try {
            // Product units are rounded to a whole slot count, so 2.4 gives 2 slots and 2.5 gives
            // 3. The start goes through Reservation.getNextSlot before getEndTime computes the
            // end. Any failure, including a missing product or reservation, yields "".
            int nrslots = (int) Math.round(line.getProduct().getUnits());
            Date end_date = Reservation.getEndTime(Reservation.getNextSlot(start, slotLength), nrslots, slotLength);
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");

            return df.format(end_date);
        } catch (Exception e) {
            return "";
        }
    }

    public Date getReservationStart() {
        Date start = null;
        try {
            // A line without a reservation throws here, and the catch leaves the start null.
            start = line.getReservation().getReservationDate();
        } catch (NullPointerException npe) {
        }

        return start;
    }

    public String printNextReservationStart(int slotLength) {
        Date start = getReservationStart();
        Date start_date = Reservation.getStartTime(Reservation.getNextSlot(start, slotLength), slotLength);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        try {
            return df.format(start_date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * slotLength is ignored; the result equals printReservationStart().
     */
    public String printReservationStart(int slotLength) {
        return printReservationStart();
    }

    public String printReservationStart() {
        Date start = getReservationStart();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        try {
            // A null start makes format throw, so a line without a reservation prints "".
            return df.format(start);
        } catch (Exception e) {
            return "";
        }
    }

    public String printReservationDate() {
        // Default pattern: day, full month name, four-digit year.
        return printReservationDate("dd MMMM yyyy");
    }

    public String printReservationDate(String dateFormat) {
        Date res_date = getReservationStart();
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        try {
            return df.format(res_date);
        } catch (Exception e) {
            return "";
        }
    }
}
