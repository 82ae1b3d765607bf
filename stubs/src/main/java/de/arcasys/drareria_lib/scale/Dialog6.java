/*
 * Stand-in for the scale library of the program's maker, which can't be had here:
 * a scale that speaks the Dialog 06 weighing dialogue.
 */
package de.arcasys.drareria_lib.scale;

import de.arcasys.drareria_lib.scale.Exceptions.ScaleException;

/**
 * Dialog 06: the till sends a unit price, the scale answers with weight and prices.
 */
public interface Dialog6 {

    /**
     * Runs one weighing dialogue.
     *
     * @param price unit price per kilogram
     * @return the scale's answer; error code "00" means a valid weighing
     * @throws ScaleException if the scale does not answer
     */
    public Dialog6Result getWeight(Double price) throws ScaleException;
}
