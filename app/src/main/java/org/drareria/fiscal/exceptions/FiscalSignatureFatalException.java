/*
 * A FiscalException subtype, separate from FiscalSignatureException, so catching one does not
 * catch the other; constructors forward unchanged.
 */
package org.drareria.fiscal.exceptions;

public class FiscalSignatureFatalException extends FiscalException {

    private static final long serialVersionUID = 1L;

    public FiscalSignatureFatalException() {
        super();
    }

    public FiscalSignatureFatalException(String msg) {
        super(msg);
    }

    public FiscalSignatureFatalException(Throwable cause) {
        super(cause);
    }

    public FiscalSignatureFatalException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
