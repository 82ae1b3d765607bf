package org.drareria.hibernate;

/**
 * The DAOs of the mapped entities.
 */
public class HibDAOFactory {

    private static final HibDAO<Property, String> m_propertyDAO = new HibDAO<Property, String>(Property.class);

    private HibDAOFactory() {
    }

    public static HibDAO<Property, String> getPropertyDAO() {
        return m_propertyDAO;
    }
}
