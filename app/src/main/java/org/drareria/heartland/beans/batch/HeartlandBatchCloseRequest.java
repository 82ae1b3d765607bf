/*
 * A batch-close request that carries only a request header; it adds no fields of its own, and its
 * header accessors just pass through to the superclass.
 */
package org.drareria.heartland.beans.batch;

import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandRequestHeader;

public class HeartlandBatchCloseRequest extends HeartlandRequest {

	public HeartlandBatchCloseRequest(HeartlandRequestHeader header) {
		this.setHeader(header);
    }
    
	// Get Header 
	@Override
	public HeartlandRequestHeader getHeader() {
		return super.getHeader();
	}

	// Set Header
	@Override
	public void setHeader(HeartlandRequestHeader header) {

		super.setHeader(header);
	}

}
