package org.drareria.tpv.forms;

/**
 * Read access to the program's settings.
 */
public interface AppProperties {

    public String getProperty(String sKey);

    public String getHost();
}
