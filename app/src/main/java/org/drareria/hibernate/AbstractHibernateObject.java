/*
 * Gives mapped entities save() and delete(), both running write() in one transaction on the
 * thread's session from HibernateUtil. On a HibernateException it rolls back, closes the thread's
 * session so the next getSession() opens a fresh one, and rethrows the error as BasicException.
 */
package org.drareria.hibernate;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.drareria.basic.BasicException;

/**
 * A mapped entity that saves and deletes itself through the thread's session.
 */
public abstract class AbstractHibernateObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public void save() throws BasicException {
        write(false);
    }

    public void delete() throws BasicException {
        write(true);
    }

    private void write(boolean delete) throws BasicException {
        Session session = HibernateUtil.getSession();
        Transaction ta = session.beginTransaction();
        try {
            try {
                if (delete) {
                    session.delete(this);
                } else {
                    session.saveOrUpdate(this);
                }
            } catch (NonUniqueObjectException ex) {
                // the session holds another instance of the same row: write through that one
                Object persistent = session.merge(this);
                // For a save, merge has already copied this object's state onto the session's
                // instance, which the commit writes; a delete must remove that instance, not this
                // one.
                if (delete) {
                    session.delete(persistent);
                }
            }
            ta.commit();
        } catch (HibernateException ex) {
            ta.rollback();
            HibernateUtil.closeSession();
            throw new BasicException(ex);
        }
    }
}
