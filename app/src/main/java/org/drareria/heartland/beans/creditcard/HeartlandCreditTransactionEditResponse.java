/*
 * Represents the response to a credit transaction edit and holds nothing beyond the header, which
 * the constructor stores in the parent class through the pass-through setter.
 */
package org.drareria.heartland.beans.creditcard;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

public class HeartlandCreditTransactionEditResponse extends HeartlandResponse {

	public HeartlandCreditTransactionEditResponse(HeartlandResponseHeader header) {
		this.setHeader(header);
	}

	@Override
	public HeartlandResponseHeader getHeader() {
		return super.getHeader();
	}

	@Override
	public void setHeader(HeartlandResponseHeader header) {
		super.setHeader(header);
	}
}
