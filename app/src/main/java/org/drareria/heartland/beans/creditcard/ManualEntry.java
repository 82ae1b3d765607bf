package org.drareria.heartland.beans.creditcard;

/**
 * A card keyed in by hand for a manual entry sale: number, expiry, whether the card is at the
 * till ("Y" or "N") and the CVV2 code.
 */
public class ManualEntry {

    private String cardNumber;
    private int expireMonth;
    private int expireYear;
    private String cardPresent;
    private String cvv2;

    public ManualEntry(String cardNumber, int expireMonth, int expireYear, String cardPresent, String cvv2) {
        this.cardNumber = cardNumber;
        this.expireMonth = expireMonth;
        this.expireYear = expireYear;
        this.cardPresent = cardPresent;
        this.cvv2 = cvv2;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getExpireMonth() {
        return expireMonth;
    }

    public int getExpireYear() {
        return expireYear;
    }

    public String getCardPresent() {
        return cardPresent;
    }

    public String getCVV2() {
        return cvv2;
    }
}
