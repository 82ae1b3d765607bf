package org.drareria.tpv.payment;

/**
 * Lets a payment panel switch the buttons of the payment dialog that shows it.
 */
public interface JPaymentNotifier {

    public void setAddEnabled(boolean value);

    public void setOKEnabled(boolean value);
}
