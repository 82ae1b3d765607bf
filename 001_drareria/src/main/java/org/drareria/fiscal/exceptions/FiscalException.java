package org.drareria.fiscal.exceptions;

/**
 * A failure while signing or registering a receipt.
 */
public class FiscalException extends Exception {

    private static final long serialVersionUID = 1L;

    public FiscalException() {
        super();
    }

    public FiscalException(String msg) {
        super(msg);
    }

    public FiscalException(Throwable cause) {
        super(cause);
    }

    public FiscalException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
