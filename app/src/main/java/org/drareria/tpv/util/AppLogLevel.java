package org.drareria.tpv.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppConfig;

/**
 * Sets the level of the root logger.
 */
public class AppLogLevel {

    private AppLogLevel() {
    }

    public static void setLogLevel(String sLevel) {
        Logger.getRootLogger().setLevel(Level.toLevel(sLevel, Level.INFO));
    }

    /**
     * Applies the level of the setting "logLevel" (INFO when it is unset).
     */
    public static void resetLogLevel() {
        setLogLevel(AppConfig.getInstance().getProperty("logLevel"));
    }
}
