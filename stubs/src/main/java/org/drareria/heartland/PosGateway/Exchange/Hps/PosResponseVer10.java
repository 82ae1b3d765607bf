/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosResponseVer10,
 * a plain bean for the Ver1.0 element of a reply: always a header, and a transaction unless the gateway refused the request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosResponseVer10 {

    private PosResponseVer10Header header;
    private PosResponseVer10Transaction transaction;

    public PosResponseVer10Header getHeader() {
        return header;
    }

    public void setHeader(PosResponseVer10Header header) {
        this.header = header;
    }

    public PosResponseVer10Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(PosResponseVer10Transaction transaction) {
        this.transaction = transaction;
    }
}
