/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosGiftCardAddValueReqType,
 * a plain bean for the gift card add value request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosGiftCardAddValueReqType {

    private GiftCardAddValueReqBlock1Type block1;

    public GiftCardAddValueReqBlock1Type getBlock1() {
        return block1;
    }

    public void setBlock1(GiftCardAddValueReqBlock1Type block1) {
        this.block1 = block1;
    }
}
