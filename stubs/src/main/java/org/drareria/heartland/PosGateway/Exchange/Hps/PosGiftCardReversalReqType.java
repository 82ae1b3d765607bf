/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosGiftCardReversalReqType,
 * a plain bean for the gift card reversal request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosGiftCardReversalReqType {

    private GiftCardReversalReqBlock1Type block1;

    public GiftCardReversalReqBlock1Type getBlock1() {
        return block1;
    }

    public void setBlock1(GiftCardReversalReqBlock1Type block1) {
        this.block1 = block1;
    }
}
