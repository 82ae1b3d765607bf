/*
 * Stand-in for the scale library of the program's maker, which can't be had here:
 * the answer of one Dialog 06 weighing dialogue.
 */
package de.arcasys.drareria_lib.scale;

/**
 * Weight in kilograms, total price, and the scale's error code ("00" = no error).
 */
public class Dialog6Result {

    private String errorCode = "00";
    private Double weight;
    private Double totalPrice;

    public Dialog6Result() {
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public void setTotalPrice(Double totalPrice) {
        this.totalPrice = totalPrice;
    }
}
