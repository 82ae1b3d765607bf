/*
 * Holds the card holder's name, address, phone and email for a manual entry sale. The constructor
 * sets them once and the class then only reads them back through getters.
 */
package org.drareria.heartland.beans.creditcard;

/**
 * The card holder's details sent with a manual entry sale. Any of them may be null.
 */
public class CardHolder {

    private String cardHolderFirstName;
    private String cardHolderLastName;
    private String cardHolderAddress;
    private String cardHolderCity;
    private String cardHolderState;
    private String cardHolderZip;
    private String cardHolderPhone;
    private String cardHolderEmail;

    /**
     * All eight arguments are Strings, so putting two of them in the wrong order, such as city and
     * state, still compiles; the order must match the field list.
     */
    public CardHolder(String cardHolderFirstName, String cardHolderLastName, String cardHolderAddress, String cardHolderCity,
            String cardHolderState, String cardHolderZip, String cardHolderPhone, String cardHolderEmail) {
        this.cardHolderFirstName = cardHolderFirstName;
        this.cardHolderLastName = cardHolderLastName;
        this.cardHolderAddress = cardHolderAddress;
        this.cardHolderCity = cardHolderCity;
        this.cardHolderState = cardHolderState;
        this.cardHolderZip = cardHolderZip;
        this.cardHolderPhone = cardHolderPhone;
        this.cardHolderEmail = cardHolderEmail;
    }

    public String getCardHolderFirstName() {
        return cardHolderFirstName;
    }

    public String getCardHolderLastName() {
        return cardHolderLastName;
    }

    public String getCardHolderAddress() {
        return cardHolderAddress;
    }

    public String getCardHolderCity() {
        return cardHolderCity;
    }

    public String getCardHolderState() {
        return cardHolderState;
    }

    public String getCardHolderZip() {
        return cardHolderZip;
    }

    public String getCardHolderPhone() {
        return cardHolderPhone;
    }

    public String getCardHolderEmail() {
        return cardHolderEmail;
    }
}
