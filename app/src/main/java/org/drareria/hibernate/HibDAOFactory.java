/*
 * Holds one HibDAO per queried entity class, each created once when the class loads and handed out
 * by static getters, so all callers share the same DAO objects. A HibDAO keeps only its entity
 * class and fetches the thread's session on every call, so sharing a DAO never shares a session
 * between threads.
 */
package org.drareria.hibernate;

/**
 * The DAOs of the mapped entities.
 */
public class HibDAOFactory {

    /**
     * Property's id is its key string, so get(id) on this DAO looks an entry up by its key.
     */
    private static final HibDAO<Property, String> m_propertyDAO = new HibDAO<Property, String>(Property.class);
    private static final HibDAO<Ticket, String> m_ticketDAO = new HibDAO<Ticket, String>(Ticket.class);
    /**
     * Customer, Currency, CustomerDiscounts, CashRegister and Location extend
     * AbstractVisiblyIdentifiedHibernateObject, whose generated id is a UUID string, which matches
     * the String id type given here.
     */
    private static final HibDAO<Customer, String> m_customerDAO = new HibDAO<Customer, String>(Customer.class);
    private static final HibDAO<Currency, String> m_currencyDAO = new HibDAO<Currency, String>(Currency.class);
    private static final HibDAO<Tax, String> m_taxDAO = new HibDAO<Tax, String>(Tax.class);
    private static final HibDAO<CustomerDiscounts, String> m_customerDiscountsDAO = new HibDAO<CustomerDiscounts, String>(CustomerDiscounts.class);
    private static final HibDAO<SpecialPrice, String> m_specialPriceDAO = new HibDAO<SpecialPrice, String>(SpecialPrice.class);
    private static final HibDAO<CashRegister, String> m_cashRegisterDAO = new HibDAO<CashRegister, String>(CashRegister.class);
    private static final HibDAO<User, String> m_userDAO = new HibDAO<User, String>(User.class);
    private static final HibDAO<Location, String> m_locationDAO = new HibDAO<Location, String>(Location.class);

    /**
     * Private, so the class cannot be instantiated; it is used through its static getters only.
     */
    private HibDAOFactory() {
    }

    /**
     * CompanyData reads its company.* entries through this DAO.
     */
    public static HibDAO<Property, String> getPropertyDAO() {
        return m_propertyDAO;
    }

    public static HibDAO<Ticket, String> getTicketDAO() {
        return m_ticketDAO;
    }

    public static HibDAO<Customer, String> getCustomerDAO() {
        return m_customerDAO;
    }

    public static HibDAO<Currency, String> getCurrencyDAO() {
        return m_currencyDAO;
    }

    public static HibDAO<Tax, String> getTaxDAO() {
        return m_taxDAO;
    }

    public static HibDAO<CustomerDiscounts, String> getCustomerDiscountsDAO() {
        return m_customerDiscountsDAO;
    }

    public static HibDAO<SpecialPrice, String> getSpecialPriceDAO() {
        return m_specialPriceDAO;
    }

    public static HibDAO<CashRegister, String> getCashRegisterDAO() {
        return m_cashRegisterDAO;
    }

    public static HibDAO<User, String> getUserDAO() {
        return m_userDAO;
    }

    public static HibDAO<Location, String> getLocationDAO() {
        return m_locationDAO;
    }
}
