/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: BooleanType,
 * the gateway's yes/no flag, written "Y" or "N".
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public enum BooleanType {

    Y("Y"),
    N("N");

    private final String value;

    BooleanType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the flag written as the given text; any other text, null included, is refused with
     * an IllegalArgumentException.
     */
    public static BooleanType fromString(String value) {
        for (BooleanType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Not a BooleanType value: " + value);
    }

    @Override
    public String toString() {
        return value;
    }
}
