/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosRequestVer10Header,
 * a plain bean for the request header: terminal credentials and per-transaction values.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

/**
 * Terminal credentials and per-call trace values are stored exactly as given. Every field is an
 * object type, so any value not set stays null, and each setter accepts null.
 */
public class PosRequestVer10Header {

    private Integer licenseId;
    private Integer siteId;
    private Integer deviceId;
    private String userName;
    private String password;
    private String developerID;
    private String versionNbr;
    private String clerkID;
    private String siteTrace;

    public Integer getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(Integer licenseId) {
        this.licenseId = licenseId;
    }

    public Integer getSiteId() {
        return siteId;
    }

    public void setSiteId(Integer siteId) {
        this.siteId = siteId;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeveloperID() {
        return developerID;
    }

    public void setDeveloperID(String developerID) {
        this.developerID = developerID;
    }

    public String getVersionNbr() {
        return versionNbr;
    }

    public void setVersionNbr(String versionNbr) {
        this.versionNbr = versionNbr;
    }

    public String getClerkID() {
        return clerkID;
    }

    public void setClerkID(String clerkID) {
        this.clerkID = clerkID;
    }

    public String getSiteTrace() {
        return siteTrace;
    }

    public void setSiteTrace(String siteTrace) {
        this.siteTrace = siteTrace;
    }
}
