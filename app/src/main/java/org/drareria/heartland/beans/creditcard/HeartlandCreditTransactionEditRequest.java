/*
 * Carries an edit to an earlier credit transaction: the gateway transaction ID it targets, an
 * amount and an optional gratuity value, plus a header held by the parent class. The amount and
 * gratuity stay Strings exactly as supplied, with no parsing or range check.
 */
package org.drareria.heartland.beans.creditcard;

import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandRequestHeader;

public class HeartlandCreditTransactionEditRequest extends HeartlandRequest {
	/**
	 * This is a boxed Integer, so it can be null, and a caller that unboxes it to int would throw
	 * on null.
	 */
	private Integer gatewayTransactionID;
	private String amount;
	private String gratuityAmountInfo;

	/**
	 * Leaves gratuityAmountInfo null; use the four-argument form or the setter to include a
	 * gratuity.
	 */
	public HeartlandCreditTransactionEditRequest(HeartlandRequestHeader header, Integer gatewayTransactionID,
			String amount) {
		this.setHeader(header);
		this.gatewayTransactionID = gatewayTransactionID;
		this.amount = amount;
	}

	public HeartlandCreditTransactionEditRequest(HeartlandRequestHeader header, Integer gatewayTransactionID,
			String amount, String gratuityAmountInfo) {
		this.setHeader(header);
		this.gatewayTransactionID = gatewayTransactionID;
		this.amount = amount;
		this.gratuityAmountInfo = gratuityAmountInfo;
	}

	/**
	 * These header overrides add no behavior and only delegate to the parent class.
	 */
	@Override
	public HeartlandRequestHeader getHeader() {
		return super.getHeader();
	}

	@Override
	public void setHeader(HeartlandRequestHeader header) {
		super.setHeader(header);
	}

	public Integer getGatewayTransactionID() {
		return gatewayTransactionID;
	}

	public void setGatewayTransactionID(Integer gatewayTransactionID) {
		this.gatewayTransactionID = gatewayTransactionID;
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
