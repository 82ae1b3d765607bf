package org.drareria.data.user;

import java.util.ArrayList;
import java.util.List;

import org.drareria.basic.BasicException;
import org.drareria.data.loader.TableDefinitionHibernate;

/**
 * Loads the rows of a table definition through its query.
 *
 * @param <T> the row class
 */
public class ListProviderHibernate<T> implements ListProvider<T> {

    private final TableDefinitionHibernate<T> m_table;

    public ListProviderHibernate(TableDefinitionHibernate<T> table) {
        m_table = table;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> loadData() throws BasicException {
        return new ArrayList<T>((List<T>) m_table.getQuery().list());
    }
}
