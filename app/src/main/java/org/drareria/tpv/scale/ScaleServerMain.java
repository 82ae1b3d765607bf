package org.drareria.tpv.scale;

import de.arcasys.drareria_lib.scale.Exceptions.ScaleFatalException;

import java.io.File;

import org.drareria.resources.AppConfig;

/**
 * Starts the scale server of the setting scaleServerMode ("wait", else poll); --propLoc=<file>
 * names the settings file.
 */
public class ScaleServerMain {

    public static void main(String[] args) throws ScaleFatalException {
        for (String arg : args) {
            if (arg.startsWith("--propLoc=")) {
                AppConfig.setPropFile(new File(arg.substring("--propLoc=".length())));
            }
        }
        ScaleServerFactory.createInstance(AppConfig.getInstance().getProperty("scaleServerMode")).start();
    }
}
