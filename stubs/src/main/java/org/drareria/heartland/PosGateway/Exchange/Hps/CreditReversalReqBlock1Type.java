/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: CreditReversalReqBlock1Type,
 * a plain bean for the fields of a credit reversal request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

import java.math.BigDecimal;

public class CreditReversalReqBlock1Type {

    private BigDecimal amt;
    private BigDecimal authAmt;
    private int gatewayTxnId;

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BigDecimal getAuthAmt() {
        return authAmt;
    }

    public void setAuthAmt(BigDecimal authAmt) {
        this.authAmt = authAmt;
    }

    public int getGatewayTxnId() {
        return gatewayTxnId;
    }

    public void setGatewayTxnId(int gatewayTxnId) {
        this.gatewayTxnId = gatewayTxnId;
    }
}
