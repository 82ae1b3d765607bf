/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosCreditReturnReqType,
 * a plain bean for the credit return request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosCreditReturnReqType {

    private CreditReturnReqBlock1Type block1;

    public CreditReturnReqBlock1Type getBlock1() {
        return block1;
    }

    public void setBlock1(CreditReturnReqBlock1Type block1) {
        this.block1 = block1;
    }
}
