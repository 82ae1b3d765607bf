/*
 * Holds a gift card sale request: a sale amount, a separate gratuity amount, and the card as swipe
 * data and as a card number, next to a header kept by the parent class. The gratuity is never
 * added to the amount here; both are stored as separate Strings exactly as given.
 */
package org.drareria.heartland.beans.giftcard;

import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandRequestHeader;

public class HeartlandGiftSaleRequest extends HeartlandRequest {
	
	private String amount;
	private String gratuityAmount;
	private String swipeValue;
	private String cardNumber;

	/**
	 * The four Strings after the header go amount, gratuity, swipe value, card number. Since every
	 * parameter is a String, mixing up amount and gratuity would still compile and go unnoticed.
	 */
	public HeartlandGiftSaleRequest(HeartlandRequestHeader header, String amount, String gratuityAmount, String swipeValue, String cardNumber) {
		this.setHeader(header);
		this.amount = amount;
		this.gratuityAmount = gratuityAmount;
		this.swipeValue = swipeValue;
		this.cardNumber = cardNumber;
	}

	/**
	 * Header access passes straight through to the parent class.
	 */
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

	public String getGratuityAmount() {
		return gratuityAmount;
	}

	public void setGratuityAmount(String gratuityAmount) {
		this.gratuityAmount = gratuityAmount;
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
