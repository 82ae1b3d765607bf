package org.drareria.tpv.payment;

import javax.swing.JComponent;

import org.drareria.hibernate.Payment;

/**
 * A panel of the payment dialog that makes the payment itself, without a gateway.
 */
public interface JPaymentInterface {

    public JComponent getComponent();

    /**
     * Prepares the panel for a payment.
     *
     * @param sTransaction
     *            the transaction (ticket) id
     * @param dTotal
     *            the amount to pay
     */
    public void activate(String sTransaction, double dTotal);

    /**
     * @return the card payment to hand to a gateway, or null if the panel does none
     */
    public PaymentInfoMagcard getPaymentInfoMagcard();

    /**
     * @return the member card payment to hand to a gateway, or null if the panel does none
     */
    public PaymentInfoMembercard getPaymentInfoMembercard();

    /**
     * @return the payment entered, not yet saved
     */
    public Payment executePayment();

    /**
     * @return true if more was tendered than is due
     */
    public boolean exceededTendered();
}
