/*
 * Describes how the rows of one entity class, loaded by a StaticSentenceHibernateQuery, are
 * searched, sorted and shown. Every value is read by reflection through a public getter, "get"
 * plus the field name. The search and sort views use the fieldNames and fieldFormats pair, and the
 * list text uses the renderNames and renderFormats pair. The arrays of each pair are read index by
 * index, so they must be equally long and in the same order.
 */
package org.drareria.data.loader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

import org.drareria.basic.BasicException;
import org.drareria.format.Formats;

/**
 * The rows of one entity class that a query loads, and the fields shown of them. A field is named
 * by its getter without "get" ("Reason" reads getReason()).
 *
 * @param <T> the entity class
 */
public class TableDefinitionHibernate<T> {

    private final Class<T> m_entityClass;
    private final StaticSentenceHibernateQuery m_query;
    private final String[] m_fieldNames;
    private final Formats[] m_fieldFormats;
    private final String[] m_renderNames;
    private final Formats[] m_renderFormats;

    /**
     * @param fieldNames the fields rows are searched and sorted by, with their formats
     * @param renderNames the fields a row is shown with in the list, with their formats
     */
    public TableDefinitionHibernate(Class<T> entityClass, StaticSentenceHibernateQuery query,
            String[] fieldNames, Formats[] fieldFormats, String[] renderNames, Formats[] renderFormats) {
        m_entityClass = entityClass;
        m_query = query;
        m_fieldNames = fieldNames;
        m_fieldFormats = fieldFormats;
        m_renderNames = renderNames;
        m_renderFormats = renderFormats;
    }

    public StaticSentenceHibernateQuery getQuery() {
        return m_query;
    }

    public Vectorer getVectorerBasic() {
        return new Vectorer() {
            @Override
            public String[] getHeaders() {
                // A copy, so a caller can't reorder the names that getValues' positions and
                // createComparator's indexes refer to.
                return m_fieldNames.clone();
            }

            @Override
            public String[] getValues(Object obj) throws BasicException {
                // One formatted text per search field, in header order. A getter that is missing
                // or throws stops the whole row with a BasicException.
                String[] values = new String[m_fieldNames.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = m_fieldFormats[i].formatValue(getField(obj, m_fieldNames[i]));
                }
                return values;
            }
        };
    }

    public ComparatorCreator getComparatorCreator() {
        return new ComparatorCreator() {
            @Override
            public String[] getHeaders() {
                return m_fieldNames.clone();
            }

            @Override
            public Comparator<Object> createComparator(final int[] aiOrderBy) {
                return new Comparator<Object>() {
                    @Override
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    public int compare(Object o1, Object o2) {
                        // Fields are compared in the order given, and the first one that differs
                        // decides. For example {2, 0} sorts by the third field and breaks ties
                        // with the first; an empty array makes every pair equal.
                        for (int i : aiOrderBy) {
                            // The unchecked read is used because compare can't throw a checked
                            // exception; a getter failure surfaces as an IllegalArgumentException.
                            Object v1 = getFieldUnchecked(o1, m_fieldNames[i]);
                            Object v2 = getFieldUnchecked(o2, m_fieldNames[i]);
                            // no value comes first
                            int c = v1 == null ? (v2 == null ? 0 : -1)
                                    : v2 == null ? 1
                                    : v1 instanceof Comparable ? ((Comparable) v1).compareTo(v2)
                                    : v1.toString().compareTo(v2.toString());
                            // For example, null against "A" gives -1, so rows without a value come
                            // first. Values that aren't Comparable are ordered by their toString
                            // texts.
                            if (c != 0) {
                                return c;
                            }
                        }
                        return 0;
                    }
                };
            }
        };
    }

    public IRenderString getRenderStringBasic() {
        return new IRenderString() {
            @Override
            public String getRenderString(Object value) {
                StringBuilder s = new StringBuilder();
                // Render fields are joined by " - ", so the values "12" and "Coffee" give "12 -
                // Coffee". With no render names the text is empty, and ListCellRendererBasic shows
                // that as a blank row.
                for (int i = 0; i < m_renderNames.length; i++) {
                    if (i > 0) {
                        s.append(" - ");
                    }
                    s.append(m_renderFormats[i].formatValue(getFieldUnchecked(value, m_renderNames[i])));
                }
                return s.toString();
            }
        };
    }

    private Object getField(Object obj, String name) throws BasicException {
        try {
            // getMethod finds public getters only, inherited ones included. The name is used as
            // given: "Reason" looks for getReason, but "reason" looks for getreason.
            Method getter = m_entityClass.getMethod("get" + name);
            return getter.invoke(obj);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw new BasicException(ex);
        }
    }

    /**
     * Wraps the checked failure for the Comparator and IRenderString methods, which declare no
     * checked exceptions.
     */
    private Object getFieldUnchecked(Object obj, String name) {
        try {
            return getField(obj, name);
        } catch (BasicException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
