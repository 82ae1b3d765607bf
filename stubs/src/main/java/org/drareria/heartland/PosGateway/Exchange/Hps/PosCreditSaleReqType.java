/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosCreditSaleReqType,
 * a plain bean for the credit sale request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosCreditSaleReqType {

    private CreditSaleReqBlock1Type block1;

    public CreditSaleReqBlock1Type getBlock1() {
        return block1;
    }

    public void setBlock1(CreditSaleReqBlock1Type block1) {
        this.block1 = block1;
    }
}
