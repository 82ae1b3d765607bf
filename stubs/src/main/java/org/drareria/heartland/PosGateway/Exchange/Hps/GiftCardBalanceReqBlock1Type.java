/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: GiftCardBalanceReqBlock1Type,
 * a plain bean for the fields of a gift card balance request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class GiftCardBalanceReqBlock1Type {

    private GiftCardDataType cardData;

    public GiftCardDataType getCardData() {
        return cardData;
    }

    public void setCardData(GiftCardDataType cardData) {
        this.cardData = cardData;
    }
}
