package org.drareria.data.loader;

import java.util.Comparator;

import org.drareria.basic.BasicException;

/**
 * Makes comparators that order the rows of a list by some of their fields.
 */
public interface ComparatorCreator {

    public String[] getHeaders();

    /**
     * @param aiOrderBy the indexes of the fields (in getHeaders order) to sort by, first one first
     */
    public Comparator<Object> createComparator(int[] aiOrderBy) throws BasicException;
}
