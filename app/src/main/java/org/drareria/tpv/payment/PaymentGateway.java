package org.drareria.tpv.payment;

import org.drareria.hibernate.Payment;

/**
 * A card payment gateway (terminal or server).
 */
public interface PaymentGateway {

    /**
     * Executes the card transaction the payment info asks for and writes the result into it.
     */
    public void execute(PaymentInfoMagcard payinfo);

    /**
     * Voids a payment done before.
     *
     * @return true if the gateway voided it
     */
    public Boolean cancelPayment(Payment payment);

    /**
     * @return true if the gateway can transmit its transactions (reconciliate)
     */
    public boolean supportsReconciliation();

    /**
     * Transmits the transactions done so far, leaving the batch open.
     */
    public Boolean reconciliate();

    /**
     * Transmits the transactions done so far and closes the batch.
     */
    public Boolean reconciliateWithClosure();

    /**
     * @return the payment dialog's panel for a card payment through this gateway
     */
    public PaymentPanel getInfoMagcardFactory(JPaymentNotifier notifier);

    /**
     * Sends a member card request and writes the answer into the payment info.
     */
    public void transmit(PaymentInfoMembercard payinfo);
}
