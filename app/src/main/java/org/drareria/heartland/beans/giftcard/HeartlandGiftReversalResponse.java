/*
 * Holds a gift card reversal result with only a response code, response text and authorization
 * code beyond the header kept by the parent class. There are no balance fields, unlike the other
 * gift responses.
 */
package org.drareria.heartland.beans.giftcard;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

public class HeartlandGiftReversalResponse extends HeartlandResponse {

	private String responseCode;
	private String responseText;
	private String authorizedCode;

	/**
	 * The three String arguments go code, text, authorized code; swapping them compiles without
	 * complaint.
	 */
	public HeartlandGiftReversalResponse(HeartlandResponseHeader header, String responseCode, String responseText,
			String authorizedCode) {
		this.setHeader(header);
		this.responseCode = responseCode;
		this.responseText = responseText;
		this.authorizedCode = authorizedCode;
	}

	/**
	 * Leaves code, text and authorization null until the setters fill them.
	 */
	public HeartlandGiftReversalResponse(HeartlandResponseHeader header) {
		this.setHeader(header);
	}

	/**
	 * Only delegates header access to the parent class.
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
}
