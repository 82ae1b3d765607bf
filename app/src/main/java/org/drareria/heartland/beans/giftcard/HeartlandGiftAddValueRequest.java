/*
 * Holds a request to add value to a gift card: the amount to load, plus the card as swipe data and
 * as a card number, next to a header stored by the parent class. The amount is kept as the String
 * supplied, not parsed.
 */
package org.drareria.heartland.beans.giftcard;

import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandRequestHeader;

public class HeartlandGiftAddValueRequest extends HeartlandRequest {

	private String amount;
	private String swipeValue;
	private String cardNumber;

	/**
	 * The three Strings after the header go in the order amount, swipe value, card number; a swap
	 * still compiles. Both card fields are stored as given, including null.
	 */
	public HeartlandGiftAddValueRequest(HeartlandRequestHeader header, String amount, String swipeValue,
			String cardNumber) {
		this.setHeader(header);
		this.amount = amount;
		this.swipeValue = swipeValue;
		this.cardNumber = cardNumber;
	}

	@Override
	public HeartlandRequestHeader getHeader() {
		return super.getHeader();
	}

	@Override
	public void setHeader(HeartlandRequestHeader header) {
		super.setHeader(header);
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getSwipeValue() {
		return swipeValue;
	}

	public void setSwipeValue(String swipeValue) {
		this.swipeValue = swipeValue;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

}
