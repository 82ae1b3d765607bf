package org.drareria.tpv.payment;

/**
 * A card payment's data, handed to a gateway to execute; the gateway writes its answer into it.
 */
public class PaymentInfoMagcard extends PaymentInfo {

    private String m_sHolderName;
    private String m_sCardNumber;
    private String m_sExpirationDate;
    private String m_sTransactionID;
    private double m_dTotal;
    private final TransactionType m_transactionType;

    private String m_sAuthorization;
    private boolean m_bPaymentOK;
    private String m_sStan;
    private String m_sMessage;
    private String m_sCardCircuit;
    private String m_sTerminalId;
    private String m_sTimestamp;
    private double m_dNewTotal;

    /**
     * @param sHolderName
     *            the card holder's name
     * @param sCardNumber
     *            the card number
     * @param sExpirationDate
     *            the card's expiry date
     * @param sTransactionID
     *            the transaction (ticket) id
     * @param dTotal
     *            the amount
     * @param transactionType
     *            what the gateway is to do
     * @param sTrack2
     *            the card's track 2 data, if it was read (no gateway here reads it)
     */
    public PaymentInfoMagcard(String sHolderName, String sCardNumber, String sExpirationDate, String sTransactionID, double dTotal,
            TransactionType transactionType, String sTrack2) {
        m_sHolderName = sHolderName;
        m_sCardNumber = sCardNumber;
        m_sExpirationDate = sExpirationDate;
        m_sTransactionID = sTransactionID;
        m_dTotal = dTotal;
        m_transactionType = transactionType;
    }

    /**
     * A card payment authorised and booked at once (AUTH_CAPTURE), without track data.
     */
    public PaymentInfoMagcard(String sHolderName, String sCardNumber, String sExpirationDate, String sTransactionID, double dTotal) {
        this(sHolderName, sCardNumber, sExpirationDate, sTransactionID, dTotal, TransactionType.AUTH_CAPTURE, null);
    }

    public TransactionType getTransactionType() {
        return m_transactionType;
    }

    public double getTotal() {
        return m_dTotal;
    }

    public void setTotal(double dTotal) {
        m_dTotal = dTotal;
    }

    /**
     * @return what stays on a credit after this payment is taken from it
     */
    public double getNewTotal() {
        return m_dNewTotal;
    }

    public void setNewTotal(double dNewTotal) {
        m_dNewTotal = dNewTotal;
    }

    public String getHolderName() {
        return m_sHolderName;
    }

    public void setHolderName(String sHolderName) {
        m_sHolderName = sHolderName;
    }

    /**
     * @return the holder's name, "" if there is none
     */
    public String printHolderName() {
        return m_sHolderName == null ? "" : m_sHolderName;
    }

    public String getCardNumber() {
        return m_sCardNumber;
    }

    public void setCardNumber(String sCardNumber) {
        m_sCardNumber = sCardNumber;
    }

    /**
     * @return the card number with all but its last four digits masked, "" if there is none
     */
    public String printCardNumber() {
        if (m_sCardNumber == null) {
            return "";
        }
        int shown = Math.max(0, m_sCardNumber.length() - 4);
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < shown; i++) {
            masked.append('*');
        }
        return masked.append(m_sCardNumber.substring(shown)).toString();
    }

    public String getExpirationDate() {
        return m_sExpirationDate;
    }

    public void setExpirationDate(String sExpirationDate) {
        m_sExpirationDate = sExpirationDate;
    }

    public String getTransactionID() {
        return m_sTransactionID;
    }

    public void setTransactionID(String sTransactionID) {
        m_sTransactionID = sTransactionID;
    }

    public String getAuthorization() {
        return m_sAuthorization;
    }

    public void setAuthorization(String sAuthorization) {
        m_sAuthorization = sAuthorization;
    }

    /**
     * The gateway accepted the payment.
     *
     * @param sStan
     *            the terminal's trace number (STAN) of the payment, needed to reverse it
     */
    public void paymentOK(String sStan) {
        m_bPaymentOK = true;
        m_sStan = sStan;
    }

    /**
     * The gateway could not do the payment.
     *
     * @param sMessage
     *            why, for the cashier
     */
    public void paymentError(String sMessage) {
        m_bPaymentOK = false;
        m_sMessage = sMessage;
    }

    public boolean isPaymentOK() {
        return m_bPaymentOK;
    }

    public String getStan() {
        return m_sStan;
    }

    public String getMessage() {
        return m_sMessage;
    }

    public void setMessage(String sMessage) {
        m_sMessage = sMessage;
    }

    public String getCardCircuit() {
        return m_sCardCircuit;
    }

    public void setCardCircuit(String sCardCircuit) {
        m_sCardCircuit = sCardCircuit;
    }

    public String getTerminalId() {
        return m_sTerminalId;
    }

    public void setTerminalId(String sTerminalId) {
        m_sTerminalId = sTerminalId;
    }

    public String getTimestamp() {
        return m_sTimestamp;
    }

    public void setTimestamp(String sTimestamp) {
        m_sTimestamp = sTimestamp;
    }
}
