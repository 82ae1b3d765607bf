package org.drareria.tpv.scale;

/**
 * Interface for a Scale Server runnable
 * 
 */
public interface ScaleServer {


    /**
     * Start the runnable
     */
    public void start();


    /**
     * Check if the server is still alive
     * @return server alive = true or not = false
     */
    public boolean isAlive();


    /**
     * @return the type of the ScaleServer
     */
    public ScaleServer.Type getType();


    /**
     * Types of Scale Servers
     */
    public enum Type {
        /**
         * getType() reports one of these; the factory maps only "wait" to its own class.
         */
        REST, WAIT, POLL
    }
}
