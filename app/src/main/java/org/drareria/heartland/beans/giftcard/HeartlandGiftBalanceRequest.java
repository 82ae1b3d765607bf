/*
 * Holds a gift card balance inquiry: the card as swipe data and as a card number, with the header
 * kept by the parent class. No amount is carried.
 */
package org.drareria.heartland.beans.giftcard;

import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandRequestHeader;

public class HeartlandGiftBalanceRequest extends HeartlandRequest {

	private String swipeValue;
	private String cardNumber;

	/**
	 * Both card values are stored unchecked, so either may be null and nothing requires one of
	 * them to be present.
	 */
	public HeartlandGiftBalanceRequest(HeartlandRequestHeader header, String swipeValue, String cardNumber) {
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
