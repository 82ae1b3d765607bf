/*
 * A credit-return response carrying only its header, with no result fields of its own; the
 * constructor and accessors pass the header to or from the superclass.
 */
package org.drareria.heartland.beans.creditcard;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

public class HeartlandCreditReturnResponse	extends HeartlandResponse {
	
	public HeartlandCreditReturnResponse(HeartlandResponseHeader header) {
			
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
