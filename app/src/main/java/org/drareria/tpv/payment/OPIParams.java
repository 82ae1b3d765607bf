package org.drareria.tpv.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The values of one OPI request, handed as $gateway to the Terminal.OPI template.
 */
public class OPIParams {

    private final String m_request;
    private final String m_requestType;
    private int m_requestId;
    private Double m_amount;
    private String m_originalTerminalID;
    private String m_originalStan;
    private String m_originalTimestamp;
    private String m_diagmethod;

    /**
     * @param root
     *            the request element: ServiceRequest or CardServiceRequest
     * @param requestType
     *            the RequestType, e.g. Login or CardPayment
     */
    public OPIParams(String root, String requestType) {
        m_request = root;
        m_requestType = requestType;
    }

    public String getRequest() {
        return m_request;
    }

    public String getRequestType() {
        return m_requestType;
    }

    public int getRequestId() {
        return m_requestId;
    }

    public void setRequestId(int requestId) {
        m_requestId = requestId;
    }

    /**
     * @return the amount with two decimals, e.g. "12.50", or null if none is set
     */
    public String getAmount() {
        return m_amount == null ? null : BigDecimal.valueOf(m_amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public void setAmount(Double amount) {
        m_amount = amount;
    }

    public String getOriginalTerminalID() {
        return m_originalTerminalID;
    }

    public void setOriginalTerminalID(String originalTerminalID) {
        m_originalTerminalID = originalTerminalID;
    }

    public String getOriginalStan() {
        return m_originalStan;
    }

    public void setOriginalStan(String originalStan) {
        m_originalStan = originalStan;
    }

    public String getOriginalTimestamp() {
        return m_originalTimestamp;
    }

    public void setOriginalTimestamp(String originalTimestamp) {
        m_originalTimestamp = originalTimestamp;
    }

    public String getDiagmethod() {
        return m_diagmethod;
    }

    public void setDiagmethod(String diagmethod) {
        m_diagmethod = diagmethod;
    }
}
