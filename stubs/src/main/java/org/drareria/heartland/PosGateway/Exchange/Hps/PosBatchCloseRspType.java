/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosBatchCloseRspType,
 * a plain bean for the answer to a batch close.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

import java.math.BigDecimal;

public class PosBatchCloseRspType {

    private int batchId;
    private int txnCnt;
    private BigDecimal totalAmt;
    private int batchSeqNbr;

    public int getBatchId() {
        return batchId;
    }

    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }

    public int getTxnCnt() {
        return txnCnt;
    }

    public void setTxnCnt(int txnCnt) {
        this.txnCnt = txnCnt;
    }

    public BigDecimal getTotalAmt() {
        return totalAmt;
    }

    public void setTotalAmt(BigDecimal totalAmt) {
        this.totalAmt = totalAmt;
    }

    public int getBatchSeqNbr() {
        return batchSeqNbr;
    }

    public void setBatchSeqNbr(int batchSeqNbr) {
        this.batchSeqNbr = batchSeqNbr;
    }
}
