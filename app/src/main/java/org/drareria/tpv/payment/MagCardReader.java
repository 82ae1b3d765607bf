package org.drareria.tpv.payment;

/**
 * Reads a card number from the characters a card reader sends, one at a time.
 */
public interface MagCardReader {

    public void appendChar(char c);

    /**
     * @return true when a whole card has been read
     */
    public boolean isComplete();

    public String getCardNumber();

    /**
     * Forgets what was read, ready for the next card.
     */
    public void reset();
}
