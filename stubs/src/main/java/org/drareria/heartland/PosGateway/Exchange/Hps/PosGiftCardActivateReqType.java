/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosGiftCardActivateReqType,
 * a plain bean for the gift card activate request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosGiftCardActivateReqType {

    private GiftCardActivateReqBlock1Type block1;

    public GiftCardActivateReqBlock1Type getBlock1() {
        return block1;
    }

    public void setBlock1(GiftCardActivateReqBlock1Type block1) {
        this.block1 = block1;
    }
}
