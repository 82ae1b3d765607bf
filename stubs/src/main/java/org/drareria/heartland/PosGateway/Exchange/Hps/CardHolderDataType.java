/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: CardHolderDataType,
 * a plain bean for the card holder details sent with a manual entry sale.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class CardHolderDataType {

    private String cardHolderFirstName;
    private String cardHolderLastName;
    private String cardHolderAddr;
    private String cardHolderCity;
    private String cardHolderState;
    private String cardHolderZip;
    private String cardHolderPhone;
    private String cardHolderEmail;

    public String getCardHolderFirstName() {
        return cardHolderFirstName;
    }

    public void setCardHolderFirstName(String cardHolderFirstName) {
        this.cardHolderFirstName = cardHolderFirstName;
    }

    public String getCardHolderLastName() {
        return cardHolderLastName;
    }

    public void setCardHolderLastName(String cardHolderLastName) {
        this.cardHolderLastName = cardHolderLastName;
    }

    public String getCardHolderAddr() {
        return cardHolderAddr;
    }

    public void setCardHolderAddr(String cardHolderAddr) {
        this.cardHolderAddr = cardHolderAddr;
    }

    public String getCardHolderCity() {
        return cardHolderCity;
    }

    public void setCardHolderCity(String cardHolderCity) {
        this.cardHolderCity = cardHolderCity;
    }

    public String getCardHolderState() {
        return cardHolderState;
    }

    public void setCardHolderState(String cardHolderState) {
        this.cardHolderState = cardHolderState;
    }

    public String getCardHolderZip() {
        return cardHolderZip;
    }

    public void setCardHolderZip(String cardHolderZip) {
        this.cardHolderZip = cardHolderZip;
    }

    public String getCardHolderPhone() {
        return cardHolderPhone;
    }

    public void setCardHolderPhone(String cardHolderPhone) {
        this.cardHolderPhone = cardHolderPhone;
    }

    public String getCardHolderEmail() {
        return cardHolderEmail;
    }

    public void setCardHolderEmail(String cardHolderEmail) {
        this.cardHolderEmail = cardHolderEmail;
    }
}
