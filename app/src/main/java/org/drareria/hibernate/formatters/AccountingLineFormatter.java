package org.drareria.hibernate.formatters;

import org.drareria.format.Formats;
import org.drareria.tpv.util.StringUtils;

/**
 * class Formatter to represent one tax category in a Z report
 *
 */
public class AccountingLineFormatter {
	/**
	 * Quantity is kept as a primitive double, unlike the other amounts, which stay Double and may
	 * be null.
	 */
	private String m_taxname;		// name of tax
	private Double m_taxrate;		// rate of tax 16 for 16%
	private Double m_taxsum;
	private Double m_totaldiscount;	// discount
	private Double m_total;
	private Double m_totalNet;
	private double m_quantity;		// number of items


	public AccountingLineFormatter(String taxname, Double taxrate,
			Double taxsum, Double totaldiscount, Double total, Double totalnet,
			Double quantity) {
		this.m_taxname = taxname;
		this.m_taxrate = taxrate;
		this.m_taxsum = taxsum;
		this.m_totaldiscount = totaldiscount;
		this.m_total = total;
		this.m_totalNet = totalnet;
		// quantity must not be null. Unboxing a null Double into the primitive field throws
		// NullPointerException here.
		this.m_quantity = quantity;
	}

	/**
	 * @return tax rate
	 */
	public Double getTaxrate() {
		return m_taxrate;
	}

	/**
	 * @return tax sum
	 */
	public Double getTaxsum() {
		return m_taxsum;
	}

	/**
	 * @return total
	 */
	public Double getTotal() {
		return m_total;
	}

	/**
	 * @return discounts
	 */
	public Double getTotaldiscount() {
		return m_totaldiscount;
	}

	/**
	 * @return tax name
	 */
	public String printTaxname() {
		// The tax name is XML-encoded so it can be placed directly in XML output.
		return StringUtils.encodeXML(m_taxname);
	}

	/**
	 * @return tax rate
	 */
	public String printTaxrate() {
		return Formats.DOUBLE2.formatValue(m_taxrate);
	}

	/**
	 * @return tax sum
	 */
	public String printTaxsum() {
		return Formats.CURRENCY.formatValue(m_taxsum);
	}

	public String printTotal() {
		return Formats.CURRENCY.formatValue(m_total);
	}

	public String printTotalNet() {
		return Formats.CURRENCY.formatValue(m_totalNet);
	}

	public String printTotalDiscount() {
		return Formats.CURRENCY.formatValue(m_totaldiscount);
	}

	public String printQuantity() {
		return Formats.DOUBLE2.formatValue(m_quantity);
	}

	public Double getQuantity() {
		// This is boxed from the primitive field, so it never returns null.
		return m_quantity;

	}
}
