package org.drareria.tpv.printer;

/**
 * A ticket that cannot be printed: invalid ticket XML, no printer, or a printer error.
 */
public class TicketPrinterException extends Exception {

    private static final long serialVersionUID = 1L;

    public TicketPrinterException(String msg) {
        super(msg);
    }

    public TicketPrinterException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
