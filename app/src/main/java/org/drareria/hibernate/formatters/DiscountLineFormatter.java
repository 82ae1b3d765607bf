package org.drareria.hibernate.formatters;

import org.drareria.tpv.util.StringUtils;

/**
 * class to represent tax records in a Z Report
 *
 */
public class DiscountLineFormatter extends AccountingLineFormatter {

	// tax/discount category
	private String m_category;

	/**
	 * This is an accounting line with an extra category label. All amounts are handled by the
	 * parent.
	 */
	public DiscountLineFormatter(String category, String taxname,
			Double taxrate, Double taxsum, Double totaldiscount, Double total,
			Double totalnet, Double quantity) {
		super(taxname, taxrate, taxsum, totaldiscount, total, totalnet,
				quantity);
		this.m_category = category;
	}

	/**
	 * @return category
	 */
	public String printCategory() {
		// The category is XML-encoded, like the tax name.
		return StringUtils.encodeXML(m_category);
	}
}
