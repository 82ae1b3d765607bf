/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: CardDataType,
 * a plain bean for the card of a credit request: swiped track data or a manual entry.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

public class CardDataType {

    private CardDataTypeTrackData trackData;
    private CardDataTypeManualEntry manualEntry;

    public CardDataTypeTrackData getTrackData() {
        return trackData;
    }

    public void setTrackData(CardDataTypeTrackData trackData) {
        this.trackData = trackData;
    }

    public CardDataTypeManualEntry getManualEntry() {
        return manualEntry;
    }

    public void setManualEntry(CardDataTypeManualEntry manualEntry) {
        this.manualEntry = manualEntry;
    }
}
