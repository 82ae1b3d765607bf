package org.drareria.data.user;

import java.util.List;

import org.drareria.basic.BasicException;

/**
 * Loads the rows of a list screen.
 *
 * @param <T> the row class
 */
public interface ListProvider<T> {

    public List<T> loadData() throws BasicException;
}
