/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here:
 * CardDataTypeTrackDataMethod, how track data was read. The project only sends "swipe".
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public enum CardDataTypeTrackDataMethod {

    SWIPE("swipe");

    private final String value;

    CardDataTypeTrackDataMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the method written as the given text; any other text, null included, is refused with
     * an IllegalArgumentException.
     */
    public static CardDataTypeTrackDataMethod fromString(String value) {
        for (CardDataTypeTrackDataMethod method : values()) {
            if (method.value.equals(value)) {
                return method;
            }
        }
        throw new IllegalArgumentException("Not a track data method: " + value);
    }

    @Override
    public String toString() {
        return value;
    }
}
