package org.drareria.hibernate.formatters;

import org.drareria.format.Formats;
import org.drareria.hibernate.Tax;
import org.drareria.tpv.util.StringUtils;

/**
 * Wraps a Tax for output.
 */
public class TaxFormatter {

    final Tax tax;

    public TaxFormatter(Tax tax) {
        this.tax = tax;
    }

    /**
     * @return the tax's number (its visibleId), which fiscal settings index by
     */
    public int getTaxId() {
        return tax.getVisibleId();
    }

    public String getName() {
        return StringUtils.encodeXML(tax.getName());
    }

    public String printRate() {
        return Formats.PERCENT.formatValue(tax.getRate());
    }
}
