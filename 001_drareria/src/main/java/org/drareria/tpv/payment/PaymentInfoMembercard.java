package org.drareria.tpv.payment;

/**
 * A member card's data, handed to a gateway's transmit to ask for the card's account.
 */
public class PaymentInfoMembercard extends PaymentInfoMagcard {

    public PaymentInfoMembercard(String sHolderName, String sCardNumber, String sExpirationDate, String sTransactionID, double dTotal) {
        super(sHolderName, sCardNumber, sExpirationDate, sTransactionID, dTotal);
    }
}
