package org.drareria.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.drareria.tpv.forms.AppProperties;

/**
 * The settings of this installation, read from drareria.properties in the user's home folder, or
 * from the file given to setPropFile before the first getInstance.
 */
public class AppConfig implements AppProperties {

    private static final Logger logger = Logger.getLogger(AppConfig.class.getName());
    private static File m_propFile = new File(System.getProperty("user.home"), "drareria.properties");
    private static AppConfig m_instance;

    private final Properties m_propsconfig = new Properties();

    private AppConfig() {
        try (InputStream in = new FileInputStream(m_propFile)) {
            m_propsconfig.load(in);
        } catch (IOException e) {
            logger.warn("Cannot read settings file " + m_propFile + ": " + e.getMessage());
        }
    }

    public static void setPropFile(File propFile) {
        m_propFile = propFile;
        m_instance = null;
    }

    public static synchronized AppConfig getInstance() {
        if (m_instance == null) {
            m_instance = new AppConfig();
        }
        return m_instance;
    }

    /**
     * @return the value, or "" for an unset key
     */
    @Override
    public String getProperty(String sKey) {
        return m_propsconfig.getProperty(sKey, "");
    }

    /**
     * @return all settings, the hibernate.* keys among them
     */
    public Properties getProperties() {
        return m_propsconfig;
    }

    @Override
    public String getHost() {
        return getProperty("machine.hostname");
    }

    /**
     * @return the web service URI, or null if it is not set
     */
    public String getServerURI() {
        return m_propsconfig.getProperty("webServiceUri");
    }

    public boolean getIsSlave() {
        return Boolean.parseBoolean(getProperty("isSlave"));
    }
}
