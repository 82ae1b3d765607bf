package org.drareria.heartland.beans.creditcard;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

/**
 * Authorization result: response code and text, authorization code, AVS result, reference number
 * and card type, all kept as text.
 */
public class HeartlandCreditAuthorizeResponse	extends HeartlandResponse {
	
	private String responseCode;
	private String responseText;
	private String authorizedCode;
	/**
	 * AVS code and AVS text are set separately; nothing here keeps them consistent.
	 */
	private String avsResultCode;
	private String referenceNumber;
	private String cardType;
	private String avsResultText;
	
		
	/**
	 * AVS result text is the last parameter, not next to AVS result code. All seven values are
	 * Strings, so a misplaced argument still compiles.
	 */
	public HeartlandCreditAuthorizeResponse(HeartlandResponseHeader header, String responseCode, String responseText, String authorizedCode,
            String avsResultCode, String referenceNumber,
            String cardType, String avsResultText) {
		
		this.setHeader(header);
		this.responseCode = responseCode;
		this.responseText = responseText;
		this.authorizedCode = authorizedCode;
		this.avsResultCode = avsResultCode;
		this.avsResultText = avsResultText;
		this.referenceNumber = referenceNumber;
		this.cardType = cardType;
			
	}

	/**
	 * Header-only form leaves every result field null, so readers must handle null codes.
	 */
	public HeartlandCreditAuthorizeResponse(HeartlandResponseHeader header) {
		this.setHeader(header);
	}
	
	// Get Header 
	@Override
	public HeartlandResponseHeader getHeader() {
		return super.getHeader();
	}

	// Set Header
	@Override
	public void setHeader(HeartlandResponseHeader header) {
		super.setHeader(header);
	}

	/**
	 * @return the responseCode
	 */
	public String getResponseCode() {
		return responseCode;
	}


	/**
	 * @param responseCode the responseCode to set
	 */
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}


	/**
	 * @return the responseText
	 */
	public String getResponseText() {
		return responseText;
	}


	/**
	 * @param responseText the responseText to set
	 */
	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}


	/**
	 * @return the authorizedCode
	 */
	public String getAuthorizedCode() {
		return authorizedCode;
	}


	/**
	 * @param authorizedCode the authorizedCode to set
	 */
	public void setAuthorizedCode(String authorizedCode) {
		this.authorizedCode = authorizedCode;
	}


	/**
	 * @return the avsResultCode
	 */
	public String getAvsResultCode() {
		return avsResultCode;
	}


	/**
	 * @param avsResultCode the avsResultCode to set
	 */
	public void setAvsResultCode(String avsResultCode) {
		this.avsResultCode = avsResultCode;
	}


	/**
	 * @return the referenceNumber
	 */
	public String getReferenceNumber() {
		return referenceNumber;
	}


	/**
	 * @param referenceNumber the referenceNumber to set
	 */
	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}


	/**
	 * @return the cardType
	 */
	public String getCardType() {
		return cardType;
	}


	/**
	 * @param cardType the cardType to set
	 */
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}


	/**
	 * @return the avsResultText
	 */
	public String getAvsResultText() {
		return avsResultText;
	}


	/**
	 * @param avsResultText the avsResultText to set
	 */
	public void setAvsResultText(String avsResultText) {
		this.avsResultText = avsResultText;
	}

	
	
}
