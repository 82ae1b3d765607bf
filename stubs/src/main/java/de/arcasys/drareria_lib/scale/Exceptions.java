/*
 * Stand-in for the scale library of the program's maker, which can't be had here:
 * the exceptions its scales throw.
 */
package de.arcasys.drareria_lib.scale;

/**
 * Holder of the scale exceptions. The message is either a plain text or a message key
 * (e.g. "scalenovalidvalue") that the program may look up.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * A scale reading failed, e.g. the scale did not answer in time; the next reading may work.
     */
    public static class ScaleException extends Exception {

        private static final long serialVersionUID = 1L;

        public ScaleException(String message) {
            super(message);
        }
    }

    /**
     * The scale cannot be used: its port cannot be opened or it sent no valid value.
     */
    public static class ScaleFatalException extends ScaleException {

        private static final long serialVersionUID = 1L;

        public ScaleFatalException(String message) {
            super(message);
        }
    }
}
