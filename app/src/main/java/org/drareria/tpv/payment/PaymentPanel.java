package org.drareria.tpv.payment;

import javax.swing.JComponent;

/**
 * The part of the payment dialog where a card payment through a gateway is entered.
 */
public interface PaymentPanel {

    public JComponent getComponent();

    /**
     * Prepares the panel for a payment.
     *
     * @param sTransaction
     *            the transaction (ticket) id
     * @param dTotal
     *            the amount to pay
     * @param oGateway
     *            the gateway that will execute the payment
     */
    public void activate(String sTransaction, double dTotal, PaymentGateway oGateway);

    /**
     * @return the card payment to hand to the gateway, or null if the panel does none
     */
    public PaymentInfoMagcard getPaymentInfoMagcard();

    /**
     * @return the member card payment to hand to the gateway, or null if the panel does none
     */
    public PaymentInfoMembercard getPaymentInfoMembercard();
}
