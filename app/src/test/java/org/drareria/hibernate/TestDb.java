package org.drareria.hibernate;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.drareria.hibernate.setup.DatabaseValidator;
import org.drareria.resources.AppConfig;

/**
 * Connects the program to the test database of .ci/run and makes its schema.
 */
public class TestDb {

    private static boolean m_ready;

    public static synchronized void setUp() throws Exception {
        if (!m_ready) {
            AppConfig.setPropFile(new File(TestDb.class.getResource("/drareria-test.properties").toURI()));
            HibernateUtil.createInstance(AppConfig.getInstance().getProperties());
            DatabaseValidator.upgradeDatabase();
            m_ready = true;
        }
    }

    /** runs the statements on a connection of their own */
    public static void sql(String... statements) throws Exception {
        try (Connection c = HibernateUtil.getInstance().getJdbcConnection(); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }
}
