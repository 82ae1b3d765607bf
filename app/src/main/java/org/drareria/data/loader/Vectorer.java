package org.drareria.data.loader;

import org.drareria.basic.BasicException;

/**
 * Turns a row of a list into texts, one a field, so the row can be searched.
 */
public interface Vectorer {

    public String[] getHeaders() throws BasicException;

    public String[] getValues(Object obj) throws BasicException;
}
