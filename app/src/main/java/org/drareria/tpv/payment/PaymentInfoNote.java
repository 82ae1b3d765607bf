package org.drareria.tpv.payment;

/**
 * A note on a payment: a named amount, e.g. "paid" 20.00 or "debt" 30.00.
 */
public class PaymentInfoNote extends PaymentInfo {

    private final String m_name;
    private final double m_total;

    public PaymentInfoNote(String name, double total) {
        m_name = name;
        m_total = total;
    }

    public String getName() {
        return m_name;
    }

    public double getTotal() {
        return m_total;
    }
}
