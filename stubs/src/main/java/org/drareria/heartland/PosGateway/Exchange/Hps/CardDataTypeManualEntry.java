/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: CardDataTypeManualEntry,
 * a plain bean for a keyed-in card.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class CardDataTypeManualEntry {

    private String cardNbr;
    private int expMonth;
    private int expYear;
    private BooleanType cardPresent;
    private String cvv2;

    public String getCardNbr() {
        return cardNbr;
    }

    public void setCardNbr(String cardNbr) {
        this.cardNbr = cardNbr;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(int expMonth) {
        this.expMonth = expMonth;
    }

    public int getExpYear() {
        return expYear;
    }

    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    public BooleanType getCardPresent() {
        return cardPresent;
    }

    public void setCardPresent(BooleanType cardPresent) {
        this.cardPresent = cardPresent;
    }

    public String getCVV2() {
        return cvv2;
    }

    public void setCVV2(String cvv2) {
        this.cvv2 = cvv2;
    }
}
