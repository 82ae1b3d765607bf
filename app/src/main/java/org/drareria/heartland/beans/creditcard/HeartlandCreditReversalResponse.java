package org.drareria.heartland.beans.creditcard;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

/**
 * Same result fields as the authorize response, so reversal results can be read the same way.
 */
public class HeartlandCreditReversalResponse extends HeartlandResponse {
	
	private String responseCode;
	private String responseText;
	private String authorizedCode;
	private String avsResultCode;
	private String referenceNumber;
	private String cardType;
	private String avsResultText;
	
	/**
	 * Header-only form; all result fields stay null until set.
	 */
	public HeartlandCreditReversalResponse(HeartlandResponseHeader header) {
		
		this.setHeader(header);
	}
	
	/**
	 * Parameter order matches the authorize response: AVS result text comes last, apart from AVS
	 * result code. All are Strings, so misordered arguments still compile.
	 */
	public HeartlandCreditReversalResponse(HeartlandResponseHeader header, String responseCode, String responseText, String authorizedCode,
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
