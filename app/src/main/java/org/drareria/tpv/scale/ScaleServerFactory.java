package org.drareria.tpv.scale;

import de.arcasys.drareria_lib.scale.Exceptions.ScaleFatalException;

/**
 * Scale Server Factory
 * Returns the ScaleServer instance for the given server mode.
 * 
 */
public class ScaleServerFactory {


    /**
     * Only static factory methods are used.
     */
    private ScaleServerFactory() {
    }


    /**
     * "wait" gives a ScaleServerWait, every other mode a ScaleServerPoll.
     * 
     * @param serverMode
     * @throws ScaleFatalException
     */
    public static ScaleServer createInstance(String serverMode) throws ScaleFatalException {

        // The mode is matched case-insensitively. "rest", "poll" and unknown modes all give a
        // ScaleServerPoll.
        switch (serverMode.toLowerCase()) {
            case "wait":
                return new ScaleServerWait();
            case "rest":
            case "poll":
            default:
                return new ScaleServerPoll();
        }
    }
}
