/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosReportBatchSummaryReqType,
 * a plain bean for the batch summary request, which has no fields; its presence selects the report for the current batch.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosReportBatchSummaryReqType {
}
