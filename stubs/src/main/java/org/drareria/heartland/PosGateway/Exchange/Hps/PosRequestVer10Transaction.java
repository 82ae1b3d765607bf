/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosRequestVer10Transaction,
 * a plain bean for the transaction of a request; exactly one member is set, and which one selects the transaction.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

/**
 * Holds one slot for each of fourteen request kinds. Nothing here enforces that only one is set:
 * setting a second slot keeps the first, and a slot is cleared only by setting it to null.
 * batchClose is a plain String, while each of the other thirteen slots takes a request object. The
 * report slot takes a PosReportBatchSummaryReqType that has no fields.
 */
public class PosRequestVer10Transaction {

    private PosReportBatchSummaryReqType reportBatchSummary;
    private String batchClose;
    private PosCreditSaleReqType creditSale;
    private PosCreditAuthReqType creditAuth;
    private PosCreditReturnReqType creditReturn;
    private PosCreditReversalReqType creditReversal;
    private PosCreditTxnEditReqType creditTxnEdit;
    private PosCreditAddToBatchReqType creditAddToBatch;
    private PosGiftCardActivateReqType giftCardActivate;
    private PosGiftCardAddValueReqType giftCardAddValue;
    private PosGiftCardSaleReqType giftCardSale;
    private PosGiftCardBalanceReqType giftCardBalance;
    private PosGiftCardReversalReqType giftCardReversal;
    private PosGiftCardDeactivateReqType giftCardDeactivate;

    public PosReportBatchSummaryReqType getReportBatchSummary() {
        return reportBatchSummary;
    }

    public void setReportBatchSummary(PosReportBatchSummaryReqType reportBatchSummary) {
        this.reportBatchSummary = reportBatchSummary;
    }

    public String getBatchClose() {
        return batchClose;
    }

    public void setBatchClose(String batchClose) {
        this.batchClose = batchClose;
    }

    public PosCreditSaleReqType getCreditSale() {
        return creditSale;
    }

    public void setCreditSale(PosCreditSaleReqType creditSale) {
        this.creditSale = creditSale;
    }

    public PosCreditAuthReqType getCreditAuth() {
        return creditAuth;
    }

    public void setCreditAuth(PosCreditAuthReqType creditAuth) {
        this.creditAuth = creditAuth;
    }

    public PosCreditReturnReqType getCreditReturn() {
        return creditReturn;
    }

    public void setCreditReturn(PosCreditReturnReqType creditReturn) {
        this.creditReturn = creditReturn;
    }

    public PosCreditReversalReqType getCreditReversal() {
        return creditReversal;
    }

    public void setCreditReversal(PosCreditReversalReqType creditReversal) {
        this.creditReversal = creditReversal;
    }

    public PosCreditTxnEditReqType getCreditTxnEdit() {
        return creditTxnEdit;
    }

    public void setCreditTxnEdit(PosCreditTxnEditReqType creditTxnEdit) {
        this.creditTxnEdit = creditTxnEdit;
    }

    public PosCreditAddToBatchReqType getCreditAddToBatch() {
        return creditAddToBatch;
    }

    public void setCreditAddToBatch(PosCreditAddToBatchReqType creditAddToBatch) {
        this.creditAddToBatch = creditAddToBatch;
    }

    public PosGiftCardActivateReqType getGiftCardActivate() {
        return giftCardActivate;
    }

    public void setGiftCardActivate(PosGiftCardActivateReqType giftCardActivate) {
        this.giftCardActivate = giftCardActivate;
    }

    public PosGiftCardAddValueReqType getGiftCardAddValue() {
        return giftCardAddValue;
    }

    public void setGiftCardAddValue(PosGiftCardAddValueReqType giftCardAddValue) {
        this.giftCardAddValue = giftCardAddValue;
    }

    public PosGiftCardSaleReqType getGiftCardSale() {
        return giftCardSale;
    }

    public void setGiftCardSale(PosGiftCardSaleReqType giftCardSale) {
        this.giftCardSale = giftCardSale;
    }

    public PosGiftCardBalanceReqType getGiftCardBalance() {
        return giftCardBalance;
    }

    public void setGiftCardBalance(PosGiftCardBalanceReqType giftCardBalance) {
        this.giftCardBalance = giftCardBalance;
    }

    public PosGiftCardReversalReqType getGiftCardReversal() {
        return giftCardReversal;
    }

    public void setGiftCardReversal(PosGiftCardReversalReqType giftCardReversal) {
        this.giftCardReversal = giftCardReversal;
    }

    public PosGiftCardDeactivateReqType getGiftCardDeactivate() {
        return giftCardDeactivate;
    }

    public void setGiftCardDeactivate(PosGiftCardDeactivateReqType giftCardDeactivate) {
        this.giftCardDeactivate = giftCardDeactivate;
    }
}
