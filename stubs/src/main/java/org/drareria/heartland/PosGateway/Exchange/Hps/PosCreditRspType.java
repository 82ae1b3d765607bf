/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: PosCreditRspType,
 * a plain bean for the issuer's answer to a credit sale, authorisation or reversal (one type serves all three here).
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

import java.math.BigDecimal;

public class PosCreditRspType {

    private String rspCode;
    private String rspText;
    private String authCode;
    private String avsRsltCode;
    private String avsRsltText;
    private String refNbr;
    private String cardType;
    private BigDecimal authAmt;

    public String getRspCode() {
        return rspCode;
    }

    public void setRspCode(String rspCode) {
        this.rspCode = rspCode;
    }

    public String getRspText() {
        return rspText;
    }

    public void setRspText(String rspText) {
        this.rspText = rspText;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getAVSRsltCode() {
        return avsRsltCode;
    }

    public void setAVSRsltCode(String avsRsltCode) {
        this.avsRsltCode = avsRsltCode;
    }

    public String getAVSRsltText() {
        return avsRsltText;
    }

    public void setAVSRsltText(String avsRsltText) {
        this.avsRsltText = avsRsltText;
    }

    public String getRefNbr() {
        return refNbr;
    }

    public void setRefNbr(String refNbr) {
        this.refNbr = refNbr;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public BigDecimal getAuthAmt() {
        return authAmt;
    }

    public void setAuthAmt(BigDecimal authAmt) {
        this.authAmt = authAmt;
    }
}
