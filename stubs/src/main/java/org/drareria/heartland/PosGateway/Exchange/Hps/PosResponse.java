/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosResponse,
 * a plain bean for the reply returned by doTransaction.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosResponse {

    private PosResponseVer10 ver10;

    public PosResponseVer10 getVer10() {
        return ver10;
    }

    public void setVer10(PosResponseVer10 ver10) {
        this.ver10 = ver10;
    }
}
