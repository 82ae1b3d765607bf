/*
 * Holds one tax's figures for a close-cash report and renders each for output: the tax name
 * XML-encoded, the rate in the percent format, and the net, tax and gross amounts in the currency
 * format.
 */
package org.drareria.hibernate.formatters;

import org.drareria.format.Formats;
import org.drareria.tpv.util.StringUtils;

/**
 * The sales of one tax in a close-cash report: net, tax and gross amounts.
 */
public class SalesLineFormatter {

    private final String m_taxName;
    private final double m_taxRate;
    private final double m_subtotal;
    private final double m_total;

    public SalesLineFormatter(String taxName, double taxRate, double subtotal, double total) {
        m_taxName = taxName;
        m_taxRate = taxRate;
        m_subtotal = subtotal;
        m_total = total;
    }

    public String printTaxName() {
        return StringUtils.encodeXML(m_taxName);
    }

    public String printTaxRate() {
        return Formats.PERCENT.formatValue(m_taxRate);
    }

    public String printSubtotal() {
        return Formats.CURRENCY.formatValue(m_subtotal);
    }

    public String printTaxes() {
        // The tax amount is derived, not stored: a total of 121.0 minus a subtotal of 100.0 prints
        // 21.0.
        return Formats.CURRENCY.formatValue(m_total - m_subtotal);
    }

    public String printTotal() {
        return Formats.CURRENCY.formatValue(m_total);
    }
}
