/*
 * Detects whether the application database exists and compares its stored schema number with the
 * one in basic.properties. It upgrades the schema by running the Liquibase changelog from the
 * class path. It also keeps a per-host build entry in the property table. All persistent state is
 * property rows read and written through HibDAOFactory.getPropertyDAO(): the schema key, the
 * version key, and build keys formed from the build prefix, the configured host and the local host
 * name, with an optional ".slave" suffix. listResources separately searches class-path jars and
 * directories for entries under a path.
 */
package org.drareria.hibernate.setup;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;

import javax.swing.JOptionPane;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Restrictions;
import org.drareria.basic.BasicException;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Property;
import org.drareria.resources.BasicProperties;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;

public class DatabaseValidator {

    private static Logger logger = Logger.getLogger("org.drareria");
    /**
     * Property keys; DRARERIA_BUILD is also the prefix of every per-host build key.
     */
    private static final String DRARERIA_VERSION = "drareria.version";
    private static final String DRARERIA_BUILD = "drareria.build";
    private static final String DRARERIA_SCHEMA = "drareria.schema";

    /**
     * Only static methods are used, though listResources creates an instance to reach the class
     * loader.
     */
    private DatabaseValidator() {
    }

    public static boolean databaseExists() {
        Long dbschema = getDbSchema();
        // Schema 0 (no entry or no table) and -1 (not a number) both fall back to the version
        // entry, so an older database holding only a version still counts as existing.
        if (dbschema <= 0) {
            String versionProp = getDbVersion();
            if (versionProp != null) {
                logger.info("Version entry found: " + versionProp);
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static long compareDatabase() {
        long dbSchema = getDbSchema();
        long drareriaSchema;
        try {
            // Long.parseLong throws NumberFormatException for null too, so a missing key in
            // basic.properties also becomes -1.
            drareriaSchema = Long.parseLong(BasicProperties.getProperty(DRARERIA_SCHEMA));
        } catch (NumberFormatException numberFormatException) {
            logger.warn("DrareRia schema entry is not a number");
            drareriaSchema = -1;
        }
        logger.info("DB versions compared (basic.properties, db: " + drareriaSchema + "," + dbSchema);
        // A negative database schema is returned as is. Otherwise the result is the properties
        // schema minus the database schema: 100 in properties and 90 in the database gives 10. A
        // missing database entry (0) returns the properties schema itself.
        return dbSchema < 0 ? dbSchema : drareriaSchema - dbSchema;
    }

    /**
     * Return 0 if no schema entry can be found, -1 if the entry is not a number
     * @return
     */
    public static long getDbSchema() {
        String schema = null;
        try {
            // A missing row makes get return null, so getValue throws NullPointerException, which
            // is reported as 0.
            schema = HibDAOFactory.getPropertyDAO().get(DRARERIA_SCHEMA).getValue();
            return Long.parseLong(schema);
        } catch (HibernateException hibe) {
            logger.warn("No property table found: " + hibe.getMessage());
            return 0;
        } catch (NullPointerException npe) {
            logger.warn("No drareria schema entry in property table.");
            return 0;
        } catch (NumberFormatException numberFormatException) {
            logger.warn("Database schema entry is not a number:" + schema);
            return -1;
        }
    }

    /**
     * reads the version entry from the property table, with hibernate logging silenced
     * @return dbversion or null
     */
    private static String getDbVersion() {
        // The previous level is saved and restored in finally so that probing a missing table does
        // not flood the log. The saved level may be null, meaning it is inherited.
        Logger hibernateLogger = Logger.getLogger("org.hibernate");
        Level level = hibernateLogger.getLevel();

        try {
            hibernateLogger.setLevel(Level.FATAL);
            try {
                Property version = HibDAOFactory.getPropertyDAO().get(DRARERIA_VERSION);
                return version == null ? null : version.getValue();
            } catch (HibernateException e) {
                //no db version found. Database does not exist
                return null;
            }
        } catch (HibernateException e) {
            //no db version found. Database does not exist
            return null;
        } finally {
            hibernateLogger.setLevel(level);
        }
    }

    public static boolean upgradePossible() {
        //check if we can upgrade the database
        //anything below 20120618154625L cannot be upgrade.
        return getDbSchema() >= 20120618154625L;
    }

    public static void upgradeDatabase() throws BasicException {

        Connection conn = null;

        String CHANGELOG_PATH = "org/drareria/liquibase/dbchangelog.xml";

        try {
            ResourceAccessor resourceAccessor = new ClassLoaderResourceAccessor();
            // The JDBC connection comes from HibernateUtil and is closed in finally. A close
            // failure is logged and not thrown.
            conn = HibernateUtil.getInstance().getJdbcConnection();
            DatabaseConnection db = new JdbcConnection(conn);

            Liquibase liquibase = new Liquibase(CHANGELOG_PATH, resourceAccessor, db);

            // With the generateDbDoc setting equal to "true", only documentation is written to
            // "dbdoc" and the schema is left unchanged.
            if ("true".equals(AppConfig.getInstance().getProperty("generateDbDoc"))) {
                liquibase.generateDocumentation("dbdoc");
            } else {

                liquibase.update(new Contexts());
            }
            logger.info("Liquibase update successful.");

        } catch (LiquibaseException ex) {
            // Liquibase and SQL errors both reach callers as BasicException.
            throw new BasicException(ex);
        } catch (SQLException ex) {
            throw new BasicException(ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                logger.error("Cannot close the connection: " + ex.getMessage());
            }
        }
    }

    /**
     * lists the resources below the given directory on the class path
     * @param pattern
     * @return
     * @throws IOException
     * @throws MalformedURLException
     */
    public static List<URL> listResources(String pattern) throws IOException, MalformedURLException {
        // Walks from this class's loader up through its parents, looking only at URLClassLoader
        // instances and their URLs in order. The first jar with any matching entry, or the first
        // directory tree with a matching folder, supplies the whole result. If nothing matches,
        // the list is empty.
        for (ClassLoader classLoader = new DatabaseValidator().getClass().getClassLoader();
                classLoader != null; classLoader = classLoader.getParent()) {
            if (classLoader instanceof URLClassLoader) {
                URLClassLoader ucl = (URLClassLoader) classLoader;
                URL[] urls = ucl.getURLs();
                for (int i = 0; i < urls.length; i++) {
                    URL url = urls[i];
                    if (url.getFile().endsWith(".jar")) {
                        List<URL> resources = listJarResources(new URL("jar:" + url.toExternalForm() + "!/"), pattern);
                        if (resources != null) {
                            return resources;
                        }
                    } else if (url.getProtocol().equals("file")) {
                        File file = new File(url.getFile());
                        if (file.isDirectory()) {
                            // Directory paths use the platform separator, so the pattern's "/" is
                            // converted before matching.
                            List<URL> resources = listDirResources(file, pattern.replace("/", File.separator));
                            if (resources != null) {
                                return resources;
                            }
                        }
                    }
                }
            }
        }
        return new ArrayList<URL>();
    }

    /**
     * Returns null when neither this directory nor any directory below it ends with the pattern. A
     * directory whose path ends with the pattern contributes the URLs of its direct entries,
     * subfolders included. Files inside its subfolders are added only when those subfolders also
     * match. Outside a match, the first subfolder that yields a result is returned at once. The
     * caller passes only directories, since listFiles returns null otherwise.
     */
    private static List<URL> listDirResources(File dir, String pattern) throws MalformedURLException {
        List<URL> resources = new ArrayList<URL>();
        File[] files = dir.listFiles();
        boolean isRightDir = false;

        if (dir.getPath().endsWith(pattern)) {
            isRightDir = true;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (isRightDir) {
                resources.add(file.toURI().toURL());
            }
            if (file.isDirectory()) {
                List<URL> subDirList = listDirResources(file, pattern);
                if (subDirList != null) {
                    if (!isRightDir) {
                        return subDirList;
                    }
                    resources.addAll(subDirList);
                }
            }
        }
        if (isRightDir) {
            return resources;
        }
        return null;
    }

    private static List<URL> listJarResources(URL jarUrl, String pattern) throws IOException, MalformedURLException {
        JarURLConnection jarConnection = (JarURLConnection) jarUrl.openConnection();
        List<URL> resources = new ArrayList<URL>();
        Enumeration<JarEntry> e = jarConnection.getJarFile().entries();
        while (e.hasMoreElements()) {
            JarEntry entry = e.nextElement();
            // Entry URLs are resolved against the "jar:...!/" root, and the pattern may occur
            // anywhere in the full URL string.
            URL url = new URL(jarUrl, entry.getName());
            if (url.toString().contains(pattern)) {
                resources.add(url);
            }
        }
        // Null rather than an empty list tells listResources to keep searching.
        if (resources.isEmpty()) {
            return null;
        } else {
            return resources;
        }
    }

    private static String getBaseKey() {
        // Keys take the form drareria.build.<configured host>.<local host name>, optionally followed
        // by .slave. This is the prefix shared by all machines using the same configured host.
        StringBuilder hkey = new StringBuilder(DRARERIA_BUILD);
        hkey.append(".");
        hkey.append(AppConfig.getInstance().getHost());
        return hkey.toString();
    }

    private static StringBuilder getHostKey(String baseKey) {
        // Appends the local host name, or "unknown" if the lookup fails. The builder is returned
        // so updateBuild and setSlave can append ".slave".
        StringBuilder hkey = new StringBuilder(baseKey);
        hkey.append(".");
        try {
            return hkey.append(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException ex) {
            return hkey.append("unknown");
        }
    }

    public static void updateBuild() {
        String baseKey = getBaseKey();
        StringBuilder hkey = getHostKey(baseKey);

        if (AppConfig.getInstance().getIsSlave()) {
            hkey.append(".slave");
        }

        // The LIKE pattern matches the build keys of every machine sharing this configured host.
        List<Property> hosts = HibDAOFactory.getPropertyDAO().get(Restrictions.like("key", baseKey + ".%"));
        if (hosts.size() > 1) {
            StringBuilder entries;
            int slaveCount = 0;
            entries = new StringBuilder("\n");
            for (Property host : hosts) {
                // Strips the "drareria.build." prefix so the dialog lists only the host parts.
                entries.append(host.getKey().substring(DRARERIA_BUILD.length() + 1));
                entries.append("\n");
                if (host.getKey().contains(".slave")) {
                    slaveCount++;
                }
            }
            // Slave keys are not counted: keys for hosts a, b and c.slave give 3 - 1 = 2, so the
            // warning is shown.
            if ((hosts.size() - slaveCount) > 1) {
                JOptionPane.showMessageDialog(null, AppLocal.getInstance().getIntString("message.multiplehosts", entries));
            }
        }

        //check if build entry exists. If not, create new entry
        //the build info is stored per host name
        Property versionProperty = HibDAOFactory.getPropertyDAO().get(hkey.toString());
        // The new entry is only in memory here; it is saved below when a legacy value is copied or
        // when the build string differs.
        if (versionProperty == null) {
            versionProperty = new Property(hkey.toString());

            //migration from the legacy key without host name
            Property legacyKey = HibDAOFactory.getPropertyDAO().get(baseKey);
            // Moves the value of the old key without a host name to this host's key, saved before
            // the old key is deleted. If deleting the old key fails, the value has still been copied.
            if (legacyKey != null) {
                try {
                    versionProperty.setValue(legacyKey.getValue());
                    versionProperty.save();
                    legacyKey.delete();
                } catch (BasicException ex) {
                    logger.error("Cannot delete legacy build key: " + ex.getMessage());
                }
            }
        }

        //check if build entry has changed. Perhaps write change into build
        if (versionProperty.getValue() == null || !versionProperty.getValue().equals(BasicProperties.getProperty(DRARERIA_VERSION) + "-" + BasicProperties.getProperty(DRARERIA_BUILD))) {
            logger.info("Previous build: " + versionProperty.getValue());
            //update build entry (version-build)
            versionProperty.setValue(BasicProperties.getProperty(DRARERIA_VERSION) + "-" + BasicProperties.getProperty(DRARERIA_BUILD));

            try {
                versionProperty.save();
            } catch (BasicException e) {
                logger.error("Cannot update build" + e.getMessage());
            }
        }
        logger.info("Current build:  " + versionProperty.getValue());
    }

    /**
     * moves the build entry of this host to or from its slave key
     */
    public static void setSlave(boolean isSlave) {
        String baseKey = getBaseKey();
        Property pKey;
        Property newKey;
        StringBuilder sbKey = getHostKey(baseKey);

        if (isSlave) {
            // The value is saved under the ".slave" key before the plain key is deleted. If
            // deletion fails, the value has already been copied and both rows remain. Nothing
            // happens if this host has no plain key.
            pKey = HibDAOFactory.getPropertyDAO().get(sbKey.toString());
            if (pKey != null) {
                try {
                    newKey = new Property(sbKey.append(".slave").toString());

                    newKey.setValue(pKey.getValue());
                    newKey.save();
                    pKey.delete();
                } catch (BasicException ex) {
                    logger.error("Cannot change build key to slave: " + ex.getMessage());
                }
            }
        } else {
            // Reverse move: copies the ".slave" entry back to the plain host key, then deletes the
            // slave key.
            pKey = HibDAOFactory.getPropertyDAO().get(sbKey.toString() + ".slave");
            if (pKey != null) {
                try {
                    newKey = new Property(sbKey.toString());

                    newKey.setValue(pKey.getValue());
                    newKey.save();
                    pKey.delete();
                } catch (BasicException ex) {
                    logger.error("Cannot remove slave from build key: " + ex.getMessage());
                }
            }
        }
    }

    public static void setSchema(String schema) {
        Property schemaProperty;
        // A new Property for the schema key is given the value and saved. A save failure is logged
        // with its stack trace and not thrown.
        schemaProperty = new Property(DRARERIA_SCHEMA);
        //update schema info
        schemaProperty.setValue(schema);
        try {
            schemaProperty.save();
        } catch (BasicException e) {
            logger.error("Cannot set schema info", e);
        }
        logger.info("Set schema info to:  " + schemaProperty.getValue());
    }
}
