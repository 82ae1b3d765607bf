/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosGiftCardSaleReqType,
 * a plain bean for the gift card sale request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosGiftCardSaleReqType {

    private GiftCardSaleReqBlock1Type block1;

    public GiftCardSaleReqBlock1Type getBlock1() {
        return block1;
    }

    public void setBlock1(GiftCardSaleReqBlock1Type block1) {
        this.block1 = block1;
    }
}
