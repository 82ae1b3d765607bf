package org.drareria.hibernate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The session factory of the program, built from the hibernate.* settings, with one session per
 * thread.
 */
public class HibernateUtil {

    /** The mapped entities. */
    private static final Class<?>[] ENTITIES = {
        Property.class,
        Ticket.class, TicketLine.class, Payment.class, Customer.class, CustomerGroup.class,
        Product.class, Category.class, Tax.class, User.class, CashRegister.class, Place.class,
        Location.class, Reservation.class, TicketIdGenerator.class, TicketCreationGenerator.class,
        Currency.class, CustomerDiscounts.class, SpecialPrice.class, Logintime.class,
        DiscountReason.class, Resource.class, Credit.class
    };

    private static HibernateUtil m_instance;
    private static final ThreadLocal<Session> m_session = new ThreadLocal<Session>();

    private final Properties m_props;
    private final SessionFactory m_factory;

    private HibernateUtil(Properties props) {
        m_props = props;
        Configuration cfg = new Configuration();
        // The program catches HibernateException from the native API, not JPA's exceptions.
        cfg.setProperty("hibernate.native_exception_handling_51_compliance", "true");
        cfg.addProperties(props);
        for (Class<?> entity : ENTITIES) {
            cfg.addAnnotatedClass(entity);
        }
        m_factory = cfg.buildSessionFactory();
    }

    public static synchronized void createInstance(Properties props) {
        if (m_instance != null) {
            m_instance.m_factory.close();
        }
        m_instance = new HibernateUtil(props);
    }

    public static HibernateUtil getInstance() {
        return m_instance;
    }

    /**
     * @return "mariadb", "mysql", "postgresql" … as named in the JDBC URL
     */
    public String getDbType() {
        return m_props.getProperty("hibernate.connection.url").split(":")[1];
    }

    /**
     * @return a new JDBC connection to the database; the caller closes it
     */
    public Connection getJdbcConnection() throws SQLException {
        return DriverManager.getConnection(m_props.getProperty("hibernate.connection.url"),
                m_props.getProperty("hibernate.connection.username"),
                m_props.getProperty("hibernate.connection.password"));
    }

    /**
     * @return this thread's session, opened on first use
     */
    public static Session getSession() {
        Session session = m_session.get();
        if (session == null || !session.isOpen()) {
            session = openSession();
            m_session.set(session);
        }
        return session;
    }

    /**
     * Closes this thread's session and opens a fresh one in its place.
     */
    public static Session getNewSession() {
        closeSession();
        return getSession();
    }

    /**
     * @return a session of its own, not bound to the thread; the caller closes it
     */
    public static Session openSession() {
        return m_instance.m_factory.openSession();
    }

    public static void closeSession() {
        Session session = m_session.get();
        m_session.remove();
        if (session != null && session.isOpen()) {
            session.close();
        }
    }
}
