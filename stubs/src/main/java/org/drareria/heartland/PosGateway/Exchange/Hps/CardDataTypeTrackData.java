/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: CardDataTypeTrackData,
 * a plain bean for swiped track data: the track text and how it was read.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class CardDataTypeTrackData {

    private String value;
    private CardDataTypeTrackDataMethod method;

    public String get_value() {
        return value;
    }

    public void set_value(String value) {
        this.value = value;
    }

    public CardDataTypeTrackDataMethod getMethod() {
        return method;
    }

    public void setMethod(CardDataTypeTrackDataMethod method) {
        this.method = method;
    }
}
