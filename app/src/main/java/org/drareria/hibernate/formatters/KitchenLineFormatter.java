package org.drareria.hibernate.formatters;

import org.apache.commons.lang.StringEscapeUtils;
import org.drareria.hibernate.CompanyData;
import org.drareria.hibernate.TicketLine;

public class KitchenLineFormatter extends TicketLineFormatter{

	public KitchenLineFormatter(TicketLine line) {
		super(line);
	}


    /**
     * @return The course number of this product.
     */
    public String printCourse() {
        // A line with no course number prints as an empty string instead of failing.
        try {
            return line.getCourse().toString();
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * @return total amount
     */
    public Integer getTotalPerProductOrdered() {
    	return line.getTotal_amount();
    }

	/**
 	 * Escape and output the requested company data value
     *
     * @param element Company data element name
     * @return company data element value
     */
    public String getCompanyData(String element) {
        // The value is escaped for XML. It is read from the shared CompanyData instance.
        return StringEscapeUtils.escapeXml(CompanyData.getInstance().getElement(element));
    }

	/**
 	 * Refresh company data values
     */
    public void refreshCompanyData() {
        CompanyData.getInstance().refreshData();
    }
}
