/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosReportBatchSummaryRspType,
 * a plain bean for the current batch summary: totals in the header, one detail per card type.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosReportBatchSummaryRspType {

    private PosReportBatchSummaryRspTypeHeader header;
    private PosReportBatchSummaryRspTypeDetails[] details;

    public PosReportBatchSummaryRspTypeHeader getHeader() {
        return header;
    }

    public void setHeader(PosReportBatchSummaryRspTypeHeader header) {
        this.header = header;
    }

    public PosReportBatchSummaryRspTypeDetails[] getDetails() {
        return details;
    }

    public void setDetails(PosReportBatchSummaryRspTypeDetails[] details) {
        this.details = details;
    }
}
