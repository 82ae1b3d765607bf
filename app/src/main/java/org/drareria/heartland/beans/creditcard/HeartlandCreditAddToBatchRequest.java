/*
 * Asks for a transaction, named by its gateway transaction ID, to be added to the batch with a
 * given amount and optional gratuity. The three-argument constructor leaves gratuityAmountInfo
 * null; the four-argument one sets it. The header goes through the overriding setHeader, which
 * only delegates to the superclass.
 */
package org.drareria.heartland.beans.creditcard;

import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandRequestHeader;

public class HeartlandCreditAddToBatchRequest	extends HeartlandRequest {
	
	private Integer gatewayTransactionID;
	/**
	 * Amount and gratuity are kept as text exactly as passed; nothing here parses or checks them.
	 */
	private String amount;
	private String gratuityAmountInfo;

	public HeartlandCreditAddToBatchRequest(HeartlandRequestHeader header, Integer gatewayTransactionID, String amount) {
			
		this.setHeader(header);
        this.gatewayTransactionID = gatewayTransactionID;
        this.amount = amount; 	
	}
	
	public HeartlandCreditAddToBatchRequest(HeartlandRequestHeader header, Integer gatewayTransactionID, String amount, String gratuityAmountInfo) {
			
		this.setHeader(header);
        this.gatewayTransactionID = gatewayTransactionID;
        this.amount = amount; 	
        this.gratuityAmountInfo = gratuityAmountInfo;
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

	public Integer getGatewayTransactionID() {
		return gatewayTransactionID;
	}

	/**
	 * The parameter is named transactionID, but it sets gatewayTransactionID.
	 */
	public void setGatewayTransactionID(Integer transactionID) {
		this.gatewayTransactionID = transactionID;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getGratuityAmountInfo() {
		return gratuityAmountInfo;
	}

	public void setGratuityAmountInfo(String gratuityAmountInfo) {
		this.gratuityAmountInfo = gratuityAmountInfo;
	}
}
