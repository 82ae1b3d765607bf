/*
 * A response for adding a transaction to a batch that holds only the response header; the
 * constructor stores it through setHeader, which just delegates to the superclass.
 */
package org.drareria.heartland.beans.creditcard;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

public class HeartlandCreditAddToBatchResponse	extends HeartlandResponse {

	public HeartlandCreditAddToBatchResponse(HeartlandResponseHeader header) {
			
		this.setHeader(header);

	}
	
	// Get Header 
	@Override
	public HeartlandResponseHeader getHeader() {
		return super.getHeader();
	}

	// Set Header
	@Override
	public void setHeader(HeartlandResponseHeader header) {

		super.setHeader(header);
	}
	
}
