/*
 * Holds a gift card deactivation result: response code and text, authorization code, a refund
 * amount and a points balance, plus the header kept by the parent class. In place of the money
 * balance the other gift responses carry, it has refundAmount. All values remain unparsed Strings.
 */
package org.drareria.heartland.beans.giftcard;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

public class HeartlandGiftDeactivateResponse extends HeartlandResponse {

	private String responseCode;
	private String responseText;
	private String authorizedCode;
	private String refundAmount;
	private String pointsBalanceAmount;

	/**
	 * The five Strings follow the header in the order code, text, authorized code, refund amount,
	 * points balance. Because they share a type, a misordered call still compiles.
	 */
	public HeartlandGiftDeactivateResponse(HeartlandResponseHeader header, String responseCode, String responseText,
			String authorizedCode, String refundAmount, String pointsBalanceAmount) {
		this.setHeader(header);
		this.responseCode = responseCode;
		this.responseText = responseText;
		this.authorizedCode = authorizedCode;
		this.refundAmount = refundAmount;
		this.pointsBalanceAmount = pointsBalanceAmount;
	}

	/**
	 * Leaves the five result fields null until their setters are called.
	 */
	public HeartlandGiftDeactivateResponse(HeartlandResponseHeader header) {
		this.setHeader(header);
	}

	/**
	 * Header access is only passed through to the parent class.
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

	public String getRefundAmount() {
		return refundAmount;
	}

	public void setRefundAmount(String refundAmount) {
		this.refundAmount = refundAmount;
	}

	public String getPointsBalanceAmount() {
		return pointsBalanceAmount;
	}

	public void setPointsBalanceAmount(String pointsBalanceAmount) {
		this.pointsBalanceAmount = pointsBalanceAmount;
	}

}
