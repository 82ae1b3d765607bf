package org.drareria.hibernate.formatters;

import org.hibernate.criterion.Restrictions;
import org.drareria.format.Formats;
import org.drareria.hibernate.Currency;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;

public class PaymentsLineFormatter {

    /** payment details: type, amount, user, host */
    private String m_PaymentType;
    private Double m_PaymentValue;
    private String m_PaymentUser;
    private String m_PaymentHost;
	private String m_PaymentCurrencyCode;
	private Double m_PaymentCurrencyConversion;
	private String m_PaymentComment;

    /**
     * Constructor
     *
     * @param type payment type
     * @param value amount involved
     * @param host terminal operating the payment
     */
    public PaymentsLineFormatter(String type, Double value, String user, String host, String currencyCode, Double currencyConversion, String comment) {
        m_PaymentType = type;
        m_PaymentValue = value;
        m_PaymentUser = user;
        m_PaymentHost = host;
		m_PaymentCurrencyCode = currencyCode;
		m_PaymentCurrencyConversion = currencyConversion;
		m_PaymentComment = comment;
    }

    /**
     * @return type of payment
     */
	public String printType() {
		// Only the exact value "true" appends the comment, after a space. A missing comment leaves
		// a trailing space, since getComment returns "".
		if ("true".equals(AppConfig.getInstance().getProperty("paymentsByComment"))) return AppLocal.getInstance().getIntString("transpayment." + m_PaymentType) + ' ' + this.getComment();
		// Labels are looked up by the key "transpayment." plus the payment type.
		return AppLocal.getInstance().getIntString("transpayment." + m_PaymentType);
    }

    /**
     * @return type of payment
     */
    public String getType() {
        return m_PaymentType;
    }

    public String printsValue() {
        return Formats.DOUBLE2.formatValue(m_PaymentValue);
    }

    /**
     * Amount of payment, cast as currency string.
     *
     * @return payment amount
     */
    public String printValue() {
        return Formats.CURRENCY.formatValue(m_PaymentValue);
    }

	/**
	 * Foreign currency amount of foreign payment, cast as currency string.
	 *
	 * @return payment amount
	 */
	public String printForeignValue() {
		// Only "foreign" payments have a foreign value, and the others return null. A null type
		// throws NullPointerException.
		if (m_PaymentType.equals("foreign")) {
			// Looks up the foreign currency by its code
			Currency currency = HibDAOFactory.getCurrencyDAO().getUnique(Restrictions.eq("currency_code", m_PaymentCurrencyCode));
			// The stored value is in local currency, and dividing by the conversion rate gives the
			// foreign amount. For example, 50.00 at rate 1.25 gives 40.00. A null rate throws
			// NullPointerException.
			Double foreign = m_PaymentValue / m_PaymentCurrencyConversion;
			return currency.format(foreign);
		}
		return null;
	}

    /**
     * @return payment amount
     */
    public Double getValue() {
        return m_PaymentValue;
    }

    /**
     * @return person who recorded the transaction
     */
    public String getUserName() {
    	return m_PaymentUser;
    }

    /**
     * @return payment comment
     */
    public String getComment() {
        // A null comment becomes "" so it can be concatenated and printed.
        return (m_PaymentComment == null) ? "": m_PaymentComment;
	}
}
