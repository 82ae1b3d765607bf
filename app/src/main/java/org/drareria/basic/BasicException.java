package org.drareria.basic;

/**
 * A failure of the program's own operations, usually wrapping the cause.
 */
public class BasicException extends Exception {

    private static final long serialVersionUID = 1L;

    public BasicException(String msg) {
        super(msg);
    }

    public BasicException(Throwable cause) {
        super(cause);
    }
}
