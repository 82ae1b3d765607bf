/*
 * Runs one fixed HQL text on the session that HibernateUtil gives the current thread and returns
 * the rows in Hibernate's order. A Hibernate failure reaches the caller as a BasicException.
 */
package org.drareria.data.loader;

import java.util.List;

import org.drareria.basic.BasicException;
import org.drareria.hibernate.HibernateUtil;
import org.hibernate.HibernateException;

/**
 * An HQL query without parameters, run on the thread's session.
 */
public class StaticSentenceHibernateQuery {

    private final String m_hql;

    public StaticSentenceHibernateQuery(String hql) {
        m_hql = hql;
    }

    public List<?> list() throws BasicException {
        try {
            return HibernateUtil.getSession().createQuery(m_hql).list();
        } catch (HibernateException ex) {
            // The thread's session is closed before the failure is passed on, so the error doesn't
            // leave that session open.
            HibernateUtil.closeSession();
            throw new BasicException(ex);
        }
    }
}
