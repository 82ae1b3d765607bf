/*
 * Reads and updates the running turnover kept on TicketIdGenerator rows, for one ticket number.
 * The constructor opens a Hibernate session and transaction and loads the current row plus the one
 * before it. The session stays open across later calls until commitAndClose or a refusing
 * incrementTurnover closes it. The expected order is construct, then read the turnovers or call
 * incrementTurnover or setTurnover, then commitAndClose.
 */
package org.drareria.fiscal;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.drareria.fiscal.exceptions.FiscalTurnoverException;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.TicketIdGenerator;

public abstract class JTurnoverCounter {

    private Session m_session;
    private Transaction m_transaction;
    private Integer m_number;
    private List<TicketIdGenerator> m_idgen;
    private Long m_turnover;
    private Long m_previousTurnover;

    public JTurnoverCounter(int iNumber) throws FiscalTurnoverException {
        m_number = iNumber;

        try {
            // Opened here and held in fields, so every later method works on this same session and
            // transaction.
            m_session = HibernateUtil.openSession();
            m_transaction = m_session.beginTransaction();

            int i;
            // Done at once when the previous row already has a turnover; otherwise the loop below
            // retries.
            if (getCounterValues()) {
                return;
            }

            // Up to three more reads, 200 ms apart. If the previous turnover is still null
            // afterwards, the constructor returns normally and incrementTurnover will refuse.
            for (i = 0; i < 3; i++) {
                try {
                    Thread.sleep(200);
                    if (m_idgen.size() > 1) {
                        // Without eviction the re-query would return the cached entity, keeping
                        // its stale null turnover instead of reloading it.
                        m_session.evict(m_idgen.get(1)); // evict second entry since we will update the first.
                    }
                    m_transaction.commit(); // commit previous work
                    m_transaction = m_session.beginTransaction(); // start a new transaction
                    if (getCounterValues()) {
                        return;
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(this.getClass().getName()).warn("Sleep failed in loop");
                }
            }

        } catch (HibernateException hibernateException) {
            // A FiscalTurnoverException from getCounterValues is not caught here and passes
            // straight out; that path has already closed the session itself.
            m_session.close();
            String msg = "Could not retrieve turnover counter for ticket nr: " + m_number;
            throw new FiscalTurnoverException(msg, hibernateException);
        }
    }

    private boolean getCounterValues() throws FiscalTurnoverException, HibernateException {
        // Rows with id up to the number, newest first, at most two: index 0 is this ticket's row
        // or the nearest lower one, and index 1 is the one before it.
        m_idgen = m_session.createCriteria(TicketIdGenerator.class)
                .add(Restrictions.le("id", m_number))
                .addOrder(Order.desc("id"))
                .setMaxResults(2)
                .list();

        switch (m_idgen.size()) {
            case 0:
                m_session.close();
                throw new FiscalTurnoverException("Number not found: " + m_number);
            // With a single row there is no predecessor, so the result stays incomplete on every
            // retry.
            case 1:
                m_previousTurnover = null;
                break;
            case 2:
                m_previousTurnover = m_idgen.get(1).getTurnover();
                break;
        }

        // Read before any update, so setTurnover does not change what getTurnover reports.
        m_turnover = m_idgen.get(0).getTurnover(); // either a valid turnover, or null

        // true if complete
        return m_previousTurnover != null;
    }

    public Long getTurnover() {
        return m_turnover;
    }

    public Long getPreviousTurnover() {
        return m_previousTurnover;
    }

    public abstract Long getTurnoverFromTicketlines(String ticketLines);

    public void setTurnover(long turnover) {
        // Changes only the loaded entity; nothing reaches the database until commitAndClose.
        m_idgen.get(0).setTurnover(turnover);
    }

    /**
     * Failures are logged and rolled back, not thrown, so a caller cannot tell whether the
     * turnover was saved; the session is closed in every case.
     */
    public void commitAndClose() {
        try {
            m_session.saveOrUpdate(m_idgen.get(0));
            m_session.isOpen();
            m_transaction.commit();
        } catch (HibernateException hibernateException) {
            Logger.getLogger(getClass().getName()).error("Could not set turnover counter on: " + m_number, hibernateException);
            m_transaction.rollback();
        } finally {
            m_session.close();
        }
    }

    /**
     * Allowed once, and only while the current row has no turnover. For example, previous 1000
     * plus 250 stores 1250. A refusal closes the session.
     */
    public void incrementTurnover(Long turnover) throws FiscalTurnoverException {
        if (m_turnover != null) {
            m_session.close();
            throw new FiscalTurnoverException("Turnover value already set for number: " + m_number);
        }
        if (m_previousTurnover != null) {
            setTurnover(m_previousTurnover + turnover);
        } else {
            m_session.close();
            throw new FiscalTurnoverException("Previous turnover value is null.");
        }
    }

}
