package org.drareria.hibernate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Restrictions;

/**
 * The company's data for printouts (name, address, tax number …): the property entries
 * company.&lt;element&gt;, read once and again on refreshData().
 */
public class CompanyData {

    private static final String PREFIX = "company.";
    private static CompanyData m_instance;

    private final Map<String, String> m_elements = new HashMap<String, String>();

    private CompanyData() {
        refreshData();
    }

    public static synchronized CompanyData getInstance() {
        if (m_instance == null) {
            m_instance = new CompanyData();
        }
        return m_instance;
    }

    /**
     * @return the value of the element, or null if there is none
     */
    public synchronized String getElement(String element) {
        return m_elements.get(element);
    }

    public synchronized void refreshData() {
        List<Property> entries = HibDAOFactory.getPropertyDAO().get(Restrictions.like("key", PREFIX + "%"));
        m_elements.clear();
        for (Property p : entries) {
            m_elements.put(p.getKey().substring(PREFIX.length()), p.getValue());
        }
    }
}
