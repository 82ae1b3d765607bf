/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosGiftCardDeactivateReqType,
 * a plain bean for the gift card deactivate request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosGiftCardDeactivateReqType {

    private GiftCardDeactivateReqBlock1Type block1;

    public GiftCardDeactivateReqBlock1Type getBlock1() {
        return block1;
    }

    public void setBlock1(GiftCardDeactivateReqBlock1Type block1) {
        this.block1 = block1;
    }
}
