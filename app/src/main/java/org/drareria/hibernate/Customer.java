/*
 * Maps a customer row by field access, with getters only, so its values come from loaded rows. The
 * fields ending in 1 form the second address block, used beside the main one when
 * alternativeInvoiceAddress is set.
 */
package org.drareria.hibernate;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A customer with a main and an alternative (invoice) address, a credit account and the modifiers
 * that apply to its tickets.
 */
@Entity
@Table(name = "customer")
@Access(AccessType.FIELD)
public class Customer extends AbstractVisiblyIdentifiedHibernateObject<Customer> {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    private String department;
    private String street;
    private String postal;
    private String city;
    private String provState;
    private String contactName;
    private String phone;
    private String fax;
    private String email;
    /**
     * A Boolean rather than boolean, so it is null when the column holds no value.
     */
    private Boolean alternativeInvoiceAddress;
    private String street1;
    private String postal1;
    private String city1;
    private String provState1;
    private String contactName1;
    private String phone1;
    private String fax1;
    private String email1;
    /**
     * Together with the two address blocks, these fields feed printed documents such as invoices.
     */
    private String taxIdentifier;
    /** days until an invoice is due */
    private Integer termOfPayment;
    /**
     * A primitive double, so it is 0.0 on a new object, and the column must not be null for a row
     * to load.
     */
    private double credit;
    private String user_field_1;
    private String user_field_2;
    /**
     * Both dates keep date and time, as the TIMESTAMP mapping sets; their meaning is not given by
     * the code.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date date1;
    @Temporal(TemporalType.TIMESTAMP)
    private Date date2;
    private String comment;
    /**
     * A primitive int, so it is 0 on a new object; CustomerGroup and Product carry modifiers
     * fields of the same type.
     */
    private int modifiers;
    /**
     * The customergroup_id column links the customer to its group; a customer without a group has
     * null here.
     */
    @ManyToOne
    @JoinColumn(name = "customergroup_id")
    private CustomerGroup group;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDepartment() {
        return department;
    }

    public String getStreet() {
        return street;
    }

    public String getPostal() {
        return postal;
    }

    public String getCity() {
        return city;
    }

    public String getProvState() {
        return provState;
    }

    public String getContactName() {
        return contactName;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the Boolean as it is, so testing it directly in a condition throws
     * NullPointerException when it is null.
     */
    public Boolean isAlternativeInvoiceAddress() {
        return alternativeInvoiceAddress;
    }

    public String getStreet1() {
        return street1;
    }

    public String getPostal1() {
        return postal1;
    }

    public String getCity1() {
        return city1;
    }

    public String getProvState1() {
        return provState1;
    }

    public String getContactName1() {
        return contactName1;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getFax1() {
        return fax1;
    }

    public String getEmail1() {
        return email1;
    }

    public String getTaxIdentifier() {
        return taxIdentifier;
    }

    /**
     * Integer, so it is null when no term is set; a caller adding it to a date must check for null
     * first.
     */
    public Integer getTermOfPayment() {
        return termOfPayment;
    }

    public double getCredit() {
        return credit;
    }

    public String getUser_field_1() {
        return user_field_1;
    }

    public String getUser_field_2() {
        return user_field_2;
    }

    public Date getDate1() {
        return date1;
    }

    public Date getDate2() {
        return date2;
    }

    public String getComment() {
        return comment;
    }

    public int getModifiers() {
        return modifiers;
    }

    public CustomerGroup getGroup() {
        return group;
    }
}
