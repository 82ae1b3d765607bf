/*
 * A FiscalException subtype that can be caught on its own; each constructor forwards its message
 * and cause to FiscalException unchanged.
 */
package org.drareria.fiscal.exceptions;

public class FiscalTurnoverException extends FiscalException {

    private static final long serialVersionUID = 1L;

    public FiscalTurnoverException() {
        super();
    }

    public FiscalTurnoverException(String msg) {
        super(msg);
    }

    public FiscalTurnoverException(Throwable cause) {
        super(cause);
    }

    public FiscalTurnoverException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
