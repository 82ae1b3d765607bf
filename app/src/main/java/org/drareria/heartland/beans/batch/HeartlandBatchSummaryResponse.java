/*
 * Carries a batch summary: the response header, site, device and batch identity, batch status and
 * open date, and counts and amounts for credit, debit, sale, return and total, plus a list of
 * detail entries. The header-only constructor leaves every summary field for the setters to fill;
 * the long constructor sets them all at once. Both constructors route the header through the
 * overriding setHeader, which only delegates to the superclass. No accessor validates or derives
 * anything, so totals are whatever the caller supplied.
 */
package org.drareria.heartland.beans.batch;

import java.util.Calendar;
import java.util.List;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

public class HeartlandBatchSummaryResponse extends HeartlandResponse {
	
	private Integer siteID;
	private Integer deviceID;
	private Integer batchID;
	private Integer batchSequenceNumber;
	private Integer openTransactionID;
    /**
     * Counts are boxed Integer, so an unset value stays null; unboxing one into an int before it
     * is set throws NullPointerException.
     */
    private Integer creditCount;
    private Integer debitCount; 
	private Integer saleCount; 
    private Integer returnCount; 
    private Integer totalCount; 
    private String merchantName; 
    private String batchStatus; 
    /**
     * Amounts are kept as strings exactly as given; nothing here parses them or relates one to
     * another.
     */
    private String creditAmount; 
    private String debitAmount; 
    private String saleAmount; 
    private String returnAmount; 
	private String totalAmount;    
	private String totalGratuityAmount; 
	/**
	 * The Calendar is stored by reference, so a later change to the caller's Calendar object shows
	 * through getOpenUtcDate.
	 */
	private Calendar openUtcDate; 
	/**
	 * The list is held as the same object passed in and is returned as is by getDetails, so
	 * changes made through either reference are seen by both; null is accepted.
	 */
	private List<BatchSummaryDetail> details;
		
	/**
	 * Only the header is set; every other field stays null until its setter is called, so any
	 * getter may return null.
	 */
	public HeartlandBatchSummaryResponse(HeartlandResponseHeader header) {
		
		this.setHeader(header);
	}
	
	/**
	 * Parameters follow a different order from the field declarations, for instance merchantName
	 * second and each count directly before its amount. Several adjacent parameters share a type,
	 * such as deviceID and batchID or openTransactionID and creditCount, so a transposed argument
	 * still compiles and lands in the wrong field.
	 */
	public HeartlandBatchSummaryResponse(HeartlandResponseHeader header, Integer siteID, String merchantName, Integer deviceID, Integer batchID, String batchStatus, 
										 Integer batchSequenceNumber, Calendar openUtcDate, Integer openTransactionID,  
										 Integer creditCount, String creditAmount, Integer debitCount, String debitAmount, 
										 Integer saleCount, String saleAmount, Integer returnCount, String returnAmount, 
										 Integer totalCount, String totalAmount, String totalGratuityAmount, List<BatchSummaryDetail> details) {
		this.setHeader(header);
		this.siteID = siteID;
		this.merchantName = merchantName;
		this.deviceID = deviceID;
		this.batchID = batchID;
		this.batchStatus = batchStatus;
		this.batchSequenceNumber = batchSequenceNumber;
		this.openUtcDate = openUtcDate;
		this.openTransactionID = openTransactionID;
		this.creditCount = creditCount;
		this.creditAmount = creditAmount;
		this.debitCount = debitCount;
		this.debitAmount = debitAmount;
		this.saleCount = saleCount;
		this.saleAmount = saleAmount;
		this.returnCount = returnCount;
		this.returnAmount = returnAmount;
		this.totalCount = totalCount;
		this.totalAmount = totalAmount;
		this.totalGratuityAmount = totalGratuityAmount;
		this.details = details;		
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

	public Integer getSiteID() {
		return siteID;
	}

	public void setSiteID(Integer siteID) {
		this.siteID = siteID;
	}

	public Integer getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(Integer deviceID) {
		this.deviceID = deviceID;
	}

	public Integer getBatchID() {
		return batchID;
	}

	public void setBatchID(Integer batchID) {
		this.batchID = batchID;
	}

	public Integer getBatchSequenceNumber() {
		return batchSequenceNumber;
	}

	public void setBatchSequenceNumber(Integer batchSequenceNumber) {
		this.batchSequenceNumber = batchSequenceNumber;
	}

	public Integer getOpenTransactionID() {
		return openTransactionID;
	}

	public void setOpenTransactionID(Integer openTransactionID) {
		this.openTransactionID = openTransactionID;
	}

	public Integer getCreditCount() {
		return creditCount;
	}

	public void setCreditCount(Integer creditCount) {
		this.creditCount = creditCount;
	}

	public Integer getDebitCount() {
		return debitCount;
	}

	public void setDebitCount(Integer debitCount) {
		this.debitCount = debitCount;
	}

	public Integer getSaleCount() {
		return saleCount;
	}

	public void setSaleCount(Integer saleCount) {
		this.saleCount = saleCount;
	}

	public Integer getReturnCount() {
		return returnCount;
	}

	public void setReturnCount(Integer returnCount) {
		this.returnCount = returnCount;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(String batchStatus) {
		this.batchStatus = batchStatus;
	}

	public String getCreditAmount() {
		return creditAmount;
	}

	public void setCreditAmount(String creditAmount) {
		this.creditAmount = creditAmount;
	}

	public String getDebitAmount() {
		return debitAmount;
	}

	public void setDebitAmount(String debitAmount) {
		this.debitAmount = debitAmount;
	}

	public String getSaleAmount() {
		return saleAmount;
	}

	public void setSaleAmount(String saleAmount) {
		this.saleAmount = saleAmount;
	}

	public String getReturnAmount() {
		return returnAmount;
	}

	public void setReturnAmount(String returnAmount) {
		this.returnAmount = returnAmount;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getTotalGratuityAmount() {
		return totalGratuityAmount;
	}

	public void setTotalGratuityAmount(String totalGratuityAmount) {
		this.totalGratuityAmount = totalGratuityAmount;
	}

	public Calendar getOpenUtcDate() {
		return openUtcDate;
	}

	public void setOpenUtcDate(Calendar openUtcDate) {
		this.openUtcDate = openUtcDate;
	}

	public List<BatchSummaryDetail> getDetails() {
		return details;
	}

	public void setDetails(List<BatchSummaryDetail> details) {
		this.details = details;
	}
}
