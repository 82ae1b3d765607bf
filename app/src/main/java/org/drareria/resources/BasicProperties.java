/*
 * Loads basic.properties, found beside this class, once when the class is first used, and serves
 * its keys read-only through getProperty.
 */
package org.drareria.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version, build and schema of this program, from basic.properties beside this class.
 */
public class BasicProperties {

    private static final Properties m_props = new Properties();

    static {
        try (InputStream in = BasicProperties.class.getResourceAsStream("basic.properties")) {
            m_props.load(in);
        } catch (IOException e) {
            // If reading fails, class initialization fails, so every later use of the class fails
            // too.
            throw new ExceptionInInitializerError(e);
        }
    }

    private BasicProperties() {
    }

    public static String getProperty(String sKey) {
        return m_props.getProperty(sKey);
    }
}
