/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosGiftCardRspType,
 * a plain bean for the answer to a gift card transaction (one type serves all six here; each transaction fills the members it has).
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

import java.math.BigDecimal;

public class PosGiftCardRspType {

    private int rspCode;
    private String rspText;
    private String authCode;
    private BigDecimal balanceAmt;
    private BigDecimal pointsBalanceAmt;
    private BigDecimal refundAmt;
    private String rewards;
    private String notes;

    public int getRspCode() {
        return rspCode;
    }

    public void setRspCode(int rspCode) {
        this.rspCode = rspCode;
    }

    public String getRspText() {
        return rspText;
    }

    public void setRspText(String rspText) {
        this.rspText = rspText;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public BigDecimal getBalanceAmt() {
        return balanceAmt;
    }

    public void setBalanceAmt(BigDecimal balanceAmt) {
        this.balanceAmt = balanceAmt;
    }

    public BigDecimal getPointsBalanceAmt() {
        return pointsBalanceAmt;
    }

    public void setPointsBalanceAmt(BigDecimal pointsBalanceAmt) {
        this.pointsBalanceAmt = pointsBalanceAmt;
    }

    public BigDecimal getRefundAmt() {
        return refundAmt;
    }

    public void setRefundAmt(BigDecimal refundAmt) {
        this.refundAmt = refundAmt;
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
