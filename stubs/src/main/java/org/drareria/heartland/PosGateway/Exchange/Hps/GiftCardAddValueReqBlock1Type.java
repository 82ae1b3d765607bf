/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: GiftCardAddValueReqBlock1Type,
 * a plain bean for the fields of a gift card add value request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

import java.math.BigDecimal;

public class GiftCardAddValueReqBlock1Type {

    private BigDecimal amt;
    private GiftCardDataType cardData;

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public GiftCardDataType getCardData() {
        return cardData;
    }

    public void setCardData(GiftCardDataType cardData) {
        this.cardData = cardData;
    }
}
