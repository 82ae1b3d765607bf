package org.drareria.tpv.payment;

/**
 * The message line of the payment dialog, where the credit redeem panel tells the cashier what
 * went wrong.
 */
public interface JPaymentCreditRedeem {

    public void setMsg(String sMessage);

    public void setErrorMsg(String sMessage);

    public void clearMsg();
}
