/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosCreditTxnEditReqType,
 * a plain bean for the credit transaction edit request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

import java.math.BigDecimal;

public class PosCreditTxnEditReqType {

    private int gatewayTxnId;
    private BigDecimal amt;
    private BigDecimal gratuityAmtInfo;

    public int getGatewayTxnId() {
        return gatewayTxnId;
    }

    public void setGatewayTxnId(int gatewayTxnId) {
        this.gatewayTxnId = gatewayTxnId;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BigDecimal getGratuityAmtInfo() {
        return gratuityAmtInfo;
    }

    public void setGratuityAmtInfo(BigDecimal gratuityAmtInfo) {
        this.gratuityAmtInfo = gratuityAmtInfo;
    }
}
