/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosCreditAuthReqType,
 * a plain bean for the credit authorisation request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosCreditAuthReqType {

    private CreditAuthReqBlock1Type block1;

    public CreditAuthReqBlock1Type getBlock1() {
        return block1;
    }

    public void setBlock1(CreditAuthReqBlock1Type block1) {
        this.block1 = block1;
    }
}
