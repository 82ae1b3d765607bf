/*
 * Checks how DatabaseValidator reads, compares and upgrades the schema, version and build entries
 * in the test database. Every test works on the database TestDb sets up once. Entries are read
 * through property, which closes the session first, so a value written by plain JDBC or by the
 * validator is read fresh. Tests that damage the database put it back before they end, so later
 * tests still see the current schema.
 */
package org.drareria.hibernate.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Property;
import org.drareria.hibernate.TestDb;
import org.drareria.resources.AppConfig;
import org.drareria.resources.BasicProperties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DatabaseValidatorTest {

    /**
     * Expected schema number from the program's properties; a value that is not a number makes
     * parseLong throw and the class fail to load.
     */
    private static final long SCHEMA = Long.parseLong(BasicProperties.getProperty("drareria.schema"));

    @BeforeAll
    static void setUp() throws Exception {
        TestDb.setUp();
    }

    @AfterEach
    void closeSession() {
        HibernateUtil.closeSession();
    }

    static Property property(String key) {
        HibernateUtil.closeSession();
        return HibDAOFactory.getPropertyDAO().get(key);
    }

    /** leaves the test database as the changelog makes it */
    @Test
    void emptyDatabaseIsMadeByTheChangelog() throws Exception {
        try (Connection c = HibernateUtil.getInstance().getJdbcConnection(); Statement st = c.createStatement()) {
            st.execute("set session lock_wait_timeout = 20");
            // With foreign key checks off, the tables can be dropped in whatever order
            // information_schema lists them.
            st.execute("set foreign_key_checks = 0");
            List<String> tables = new ArrayList<String>();
            try (ResultSet rs = st.executeQuery("select table_name from information_schema.tables where table_schema = database()")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                st.execute("drop table `" + table + "`");
            }
        }
        HibernateUtil.closeSession();
        assertFalse(DatabaseValidator.databaseExists());
        assertEquals(0, DatabaseValidator.getDbSchema());
        // An empty database reads schema 0 and compareDatabase is expected to report SCHEMA. After
        // one upgrade it reports 0, and a second upgrade changes nothing. The test ends with the
        // schema rebuilt for the other tests.
        assertEquals(SCHEMA, DatabaseValidator.compareDatabase());

        DatabaseValidator.upgradeDatabase();
        assertTrue(DatabaseValidator.databaseExists());
        assertEquals(SCHEMA, DatabaseValidator.getDbSchema());
        assertEquals(0, DatabaseValidator.compareDatabase());
        DatabaseValidator.upgradeDatabase();
        assertEquals(0, DatabaseValidator.compareDatabase());
    }

    @Test
    void updateBuildMovesTheLegacyEntryToThisHost() throws Exception {
        String base = "drareria.build." + AppConfig.getInstance().getHost();
        String hostKey = base + "." + InetAddress.getLocalHost().getHostName();
        // Any entry for this machine is removed first, so the value checked below can only come
        // from updateBuild.
        Property old = property(hostKey);
        if (old != null) {
            old.delete();
        }
        Property legacy = new Property(base);
        legacy.setValue("2.0-7");
        legacy.save();

        // updateBuild is expected to drop the entry named after the host alone and write
        // version-build under the host plus the machine name.
        DatabaseValidator.updateBuild();
        assertNull(property(base));
        assertEquals(BasicProperties.getProperty("drareria.version") + "-" + BasicProperties.getProperty("drareria.build"),
                property(hostKey).getValue());
    }

    @Test
    void schemaAndVersionEntriesDecideWhetherTheDatabaseExists() throws Exception {
        try {
            // A schema value that is not a number reads as -1 from both methods.
            DatabaseValidator.setSchema("abc");
            assertEquals(-1, DatabaseValidator.getDbSchema());
            assertEquals(-1, DatabaseValidator.compareDatabase());

            property("drareria.schema").delete();
            assertEquals(0, DatabaseValidator.getDbSchema());
            // Without the schema entry the schema reads 0, yet the database still counts as
            // existing while the version entry remains.
            assertTrue(DatabaseValidator.databaseExists());

            property("drareria.version").delete();
            HibernateUtil.closeSession();
            assertFalse(DatabaseValidator.databaseExists());
        } finally {
            // Puts both entries back so compareDatabase, and later tests, see the current schema
            // again.
            DatabaseValidator.setSchema(Long.toString(SCHEMA));
            Property version = new Property("drareria.version");
            version.setValue(BasicProperties.getProperty("drareria.version"));
            version.save();
        }
        assertEquals(0, DatabaseValidator.compareDatabase());
    }
}
