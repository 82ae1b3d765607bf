/*
 * Constructors for a fiscal error with an optional message and cause, all handed on to
 * BasicException.
 */
package org.drareria.fiscal.exceptions;

import org.drareria.basic.BasicException;

/**
 * A failure while signing or registering a receipt.
 */
public class FiscalException extends BasicException {

    private static final long serialVersionUID = 1L;

    public FiscalException() {
        // The cast selects BasicException's String constructor, since a bare null would match both
        // the String and the Throwable constructors.
        super((String) null);
    }

    public FiscalException(String msg) {
        super(msg);
    }

    public FiscalException(Throwable cause) {
        super(cause);
    }

    public FiscalException(String msg, Throwable cause) {
        super(msg);
        initCause(cause);
    }
}
