package org.drareria.hibernate;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The discount on a product for a customer or for a customer group; discount is a fraction (0.1
 * for 10% off).
 */
@Entity
@Table(name = "customerdiscounts")
@Access(AccessType.FIELD)
public class CustomerDiscounts extends AbstractVisiblyIdentifiedHibernateObject<CustomerDiscounts> {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;
    @ManyToOne
    @JoinColumn(name = "customergroup_id")
    private CustomerGroup customergroup;
    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;
    private double discount;

    public double getDiscount() {
        return discount;
    }
}
