/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosRequest,
 * a plain bean for the request wrapper passed to doTransaction.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosRequest {

    private PosRequestVer10 ver10;

    public PosRequestVer10 getVer10() {
        return ver10;
    }

    public void setVer10(PosRequestVer10 ver10) {
        this.ver10 = ver10;
    }
}
