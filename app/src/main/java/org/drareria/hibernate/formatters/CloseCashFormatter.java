package org.drareria.hibernate.formatters;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.drareria.format.Formats;
import org.drareria.gui.panels.JFrmTPV;
import org.drareria.hibernate.CompanyData;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.tpv.payment.PaymentsModel;

/**
 * Bundles the data for a full Z report
 *
 */
public class CloseCashFormatter {

	/**
	 * Every report value is read from this model. The formatter keeps no totals of its own.
	 */
	private PaymentsModel m_payments; 	// info for close all cashes or this cash

    public CloseCashFormatter(PaymentsModel oPayments) {
        m_payments = oPayments;
    }


	/**
	 * @return cash close number
	 */
	public Integer getCashCloseNr() {
		return m_payments.getCashCloseNr();
	}

    /**
	 * Escape and output the requested company data value inside Z report
     *
     * @param element Company data element name
     * @return company data element value inside Z report
     */
    public String getCompanyData(String element) {
        // The value is escaped so company data can be placed directly in the XML of the Z report.
        return StringEscapeUtils.escapeXml(CompanyData.getInstance().getElement(element));
    }

    /**
	 * Refresh company data values inside Z report
     */
    public void refreshCompanyData() {
        CompanyData.getInstance().refreshData();
    }

    /**
     * @param host host's name
     * @return current register number
     */
    public Integer getCurrentRegister(String host) {
    	return m_payments.getCurrentRegister(host);
    }

    /**
     * @return date and time ot end of batch
     */
    public Date getDateEnd() {
    	return m_payments.getDateEnd();
    }

    /**
     * @return date and time of beginning of batch
     */
    public Date getDateStart() {
    	return m_payments.getDateStart();
    }

    /**
     * @return discount lines
     */
    public List<DiscountLineFormatter> getDiscountLines() {
    	return m_payments.getDiscountLines();
    }

    /**
	 * @param levelMask accounting level bit mask
     * @return accounting lines filtered by level mask
     */
    public List<AccountingLineFormatter> getAccountingLines(int levelMask) {
        // levelMask is passed on unchanged. Filtering by level is done by the model.
        return m_payments.getAccountingLines(levelMask);
    }

    /**
     * @return host name
     */
    public String getHost() {
		return m_payments.getHost();
	}

    /**
     * @return grouped payments
     */
	public HashMap<String, PaymentsLineFormatter[]> getPaymentGroups() {
		return m_payments.getPaymentGroups();
	}

	/**
	 * @return payment lines
	 */
	public List<PaymentsLineFormatter> getPaymentLines() {
		return m_payments.getPaymentLines();
	}

	/**
	 * @return number of payment lines
	 */
	public int getPayments() {
		return m_payments.getPayments();
	}

	/**
	 * @return sale lines
	 */
	public List<SalesLineFormatter> getSaleLines(){
		return m_payments.getSaleLines();
	}

	/**
	 * @return number of sales
	 */
	public int getSales() {
		return m_payments.getSales();
	}

	/**
	 * @return payments total
	 */
	public double getTotal() {
		return m_payments.getTotal();
	}

	/**
	 * @param hosts List of hosts
	 * @return list of payment lines
	 */
	public List<PaymentsLineFormatter> getPaymentLinesByHost(String hosts) {
		return m_payments.getPaymentLinesByHosts(hosts);
	}

    /**
     * Computes how much was paid by each user on this register in these payments.
     *
     * @return One PaymentsLineFormatter for each user who handled a payment.
     */
    public List<PaymentsLineFormatter> getPaymentLinesByUser() {
        return m_payments.getPaymentLinesByUser();
    }

    /**
     * Get the date at which this zreport was closed.
     * @return date
     */
    public String printDateEnd() {
        return Formats.TIMESTAMP.formatValue(m_payments.getDateEnd());
    }

    /**
     * Get the date at which this zreport was opened.
     * @return date
     */
    public String printDateStart() {
        return Formats.TIMESTAMP.formatValue(m_payments.getDateStart());
    }

    /**
     * Get the host associated with this x|Zreport.
     * @return host
     */
    public String printHost() {
        // Unlike the other print methods, this returns the host as stored, neither formatted nor
        // escaped.
        return m_payments.getHost();
    }

    /**
     * Get the number of payment records in this zreport.
     * @return num payments
     */
    public String printPayments() {
        return Formats.INT.formatValue(m_payments.getPayments());
    }

    /**
     * Get the total of payments made in this zreport.
     * @return total
     */
    public String printPaymentsTotal() {
        return Formats.CURRENCY.formatValue(m_payments.getTotal());
    }

    /**
     * @return number of sales in this zreport
     */
    public String printSales() {
        return Formats.INT.formatValue(m_payments.getSales());
    }

    public String printSalesSubtotal(){
    	return m_payments.printSalesSubtotal();
    }

    /**
     * The "prints" variants use the plain two-decimal number format. The "print" variants use the
     * currency format.
     */
    public String printsSalesSubtotal(){
    	return Formats.DOUBLE2.formatValue(m_payments.getSalesSubtotal());
    }

    public String printsSalesTaxTotal() {
        // Tax is not stored separately. It is total minus subtotal: a total of 116.00 and a
        // subtotal of 100.00 give 16.00.
        return Formats.DOUBLE2.formatValue(m_payments.getSalesTotal() -
                m_payments.getSalesSubtotal());
    }

    public String printSalesTaxTotal() {
        return Formats.CURRENCY.formatValue(m_payments.getSalesTotal() -
                                            m_payments.getSalesSubtotal());
    }

    public String printSalesTotal() {
        return Formats.CURRENCY.formatValue(m_payments.getSalesTotal());
    }

    public String printsSalesTotal() {
        return Formats.DOUBLE2.formatValue(m_payments.getSalesTotal());
    }

    /**
	 * @param levelsMask level mask
     * @return A single DiscountLineFormatter that summarises all sales for the given "level" bitmask.
     */
    public DiscountLineFormatter getSalesByAccountingLevel(int levelsMask) {
        return m_payments.getSalesByAccountingLevel(levelsMask);
    }

    /**
     * @return min ticket number as a string
     */
    public String printMinTicketNum() {
        // Any NullPointerException, including one from a null minimum ticket number, prints as an
        // empty string.
        try {
            return m_payments.getMinTicketNum().toString();
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * @return max ticket number as a string
     */
    public String printMaxTicketNum() {
        // This follows the same empty-string rule as printMinTicketNum.
        try {
            return m_payments.getMaxTicketNum().toString();
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * @return set of strings of user names
     */
	public Set<String> getUserNames() {
		// Returns null if the query fails, so callers must handle null as well as an empty set.
		try {
			// A Set keeps the user names distinct
			Set<String> current_users = JFrmTPV.getActiveUserNames();
            // Adds everyone who logged in on this host since the batch started. Parameter 0 is the
            // host and parameter 1 is the start time.
            List<String> users = HibernateUtil.getSession().createQuery(
            		"select distinct drareria_user.name from Logintime " +
            		"where hostname=?" +
            		"and created_at >= ?")
            		.setString(0, this.getHost())
            		.setTimestamp(1, this.getDateStart())
            		.list();
            current_users.addAll(users);
			return current_users;
		} catch (HibernateException hibernateException) {
			Logger.getLogger(this.getClass().getName()).warn("Error retrieving user list.", hibernateException);
			return null;
		}
	}

	/**
	 * @return statistics
	 */
	public StatisticsFormatter getRegisterStatistics() {
		// A new StatisticsFormatter is built on each call over the same payments model.
		return new StatisticsFormatter(m_payments);
	}
}
