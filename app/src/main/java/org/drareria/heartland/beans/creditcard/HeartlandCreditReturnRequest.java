package org.drareria.heartland.beans.creditcard;

import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandRequestHeader;

/**
 * Same fields and constructor shape as the authorize request: amount, duplicate flag and swipe
 * value.
 */
public class HeartlandCreditReturnRequest extends HeartlandRequest {
	
	private String amount;
	private String allowDuplicate;
	private String swipeValue;
	
	
	/**
	 * There is no header-only form; all three values are positional Strings stored unchanged, null
	 * included.
	 */
	public HeartlandCreditReturnRequest(HeartlandRequestHeader header, String amount, String allowDuplicate, String swipeValue) {
			
		this.setHeader(header);
		this.amount = amount;
		this.allowDuplicate = allowDuplicate;
		this.swipeValue = swipeValue;
	}
	
	// Get Header 
	@Override
	public HeartlandRequestHeader getHeader() {
		return super.getHeader();
	}

	// Set Header
	@Override
	public void setHeader(HeartlandRequestHeader header) {
		super.setHeader(header);
	}

	/**
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
	}

	/**
	 * @param amount the amount to set
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * @return the allowDuplicate
	 */
	public String getAllowDuplicate() {
		return allowDuplicate;
	}

	/**
	 * @param allowDuplicate the allowDuplicate to set
	 */
	public void setAllowDuplicate(String allowDuplicate) {
		this.allowDuplicate = allowDuplicate;
	}

	/**
	 * @return the swipeValue
	 */
	public String getSwipeValue() {
		return swipeValue;
	}

	/**
	 * @param swipeValue the swipeValue to set
	 */
	public void setSwipeValue(String swipeValue) {
		this.swipeValue = swipeValue;
	}
	
	
}
