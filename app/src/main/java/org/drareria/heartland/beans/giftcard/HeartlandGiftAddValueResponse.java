/*
 * Holds the result of adding value to a gift card: response code and text, authorization code,
 * money and points balances, rewards and notes, plus a header kept by the parent class. Use the
 * full constructor when every value is known, or the header-only one and then the setters. Values
 * are never parsed or checked, so balances keep their text form.
 */
package org.drareria.heartland.beans.giftcard;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

public class HeartlandGiftAddValueResponse extends HeartlandResponse {

	private String responseCode;
	private String responseText;
	private String authorizedCode;
	private String balanceAmount;
	private String pointsBalanceAmount;
	private String rewards;
	private String notes;

	/**
	 * The seven String arguments must follow the order code, text, authorized code, balance,
	 * points balance, rewards, notes. The compiler cannot flag a swap because every parameter has
	 * the same type.
	 */
	public HeartlandGiftAddValueResponse(HeartlandResponseHeader header, String responseCode, String responseText,
			String authorizedCode, String balanceAmount, String pointsBalanceAmount, String rewards, String notes) {
		this.setHeader(header);
		this.responseCode = responseCode;
		this.responseText = responseText;
		this.authorizedCode = authorizedCode;
		this.balanceAmount = balanceAmount;
		this.pointsBalanceAmount = pointsBalanceAmount;
		this.rewards = rewards;
		this.notes = notes;
	}

	/**
	 * Every field except the header starts as null here, so a caller that reads before setting
	 * gets null.
	 */
	public HeartlandGiftAddValueResponse(HeartlandResponseHeader header) {
		this.setHeader(header);
	}

	/**
	 * Both header methods simply delegate to the parent class.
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

	public String getBalanceAmount() {
		return balanceAmount;
	}

	public void setBalanceAmount(String balanceAmount) {
		this.balanceAmount = balanceAmount;
	}

	public String getPointsBalanceAmount() {
		return pointsBalanceAmount;
	}

	public void setPointsBalanceAmount(String pointsBalanceAmount) {
		this.pointsBalanceAmount = pointsBalanceAmount;
	}

	public String getRewards() {
		return rewards;
	}

	public void setRewards(String rewards) {
		this.rewards = rewards;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

}
