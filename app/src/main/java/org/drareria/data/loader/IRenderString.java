package org.drareria.data.loader;

/**
 * The text a row of a list is shown with.
 */
public interface IRenderString {

    public String getRenderString(Object value);
}
