/*
 * Holds a gift card deactivation request: the card given as swipe data and as a card number,
 * alongside a header stored by the parent class. It carries no amount.
 */
package org.drareria.heartland.beans.giftcard;

import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandRequestHeader;

public class HeartlandGiftDeactivateRequest extends HeartlandRequest {

	private String swipeValue;
	private String cardNumber;

	/**
	 * Stores both card values exactly as passed, including null, with no check on which one is
	 * filled.
	 */
	public HeartlandGiftDeactivateRequest(HeartlandRequestHeader header, String swipeValue, String cardNumber) {
		this.setHeader(header);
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
