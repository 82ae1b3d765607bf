/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosResponseVer10Transaction,
 * a plain bean for the transaction part of a reply; only the member matching the request is set.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

/**
 * Holds eleven reply slots, and each one reads null until it is set. The three credit slots share
 * one reply type, and the six gift card slots all share PosGiftCardRspType, so the getter that
 * returns a non-null value is what tells which transaction answered.
 */
public class PosResponseVer10Transaction {

    private PosCreditRspType creditSale;
    private PosCreditRspType creditAuth;
    private PosCreditRspType creditReversal;
    private PosGiftCardRspType giftCardActivate;
    private PosGiftCardRspType giftCardAddValue;
    private PosGiftCardRspType giftCardSale;
    private PosGiftCardRspType giftCardBalance;
    private PosGiftCardRspType giftCardReversal;
    private PosGiftCardRspType giftCardDeactivate;
    private PosBatchCloseRspType batchClose;
    private PosReportBatchSummaryRspType reportBatchSummary;

    public PosCreditRspType getCreditSale() {
        return creditSale;
    }

    public void setCreditSale(PosCreditRspType creditSale) {
        this.creditSale = creditSale;
    }

    public PosCreditRspType getCreditAuth() {
        return creditAuth;
    }

    public void setCreditAuth(PosCreditRspType creditAuth) {
        this.creditAuth = creditAuth;
    }

    public PosCreditRspType getCreditReversal() {
        return creditReversal;
    }

    public void setCreditReversal(PosCreditRspType creditReversal) {
        this.creditReversal = creditReversal;
    }

    public PosGiftCardRspType getGiftCardActivate() {
        return giftCardActivate;
    }

    public void setGiftCardActivate(PosGiftCardRspType giftCardActivate) {
        this.giftCardActivate = giftCardActivate;
    }

    public PosGiftCardRspType getGiftCardAddValue() {
        return giftCardAddValue;
    }

    public void setGiftCardAddValue(PosGiftCardRspType giftCardAddValue) {
        this.giftCardAddValue = giftCardAddValue;
    }

    public PosGiftCardRspType getGiftCardSale() {
        return giftCardSale;
    }

    public void setGiftCardSale(PosGiftCardRspType giftCardSale) {
        this.giftCardSale = giftCardSale;
    }

    public PosGiftCardRspType getGiftCardBalance() {
        return giftCardBalance;
    }

    public void setGiftCardBalance(PosGiftCardRspType giftCardBalance) {
        this.giftCardBalance = giftCardBalance;
    }

    public PosGiftCardRspType getGiftCardReversal() {
        return giftCardReversal;
    }

    public void setGiftCardReversal(PosGiftCardRspType giftCardReversal) {
        this.giftCardReversal = giftCardReversal;
    }

    public PosGiftCardRspType getGiftCardDeactivate() {
        return giftCardDeactivate;
    }

    public void setGiftCardDeactivate(PosGiftCardRspType giftCardDeactivate) {
        this.giftCardDeactivate = giftCardDeactivate;
    }

    public PosBatchCloseRspType getBatchClose() {
        return batchClose;
    }

    public void setBatchClose(PosBatchCloseRspType batchClose) {
        this.batchClose = batchClose;
    }

    public PosReportBatchSummaryRspType getReportBatchSummary() {
        return reportBatchSummary;
    }

    public void setReportBatchSummary(PosReportBatchSummaryRspType reportBatchSummary) {
        this.reportBatchSummary = reportBatchSummary;
    }
}
