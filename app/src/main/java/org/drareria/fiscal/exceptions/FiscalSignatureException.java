/*
 * A FiscalException subtype that callers can catch apart from the others; each constructor
 * forwards its message and cause unchanged.
 */
package org.drareria.fiscal.exceptions;

public class FiscalSignatureException extends FiscalException {

    private static final long serialVersionUID = 1L;

    public FiscalSignatureException() {
        super();
    }

    public FiscalSignatureException(String msg) {
        super(msg);
    }

    public FiscalSignatureException(Throwable cause) {
        super(cause);
    }

    public FiscalSignatureException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
