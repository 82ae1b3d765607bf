/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: CreditAuthReqBlock1Type,
 * a plain bean for the fields of a credit authorisation request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

import java.math.BigDecimal;

public class CreditAuthReqBlock1Type {

    private BigDecimal amt;
    private BooleanType allowDup;
    private CardDataType cardData;

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BooleanType getAllowDup() {
        return allowDup;
    }

    public void setAllowDup(BooleanType allowDup) {
        this.allowDup = allowDup;
    }

    public CardDataType getCardData() {
        return cardData;
    }

    public void setCardData(CardDataType cardData) {
        this.cardData = cardData;
    }
}
