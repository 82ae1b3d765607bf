/*
 * Builds a credit sale request from a header, amount and duplicate flag, with either swiped card
 * data or a manual entry with card holder details, each with or without a gratuity. Every one of
 * the four constructors sets allowPartialAuthorize to "Y", and only setAllowPartialAuthorize
 * changes it afterwards. The swipe constructors leave manualEntry and cardHolder null, and the
 * manual ones leave swipeValue null. A constructed request therefore holds one card source with
 * the other null, unless setters change that.
 */
package org.drareria.heartland.beans.creditcard;

import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandRequestHeader;

public class HeartlandCreditSaleRequest extends HeartlandRequest {

	private String amount;
	private String gratuityAmountInfo;
	private String allowDuplicate;
	/**
	 * This flag is kept as text; the constructors default it to "Y" instead of leaving it null as
	 * they do for fields they don't set.
	 */
	private String allowPartialAuthorize;
	private String swipeValue;
	private ManualEntry manualEntry;
	private CardHolder cardHolder;

		
	/**
	 * Swipe sale without gratuity: gratuityAmountInfo, manualEntry and cardHolder stay null.
	 */
	public HeartlandCreditSaleRequest(HeartlandRequestHeader header, String amount, String allowDuplicate, String swipeValue) {
	
		this.setHeader(header);
		
		this.amount = amount;
		this.allowDuplicate = allowDuplicate;
		this.swipeValue = swipeValue;
		this.allowPartialAuthorize = "Y";
	}

	/**
	 * Swipe sale with gratuity. The gratuity argument sits between amount and allowDuplicate, and
	 * all three are Strings, so a misordered call still compiles.
	 */
	public HeartlandCreditSaleRequest(HeartlandRequestHeader header, String amount, String gratuityAmountInfo, String allowDuplicate, String swipeValue) {

		this.setHeader(header);
	
		this.amount = amount;
		this.gratuityAmountInfo = gratuityAmountInfo;
		this.allowDuplicate = allowDuplicate;
		this.swipeValue = swipeValue;
		this.allowPartialAuthorize = "Y";
	}

	/**
	 * Manual-entry sale without gratuity; swipeValue and gratuityAmountInfo stay null.
	 */
	public HeartlandCreditSaleRequest(HeartlandRequestHeader header, String amount, String allowDuplicate, ManualEntry manualEntry, CardHolder cardHolder) {

		this.setHeader(header);
	
		this.amount = amount;
		this.allowDuplicate = allowDuplicate;
		this.manualEntry = manualEntry;
		this.cardHolder = cardHolder;
		this.allowPartialAuthorize = "Y";
	}
	
	/**
	 * Manual-entry sale with gratuity, using the same argument order as the swipe version with
	 * gratuity.
	 */
	public HeartlandCreditSaleRequest(HeartlandRequestHeader header, String amount, String gratuityAmountInfo, String allowDuplicate, ManualEntry manualEntry, CardHolder cardHolder) {

		this.setHeader(header);
	
		this.amount = amount;
		this.gratuityAmountInfo = gratuityAmountInfo;
		this.allowDuplicate = allowDuplicate;
		this.manualEntry = manualEntry;
		this.cardHolder = cardHolder;
		this.allowPartialAuthorize = "Y";
	}
	
	
	/**
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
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

	/**
	 * @return the gratuityAmountInfo
	 */
	public String getGratuityAmountInfo() {
		return gratuityAmountInfo;
	}

	/**
	 * @param gratuityAmountInfo the gratuityAmountInfo to set
	 */
	public void setGratuityAmountInfo(String gratuityAmountInfo) {
		this.gratuityAmountInfo = gratuityAmountInfo;
	}

	public String getAllowPartialAuthorize() {
		return allowPartialAuthorize;
	}

	/**
	 * Overrides the "Y" set by every constructor; any string, including null, is stored as given.
	 */
	public void setAllowPartialAuthorize(String partialAuthorize) {
		this.allowPartialAuthorize = partialAuthorize;
	}

	public ManualEntry getManualEntry() {
		return manualEntry;
	}

	public void setManualEntry(ManualEntry manualEntry) {
		this.manualEntry = manualEntry;
	}
	
	public CardHolder getCardHolder() {
		return cardHolder;
	}

	public void setCardHolder(CardHolder cardHolder) {
		this.cardHolder = cardHolder;
	}
}
