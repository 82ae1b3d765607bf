/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosResponseVer10Header,
 * a plain bean for the reply header: the request's terminal ids and site trace echoed, the gateway transaction id and the gateway's own result.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

import java.util.Calendar;

public class PosResponseVer10Header {

    private Integer licenseId;
    private Integer siteId;
    private Integer deviceId;
    private int gatewayTxnId;
    private int gatewayRspCode;
    private String gatewayRspMsg;
    private String siteTrace;
    private Calendar rspDT;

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

    public int getGatewayTxnId() {
        return gatewayTxnId;
    }

    public void setGatewayTxnId(int gatewayTxnId) {
        this.gatewayTxnId = gatewayTxnId;
    }

    public int getGatewayRspCode() {
        return gatewayRspCode;
    }

    public void setGatewayRspCode(int gatewayRspCode) {
        this.gatewayRspCode = gatewayRspCode;
    }

    public String getGatewayRspMsg() {
        return gatewayRspMsg;
    }

    public void setGatewayRspMsg(String gatewayRspMsg) {
        this.gatewayRspMsg = gatewayRspMsg;
    }

    public String getSiteTrace() {
        return siteTrace;
    }

    public void setSiteTrace(String siteTrace) {
        this.siteTrace = siteTrace;
    }

    public Calendar getRspDT() {
        return rspDT;
    }

    public void setRspDT(Calendar rspDT) {
        this.rspDT = rspDT;
    }
}
