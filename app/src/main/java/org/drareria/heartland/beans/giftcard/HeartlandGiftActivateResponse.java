/*
 * Holds a gift card activation result: response code and text, authorization code, money and
 * points balances, rewards and notes, next to a header kept by the parent class. The full
 * constructor sets them all at once, and the header-only one leaves them null so setters can fill
 * them later. Every value stays a String, so a balance such as "25.00" is kept as text and never
 * turned into a number.
 */
package org.drareria.heartland.beans.giftcard;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

public class HeartlandGiftActivateResponse extends HeartlandResponse {

	private String responseCode;
	private String responseText;
	private String authorizedCode;
	private String balanceAmount;
	private String pointsBalanceAmount;
	private String rewards;
	private String notes;

	/**
	 * All seven values after the header are Strings, so swapped arguments compile without error.
	 * Pass them as code, text, authorized code, balance, points balance, rewards, then notes.
	 */
	public HeartlandGiftActivateResponse(HeartlandResponseHeader header, String responseCode, String responseText,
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
	 * Leaves every result field null until its setter runs, so readers must allow for null.
	 */
	public HeartlandGiftActivateResponse(HeartlandResponseHeader header) {
		this.setHeader(header);
	}

	/**
	 * Header access goes straight to the parent class; these overrides add nothing.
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
