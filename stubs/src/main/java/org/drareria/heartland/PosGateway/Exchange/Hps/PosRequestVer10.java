/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosRequestVer10,
 * a plain bean for the Ver1.0 element of a request: its header and its one transaction.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class PosRequestVer10 {

    private PosRequestVer10Header header;
    private PosRequestVer10Transaction transaction;

    public PosRequestVer10Header getHeader() {
        return header;
    }

    public void setHeader(PosRequestVer10Header header) {
        this.header = header;
    }

    public PosRequestVer10Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(PosRequestVer10Transaction transaction) {
        this.transaction = transaction;
    }
}
