package org.drareria.tpv.util;

import org.apache.log4j.Logger;

/**
 * Ends the program when a device fails so that it cannot go on, e.g. a serial reader whose USB
 * port is gone.
 */
public class EmergencyExit {

    private EmergencyExit() {
    }

    /**
     * Logs the message and ends the program with exit code 1.
     */
    public static void exit(String message) {
        Logger.getLogger(EmergencyExit.class.getName()).fatal(message);
        System.exit(1);
    }
}
