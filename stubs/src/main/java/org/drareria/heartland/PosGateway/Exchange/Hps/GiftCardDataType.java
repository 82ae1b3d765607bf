/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: GiftCardDataType,
 * a plain bean for a gift card, by card number, track data or both.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class GiftCardDataType {

    private String cardNbr;
    private String trackData;

    public String getCardNbr() {
        return cardNbr;
    }

    public void setCardNbr(String cardNbr) {
        this.cardNbr = cardNbr;
    }

    public String getTrackData() {
        return trackData;
    }

    public void setTrackData(String trackData) {
        this.trackData = trackData;
    }
}
