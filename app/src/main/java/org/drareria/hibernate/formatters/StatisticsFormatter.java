package org.drareria.hibernate.formatters;

import org.drareria.format.Formats;
import org.drareria.tpv.payment.PaymentsModel;

/**
 * Figures of a cash session beyond its totals.
 */
public class StatisticsFormatter {

    private final PaymentsModel m_payments;

    public StatisticsFormatter(PaymentsModel payments) {
        m_payments = payments;
    }

    /**
     * @return the gross sales total per sale, "" if there were no sales
     */
    public String printAverageSale() {
        if (m_payments.getSales() == 0) {
            return "";
        }
        return Formats.CURRENCY.formatValue(m_payments.getSalesTotal() / m_payments.getSales());
    }
}
