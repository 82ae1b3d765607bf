/*
 * Presents one customer's fields as strings for printed templates. Most text fields pass through
 * StringUtils.encodeXML, the credit goes through the CURRENCY or DOUBLE2 formats, and the two
 * stored dates are rendered with a caller-chosen pattern and locale. The wrapped Customer is read
 * afresh on every call; nothing is cached. The text getters return null when there is no customer,
 * while the credit, date, term, contact, code and group methods read the customer directly and
 * need one to be present.
 */
package org.drareria.hibernate.formatters;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.drareria.format.Formats;
import org.drareria.hibernate.Customer;
import org.drareria.tpv.util.StringUtils;

public class CustomerFormatter {

    /**
     * Set once in the constructor and may be null; only the getters that test it for null handle
     * that case.
     */
    private final Customer customer;

    public CustomerFormatter(Customer customer) {
        this.customer = customer;
    }

    /**
     * Pattern shared by the text getters: with no customer the result is null, otherwise the field
     * value is passed through StringUtils.encodeXML before it is returned.
     */
    public String getName() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getName());
    }

    public String getDepartment() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getDepartment());
    }

    public String getPostal() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getPostal());
    }

    public String getPostal1() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getPostal1());
    }

    public String getCity() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getCity());
    }

    public String getCity1() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getCity1());
    }

    public String getStreet() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getStreet());
    }

    public String getStreet1() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getStreet1());
    }

    public String getContactName() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getContactName());
    }

    public String getContactName1() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getContactName1());
    }

    /**
     * @return customer credit's account
     */
    public double getCredit() {
        // Reads the customer without a null check, so a customer is required here and in every
        // method below that lacks the guard.
        return customer.getCredit();
    }

    public String printCredit() {
		// Same credit value as getCredit, shaped by the CURRENCY format; printsCredit below gives
		// the same number through the DOUBLE2 format instead.
		return Formats.CURRENCY.formatValue(customer.getCredit());
    }

    public String printsCredit() {
		return Formats.DOUBLE2.formatValue(customer.getCredit());
    }

    public String getUser_field_1() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getUser_field_1());
    }

    public String getUser_field_2() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getUser_field_2());
    }

    public String getComment() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getComment());
    }

    /**
     * @param pattern the format of the output
     * @return the date1 test of the customer
     */
    public String printDate1(String pattern) {
        // A missing first date gives null, not an empty string, and no formatter is built in that
        // case.
        if (customer.getDate1() == null) {
            return null;
        }
        // A new SimpleDateFormat is built on every call with the default locale; SimpleDateFormat
        // instances are not thread-safe, so creating one per call keeps concurrent calls apart.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(customer.getDate1());
    }

    /**
     * @param pattern the format of the output
     * @param language the customers' French or Spanish or German...
     * @return the date1 test of the customer
     */
    public String printDate1(String pattern, String language) {
        if (customer.getDate1() == null) {
            return null;
        }
        // Language-only locale: pattern letters that depend on the locale, such as MMMM or EEEE,
        // follow this language, so "fr" gives French month and day names.
        Locale loc = new Locale(language);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, loc);
        return sdf.format(customer.getDate1());
    }

    /**
     * @param pattern the format of the output
     * @param language the customers' French or Spanish or German...
     * @param country the customers' Canada or France or Belgium...
     * @return the date1 test of the customer
     */
    public String printDate1(String pattern, String language, String country) {
        if (customer.getDate1() == null) {
            return null;
        }
        // Language plus country, so output follows regional conventions for that pairing, such as
        // "fr" with "CA" as opposed to "fr" with "FR".
        Locale loc = new Locale(language, country);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, loc);
        return sdf.format(customer.getDate1());
    }

    /**
     * @param pattern the format of the output
     * @param language the customers' French or Spanish or German...
     * @param country the customers' Canada or France or Belgium...
     * @param variant the locale variant
     * @return the date1 test of the customer
     */
    public String printDate1(String pattern, String language, String country, String variant) {
        if (customer.getDate1() == null) {
            return null;
        }
        // The variant narrows the locale further than language and country alone; the rest of the
        // steps match the shorter overloads.
        Locale loc = new Locale(language, country, variant);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, loc);
        return sdf.format(customer.getDate1());
    }


    /**
     * The printDate2 overloads repeat the printDate1 overloads step for step, reading the second
     * stored date instead of the first.
     */
    public String printDate2(String pattern) {
        if (customer.getDate2() == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(customer.getDate2());
    }

    public String printDate2(String pattern, String language) {
        if (customer.getDate2() == null) {
            return null;
        }
        Locale loc = new Locale(language);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, loc);
        return sdf.format(customer.getDate2());
    }

    public String printDate2(String pattern, String language, String country) {
        if (customer.getDate2() == null) {
            return null;
        }
        Locale loc = new Locale(language, country);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, loc);
        return sdf.format(customer.getDate2());
    }

    public String printDate2(String pattern, String language, String country, String variant) {
        if (customer.getDate2() == null) {
            return null;
        }
        Locale loc = new Locale(language, country, variant);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, loc);
        return sdf.format(customer.getDate2());
    }

    public String getTaxIdentifier() {
        return (customer == null) ? null : StringUtils.encodeXML(customer.getTaxIdentifier());
    }

    public String printTermOfPayment() {
        // Requires the term of payment to be set; its toString result is printed as is, without
        // encoding.
        return customer.getTermOfPayment().toString();
    }

    /**
     * These contact fields and the code are returned raw, without the XML encoding that the
     * earlier text getters apply.
     */
    public String getPhone() {
        return customer.getPhone();
    }

    public String getPhone1() {
        return customer.getPhone1();
    }

    public String getFax() {
        return customer.getFax();
    }

    public String getFax1() {
        return customer.getFax1();
    }

    public String getEmail() {
        return customer.getEmail();
    }

    public String getEmail1() {
        return customer.getEmail1();
    }

    public String getProvState() {
        return customer.getProvState();
    }

    public String getProvState1() {
        return customer.getProvState1();
    }

    public String getCode() {
        return customer.getCode();
    }

    public String getGroupName() {
        // With no group the result is an empty string rather than null.
        if (customer.getGroup() != null) {
            return customer.getGroup().getName();
        } else {
            return "";
        }
    }

    public Boolean isAlternativeInvoiceAddress() {
        return customer.isAlternativeInvoiceAddress();
    }
}
