package org.drareria.heartland.beans.creditcard;

import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandRequestHeader;

/**
 * Identifies the transaction by gateway transaction ID and holds both the amount and the
 * authorized amount.
 */
public class HeartlandCreditReversalRequest	extends HeartlandRequest {

	private Integer gatewayTransactionID;
	private String  amount;
	private String  authorizedAmount;
	
	/**
	 * Amount and authorized amount are adjacent Strings; swapping them compiles but stores the
	 * values reversed.
	 */
	public HeartlandCreditReversalRequest(HeartlandRequestHeader header, Integer gatewayTransactionID, String amount, String authorizedAmount) {
		
		this.setHeader(header);
		
		this.gatewayTransactionID = gatewayTransactionID;
		this.amount = amount;
		this.authorizedAmount = authorizedAmount;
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
	 * @return the transactionID
	 */
	public Integer getGatewayTransactionID() {
		return gatewayTransactionID;
	}

	/**
	 * @param transactionID the transactionID to set
	 */
	public void setGatewayTransactionID(Integer transactionID) {
		this.gatewayTransactionID = transactionID;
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
	 * @return the authorizedAmount
	 */
	public String getAuthorizedAmount() {
		return authorizedAmount;
	}

	/**
	 * @param authorizedAmount the authorizedAmount to set
	 */
	public void setAuthorizedAmount(String authorizedAmount) {
		this.authorizedAmount = authorizedAmount;
	}
	
	
}
