package org.drareria.tpv.config;

import java.awt.Component;

import org.drareria.resources.AppConfig;

/**
 * A panel of the settings window: shows settings from the configuration and writes them back.
 */
public interface PanelConfig {

    public void loadProperties(AppConfig config);

    public void saveProperties(AppConfig config);

    public Component getConfigComponent();
}
