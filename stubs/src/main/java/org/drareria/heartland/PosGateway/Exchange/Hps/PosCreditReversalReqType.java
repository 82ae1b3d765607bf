/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosCreditReversalReqType,
 * a plain bean for the credit reversal request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosCreditReversalReqType {

    private CreditReversalReqBlock1Type block1;

    public CreditReversalReqBlock1Type getBlock1() {
        return block1;
    }

    public void setBlock1(CreditReversalReqBlock1Type block1) {
        this.block1 = block1;
    }
}
