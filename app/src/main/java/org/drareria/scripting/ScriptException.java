/*
 * Checked error for an unknown script engine or a failed evaluation.
 */
package org.drareria.scripting;

public class ScriptException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScriptException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
