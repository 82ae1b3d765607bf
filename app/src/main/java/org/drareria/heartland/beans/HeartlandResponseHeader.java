package org.drareria.heartland.beans;

import java.util.Calendar;

/**
 * Plain holder for the header fields of a gateway response. Every field is a boxed type, so any of
 * them may be null.
 */
public class HeartlandResponseHeader {

    private Integer licenseID;
    private Integer siteID;
    private Integer deviceID;
    private Integer gatewayTransactionID;
    private Integer gatewayResponseCode;
    private String gatewayResponseMessage;
    private String siteTrace;
    private Calendar responseDate;

    /**
     * Stores each argument as given, including null; no field is checked.
     */
    public HeartlandResponseHeader(Integer licenseID, Integer siteID, Integer deviceID, Integer gatewayTransactionID, Integer gatewayResponseCode, String gatewayResponseMessage, String siteTrace, Calendar responseDate) {
        this.licenseID = licenseID;
        this.siteID = siteID;
        this.deviceID = deviceID;
        this.gatewayTransactionID = gatewayTransactionID;
        this.gatewayResponseCode = gatewayResponseCode;
        this.gatewayResponseMessage = gatewayResponseMessage;
        this.siteTrace = siteTrace;
        this.responseDate = responseDate;
    }

    /**
     * Leaves every field null, for filling in through the setters.
     */
    public HeartlandResponseHeader() {
        this.licenseID = null;
        this.siteID = null;
        this.deviceID = null;
        this.gatewayTransactionID = null;
        this.gatewayResponseCode = null;
        this.gatewayResponseMessage = null;
        this.siteTrace = null;
        this.responseDate = null;
    }

    /**
     * @return the licenseID
     */
    public Integer getLicenseID() {
        return licenseID;
    }

    /**
     * @param licenseID the licenseID to set
     */
    public void setLicenseID(Integer licenseID) {
        this.licenseID = licenseID;
    }

    /**
     * @return the siteID
     */
    public Integer getSiteID() {
        return siteID;
    }

    /**
     * @param siteID the siteID to set
     */
    public void setSiteID(Integer siteID) {
        this.siteID = siteID;
    }

    /**
     * @return the deviceID
     */
    public Integer getDeviceID() {
        return deviceID;
    }

    /**
     * @param deviceID the deviceID to set
     */
    public void setDeviceID(Integer deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * @return the gatewayTransactionID
     */
    public Integer getGatewayTransactionID() {
        return gatewayTransactionID;
    }

    /**
     * @param gatewayTransactionID the gatewayTransactionID to set
     */
    public void setGatewayTransactionID(Integer gatewayTransactionID) {
        this.gatewayTransactionID = gatewayTransactionID;
    }

    /**
     * @return the gatewayResponseCode
     */
    public Integer getGatewayResponseCode() {
        // Null when no code was set, so check for null before unboxing.
        return gatewayResponseCode;
    }

    /**
     * @param gatewayResponseCode the gatewayResponseCode to set
     */
    public void setGatewayResponseCode(Integer gatewayResponseCode) {
        this.gatewayResponseCode = gatewayResponseCode;
    }

    /**
     * @return the gatewayResponseMessage
     */
    public String getGatewayResponseMessage() {
        return gatewayResponseMessage;
    }

    /**
     * @param gatewayResponseMessage the gatewayResponseMessage to set
     */
    public void setGatewayResponseMessage(String gatewayResponseMessage) {
        this.gatewayResponseMessage = gatewayResponseMessage;
    }

    /**
     * @return the siteTrace
     */
    public String getSiteTrace() {
        return siteTrace;
    }

    /**
     * @param siteTrace the siteTrace to set
     */
    public void setSiteTrace(String siteTrace) {
        this.siteTrace = siteTrace;
    }

    /**
     * @return the responseDate
     */
    public Calendar getResponseDate() {
        // Returns the stored Calendar itself, so changes made by the caller alter this header.
        return responseDate;
    }

    /**
     * @param responseDate the responseDate to set
     */
    public void setResponseDate(Calendar responseDate) {
        // Keeps a reference to the given Calendar, not a copy, so later changes by the caller show
        // here.
        this.responseDate = responseDate;
    }
}
