package org.drareria.heartland.beans.batch;

import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandRequestHeader;

/**
 * Asks for the summary of the current batch; it carries only the header.
 */
public class HeartlandBatchSummaryRequest extends HeartlandRequest {

    public HeartlandBatchSummaryRequest(HeartlandRequestHeader header) {
        this.setHeader(header);
    }
}
