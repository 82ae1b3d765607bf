/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosReportBatchSummaryRspTypeHeader,
 * a plain bean for the totals of the current batch.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Batch-wide totals and identity are stored as set, with no checks. Site, device and opening
 * transaction ids are Integer and may be null. Batch id, sequence number and every count are int
 * and read as 0 when unset. Amounts and the opening time stay null until set. The Calendar is kept
 * as the very object passed in, so later changes to that object show through getOpenUtcDT.
 */
public class PosReportBatchSummaryRspTypeHeader {

    private Integer siteId;
    private String merchName;
    private Integer deviceId;
    private int batchId;
    private String batchStatus;
    private int batchSeqNbr;
    private Calendar openUtcDT;
    private Integer openTxnId;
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

    public Integer getSiteId() {
        return siteId;
    }

    public void setSiteId(Integer siteId) {
        this.siteId = siteId;
    }

    public String getMerchName() {
        return merchName;
    }

    public void setMerchName(String merchName) {
        this.merchName = merchName;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public int getBatchId() {
        return batchId;
    }

    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }

    public String getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(String batchStatus) {
        this.batchStatus = batchStatus;
    }

    public int getBatchSeqNbr() {
        return batchSeqNbr;
    }

    public void setBatchSeqNbr(int batchSeqNbr) {
        this.batchSeqNbr = batchSeqNbr;
    }

    public Calendar getOpenUtcDT() {
        return openUtcDT;
    }

    public void setOpenUtcDT(Calendar openUtcDT) {
        this.openUtcDT = openUtcDT;
    }

    public Integer getOpenTxnId() {
        return openTxnId;
    }

    public void setOpenTxnId(Integer openTxnId) {
        this.openTxnId = openTxnId;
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
