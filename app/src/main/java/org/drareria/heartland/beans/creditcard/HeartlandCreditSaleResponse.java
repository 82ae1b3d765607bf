/*
 * Holds the outcome of a credit sale as plain String fields, next to a response header that the
 * parent class stores. Either constructor can build it: the full one fills every field at once,
 * and the header-only one leaves the fields null for the setters to fill one at a time. No value
 * is parsed, checked or converted, so codes and amounts keep exactly the text they were given.
 */
package org.drareria.heartland.beans.creditcard;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

public class HeartlandCreditSaleResponse extends HeartlandResponse {

	private String responseCode;
	private String responseText;
	private String authorizedCode;
	private String avsResultCode;
	private String referenceNumber;
	private String cardType;
	private String avsResultText;
	private String authorizedAmount;

	/**
	 * Every parameter after the header is a String, so the compiler cannot catch two arguments
	 * passed in the wrong order. The order is code, text, authorized code, AVS code, reference
	 * number, card type, AVS text, then amount, which is not the order the fields are declared in.
	 */
	public HeartlandCreditSaleResponse(HeartlandResponseHeader header, String responseCode, String responseText,
			String authorizedCode, String avsResultCode, String referenceNumber, String cardType, String avsResultText,
			String authorizedAmount) {
		this.setHeader(header);
		this.responseCode = responseCode;
		this.responseText = responseText;
		this.authorizedCode = authorizedCode;
		this.avsResultCode = avsResultCode;
		this.avsResultText = avsResultText;
		this.referenceNumber = referenceNumber;
		this.cardType = cardType;
		this.authorizedAmount = authorizedAmount;
	}

	/**
	 * Leaves all eight result fields null, so any reader must treat null as not yet set.
	 */
	public HeartlandCreditSaleResponse(HeartlandResponseHeader header) {
		this.setHeader(header);
	}

	/**
	 * The header is stored in the parent class; this getter and the setter below only pass through
	 * to it.
	 */
	@Override
	public HeartlandResponseHeader getHeader() {
		return super.getHeader();
	}

	@Override
	public void setHeader(HeartlandResponseHeader header) {
		super.setHeader(header);
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public String getAuthorizedCode() {
		return authorizedCode;
	}

	public void setAuthorizedCode(String authorizedCode) {
		this.authorizedCode = authorizedCode;
	}

	public String getAvsResultCode() {
		return avsResultCode;
	}

	public void setAvsResultCode(String avsResultCode) {
		this.avsResultCode = avsResultCode;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getAvsResultText() {
		return avsResultText;
	}

	public void setAvsResultText(String avsResultText) {
		this.avsResultText = avsResultText;
	}

	public String getAuthorizedAmount() {
		return authorizedAmount;
	}

	public void setAuthorizedAmount(String authorizedAmount) {
		this.authorizedAmount = authorizedAmount;
	}

}
