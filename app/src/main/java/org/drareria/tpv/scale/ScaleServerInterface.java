package org.drareria.tpv.scale;

import de.arcasys.drareria_lib.scale.Scale;

/**
 * This interface combines a Scale and a ScaleServer.
 * So you get a Scale that can be used to communicate with scale devices
 * and a server that can be started to continuously check for the
 * weight
 * 
 */
public interface ScaleServerInterface extends Scale {


    /**
     * Start the runnable
     */
    public void start();


    /**
     * Check if the server is still alive
     * @return server alive = true or not = false
     */
    public boolean isAlive();
}
