/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosReportBatchSummaryRspTypeDetails,
 * a plain bean for the totals of one card type in the current batch.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

import java.math.BigDecimal;

/**
 * Counts and amounts for one card type sit in fields that the setters store and the getters return
 * unchanged, with no checks. An unset count reads as 0, but an unset amount reads as null, so
 * amounts need a null check before they are summed or compared.
 */
public class PosReportBatchSummaryRspTypeDetails {

    private String cardType;
    private int creditCnt;
    private BigDecimal creditAmt;
    private int debitCnt;
    private BigDecimal debitAmt;
    private int saleCnt;
    private BigDecimal saleAmt;
    private int returnCnt;
    private BigDecimal returnAmt;
    private int totalCnt;
    private BigDecimal totalAmt;
    private BigDecimal totalGratuityAmtInfo;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public int getCreditCnt() {
        return creditCnt;
    }

    public void setCreditCnt(int creditCnt) {
        this.creditCnt = creditCnt;
    }

    public BigDecimal getCreditAmt() {
        return creditAmt;
    }

    public void setCreditAmt(BigDecimal creditAmt) {
        this.creditAmt = creditAmt;
    }

    public int getDebitCnt() {
        return debitCnt;
    }

    public void setDebitCnt(int debitCnt) {
        this.debitCnt = debitCnt;
    }

    public BigDecimal getDebitAmt() {
        return debitAmt;
    }

    public void setDebitAmt(BigDecimal debitAmt) {
        this.debitAmt = debitAmt;
    }

    public int getSaleCnt() {
        return saleCnt;
    }

    public void setSaleCnt(int saleCnt) {
        this.saleCnt = saleCnt;
    }

    public BigDecimal getSaleAmt() {
        return saleAmt;
    }

    public void setSaleAmt(BigDecimal saleAmt) {
        this.saleAmt = saleAmt;
    }

    public int getReturnCnt() {
        return returnCnt;
    }

    public void setReturnCnt(int returnCnt) {
        this.returnCnt = returnCnt;
    }

    public BigDecimal getReturnAmt() {
        return returnAmt;
    }

    public void setReturnAmt(BigDecimal returnAmt) {
        this.returnAmt = returnAmt;
    }

    public int getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(int totalCnt) {
        this.totalCnt = totalCnt;
    }

    public BigDecimal getTotalAmt() {
        return totalAmt;
    }

    public void setTotalAmt(BigDecimal totalAmt) {
        this.totalAmt = totalAmt;
    }

    public BigDecimal getTotalGratuityAmtInfo() {
        return totalGratuityAmtInfo;
    }

    public void setTotalGratuityAmtInfo(BigDecimal totalGratuityAmtInfo) {
        this.totalGratuityAmtInfo = totalGratuityAmtInfo;
    }
}
