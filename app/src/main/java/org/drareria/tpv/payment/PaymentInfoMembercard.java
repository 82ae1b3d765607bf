package org.drareria.tpv.payment;

/**
 * A member card's data, handed to a gateway's transmit to ask for the card's account.
 */
public class PaymentInfoMembercard extends PaymentInfoMagcard {

    private String m_sClosingBalance;
    private boolean m_bEnquiryOK;
    private boolean m_bPrintReport;
    private String m_sJsonString;

    public PaymentInfoMembercard(String sHolderName, String sCardNumber, String sExpirationDate, String sTransactionID, double dTotal) {
        super(sHolderName, sCardNumber, sExpirationDate, sTransactionID, dTotal);
    }

    /**
     * @return the card's balance after the payment, as the gateway gave it
     */
    public String getClosingBalance() {
        return m_sClosingBalance;
    }

    public void setClosingBalance(String sClosingBalance) {
        m_sClosingBalance = sClosingBalance;
    }

    /**
     * @return true if the gateway found the card's account
     */
    public boolean isEnquiryOK() {
        return m_bEnquiryOK;
    }

    public void setEnquiryOK(boolean bEnquiryOK) {
        m_bEnquiryOK = bEnquiryOK;
    }

    /**
     * @return true if the gateway is to fetch all account records, for a printed report
     */
    public boolean isPrintReport() {
        return m_bPrintReport;
    }

    public void setPrintReport(boolean bPrintReport) {
        m_bPrintReport = bPrintReport;
    }

    /**
     * @return the account records as the member account service sent them (a JSON array)
     */
    public String getJsonString() {
        return m_sJsonString;
    }

    public void setJsonString(String sJsonString) {
        m_sJsonString = sJsonString;
    }
}
