/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosGiftCardBalanceReqType,
 * a plain bean for the gift card balance request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosGiftCardBalanceReqType {

    private GiftCardBalanceReqBlock1Type block1;

    public GiftCardBalanceReqBlock1Type getBlock1() {
        return block1;
    }

    public void setBlock1(GiftCardBalanceReqBlock1Type block1) {
        this.block1 = block1;
    }
}
