/*
 * Holds the result of closing a batch: the response header plus the batch ID, transaction count,
 * sequence number and total amount. Both constructors set the header through the overriding
 * setHeader, which hands it to the superclass. The header-only constructor leaves the four batch
 * fields null until their setters are called.
 */
package org.drareria.heartland.beans.batch;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

public class HeartlandBatchCloseResponse extends HeartlandResponse{
	private Integer batchID;
    private Integer transactionCount;
    private Integer batchSequenceNumber;
	/**
	 * The total is held as text exactly as given; nothing here parses or checks it.
	 */
	private String totalAmount;    

		
	public HeartlandBatchCloseResponse(HeartlandResponseHeader header) {
		
		this.setHeader(header);
	}
	
	/**
	 * The total amount comes before the sequence number here, unlike the field order; batchID and
	 * transactionCount are both Integer, so swapping them would still compile.
	 */
	public HeartlandBatchCloseResponse(HeartlandResponseHeader header, Integer batchID, Integer transactionCount, String totalAmount, Integer batchSequenceNumber) {
		this.setHeader(header);
		this.batchID = batchID;
		this.transactionCount = transactionCount;
		this.totalAmount = totalAmount;
		this.batchSequenceNumber = batchSequenceNumber;
		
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

	public Integer getBatchID() {
		return batchID;
	}

	public void setBatchID (Integer batchID ) {
		this.batchID = batchID ;
	}

	public Integer getTransactionCount() {
		return transactionCount;
	}

	public void setTransactionCount(Integer transactionCount) {
		this.transactionCount = transactionCount;
	}


	public Integer getBatchSequenceNumber() {
		return batchSequenceNumber;
	}

	public void setBatchSequenceNumber(Integer batchSequenceNumber) {
		this.batchSequenceNumber = batchSequenceNumber;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}
}
