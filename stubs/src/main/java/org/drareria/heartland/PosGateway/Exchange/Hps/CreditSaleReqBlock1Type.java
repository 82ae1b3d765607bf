/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here: CreditSaleReqBlock1Type,
 * a plain bean for the fields of a credit sale request.
 * Only the members that HeartlandTransactionImpl and the stand-in gateway use.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps;

import java.math.BigDecimal;

public class CreditSaleReqBlock1Type {

    private BigDecimal amt;
    private BooleanType allowDup;
    private BooleanType allowPartialAuth;
    private BigDecimal gratuityAmtInfo;
    private CardDataType cardData;
    private CardHolderDataType cardHolderData;

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BooleanType getAllowDup() {
        return allowDup;
    }

    public void setAllowDup(BooleanType allowDup) {
        this.allowDup = allowDup;
    }

    public BooleanType getAllowPartialAuth() {
        return allowPartialAuth;
    }

    public void setAllowPartialAuth(BooleanType allowPartialAuth) {
        this.allowPartialAuth = allowPartialAuth;
    }

    public BigDecimal getGratuityAmtInfo() {
        return gratuityAmtInfo;
    }

    public void setGratuityAmtInfo(BigDecimal gratuityAmtInfo) {
        this.gratuityAmtInfo = gratuityAmtInfo;
    }

    public CardDataType getCardData() {
        return cardData;
    }

    public void setCardData(CardDataType cardData) {
        this.cardData = cardData;
    }

    public CardHolderDataType getCardHolderData() {
        return cardHolderData;
    }

    public void setCardHolderData(CardHolderDataType cardHolderData) {
        this.cardHolderData = cardHolderData;
    }
}
