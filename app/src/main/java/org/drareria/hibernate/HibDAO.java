package org.drareria.hibernate;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;

/**
 * Reads the entities of one class through the thread's session.
 */
public class HibDAO<T, ID extends Serializable> {

    private final Class<T> m_class;

    public HibDAO(Class<T> entityClass) {
        m_class = entityClass;
    }

    /**
     * @return the entity with this id, or null
     */
    public T get(ID id) {
        return HibernateUtil.getSession().get(m_class, id);
    }

    @SuppressWarnings("unchecked")
    public List<T> get(Criterion... criteria) {
        return criteria(criteria).list();
    }

    @SuppressWarnings("unchecked")
    public List<T> get(Order order, Criterion... criteria) {
        return criteria(criteria).addOrder(order).list();
    }

    /**
     * @return the one entity that meets the criteria, or null
     */
    @SuppressWarnings("unchecked")
    public T getUnique(Criterion... criteria) {
        return (T) criteria(criteria).uniqueResult();
    }

    public List<T> list() {
        return get();
    }

    private Criteria criteria(Criterion... criteria) {
        Criteria query = HibernateUtil.getSession().createCriteria(m_class);
        for (Criterion c : criteria) {
            query.add(c);
        }
        return query;
    }
}
