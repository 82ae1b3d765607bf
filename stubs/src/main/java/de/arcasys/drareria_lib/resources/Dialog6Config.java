/*
 * Stand-in for the scale library of the program's maker, which can't be had here:
 * the settings of the Dialog 06 scale.
 */
package de.arcasys.drareria_lib.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads "dialog6.properties" from the classpath once. Keys: pollPrice (unit price sent on each
 * poll, default 0.0) and zeroThreshold (kilograms up to which a weight counts as empty,
 * default 0.0).
 */
public class Dialog6Config {

    private static Dialog6Config instance;

    private final Properties m_props = new Properties();

    private Dialog6Config() {
        InputStream in = Dialog6Config.class.getResourceAsStream("/dialog6.properties");
        if (in != null) {
            try {
                m_props.load(in);
                in.close();
            } catch (IOException ex) {
                Logger.getLogger(Dialog6Config.class.getName()).warn(
                        "Cannot read dialog6.properties: " + ex.getMessage());
            }
        }
    }

    public static synchronized Dialog6Config getInstance() {
        if (instance == null) {
            instance = new Dialog6Config();
        }
        return instance;
    }

    public Double getPollPrice() {
        return getDouble("pollPrice", 0.0);
    }

    public Double getZeroThreshold() {
        return getDouble("zeroThreshold", 0.0);
    }

    private Double getDouble(String key, double dflt) {
        try {
            return Double.valueOf(m_props.getProperty(key, "").trim());
        } catch (NumberFormatException ex) {
            return dflt;
        }
    }
}
