/*
 * Stand-in for the scale library of the program's maker, which can't be had here:
 * the interface every scale device implements.
 */
package de.arcasys.drareria_lib.scale;

import de.arcasys.drareria_lib.scale.Exceptions.ScaleFatalException;

/**
 * A scale device. Weights are in kilograms.
 */
public interface Scale {

    /**
     * @return the weight as read from the scale
     * @throws ScaleFatalException
     */
    public Double readPrecWeight() throws ScaleFatalException;

    /**
     * @return the weight rounded to grams
     * @throws ScaleFatalException
     */
    public Double readWeight() throws ScaleFatalException;

    /**
     * @return the name of the device type, the simple class name of the implementation
     */
    public String getDeviceType();

    /**
     * Closes the device port.
     */
    public void close();

    /**
     * Sets the scale to zero.
     */
    public void nullTare();

    /**
     * @return the unparsed text of one readout, for diagnosis
     */
    public String getRawOutput();
}
