/*
 * Formats a card payment's details for printing by delegating each field to the wrapped
 * PaymentInfoMagcard, adding currency formatting to the total and a current-time fallback when no
 * timestamp is stored.
 */
package org.drareria.hibernate.formatters;

import java.util.Date;

import org.drareria.format.Formats;
import org.drareria.tpv.payment.PaymentInfoMagcard;
import org.drareria.tpv.util.StringUtils;

/**
 * Formatter for credit card credits
 *
 */
public class PaymentInfoMagcardFormatter  {

    private final PaymentInfoMagcard m_pinfo;

    /**
     * Constructor
     *
     * @param pinfo PaymentInfoMagcard
     */
    public PaymentInfoMagcardFormatter(PaymentInfoMagcard pinfo) {
        m_pinfo = pinfo;
    }

    /**
     * @return amount of the credit.
     */
    public Double getAmount() {
        // The amount printed is the payment info's total.
        return m_pinfo.getTotal();
    }

    public String printAmount() {
        return Formats.CURRENCY.formatValue(this.getAmount());
    }

    public String printsAmount() {
        return Formats.DOUBLE2.formatValue(this.getAmount());
    }
    /**
     * @return holder name of the credit card
     */
    public String getHolderName() {
        // getHolderName encodes the payment info's printHolderName, while printHolderName below
        // returns its getHolderName unencoded.
        return StringUtils.encodeXML(m_pinfo.printHolderName());
    }

    public String printHolderName() {
        return m_pinfo.getHolderName();
    }

    public String printAuthorization() {
        return m_pinfo.getAuthorization();
    }

    public String printCardNumber() {
        return m_pinfo.printCardNumber();
    }

    public String printCardCircuit() {
        return m_pinfo.getCardCircuit();
    }
    public String printExpirationDate() {
        return m_pinfo.getExpirationDate();
    }

    public String printMessage() {
        return m_pinfo.getMessage();
    }

    public String printTimestamp() {
        // A missing or empty stored timestamp falls back to the current time in the TIMESTAMP
        // format, so repeated prints can differ; a stored timestamp is returned exactly as stored.
        if (m_pinfo.getTimestamp() == null || m_pinfo.getTimestamp().isEmpty()) {
            return Formats.TIMESTAMP.formatValue(new Date());
        } else {
            return m_pinfo.getTimestamp();
        }
    }
}
