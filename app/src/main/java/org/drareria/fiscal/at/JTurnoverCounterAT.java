package org.drareria.fiscal.at;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.drareria.fiscal.JTurnoverCounter;
import org.drareria.fiscal.exceptions.FiscalTurnoverException;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Ticket;
import org.drareria.resources.AppConfig;

/**
 * Adds recomputing the cash turnover from the saved tickets.
 */
public class JTurnoverCounterAT extends JTurnoverCounter {

    public JTurnoverCounterAT(int iNumber) throws FiscalTurnoverException {
        super(iNumber);
    }

    /**
     * Queries the closed tickets of the given registers and sums up their cash sums.
     * @param register_list "ALL", "" or "HOST" for this host, or a comma separated list of hosts
     * @return the total cash turnover as a Long of cents.
     */
    @Override
    public Long getTurnoverFromTicketlines(String register_list) {
        Session sess = HibernateUtil.openSession();
        try {
            Criteria query = sess.createCriteria(Ticket.class);
            // Only closed tickets with a non-empty host not starting with "CANCELLED" are counted.
            query.add(Restrictions.not(Restrictions.like("host", "CANCELLED%")));
            query.add(Restrictions.isNotNull("host"));
            query.add(Restrictions.isNotNull("dateClose"));
            query.add(Restrictions.ne("host",""));
            switch(register_list){
                case "ALL":
                    break;
                case "":
                case "HOST":
                    query.add(Restrictions.eq("host", AppConfig.getInstance().getHost()));
                    break;
                default:
                    // Host names must match exactly. "A, B" yields " B", which matches no host.
                    String registers[] = register_list.split(",");
                    query.add(Restrictions.in("host", registers));
                    break;
            }
            return calculateTurnoverSum(query.list());
        } finally {
            sess.close();
        }
    }

    private Long calculateTurnoverSum(List<Ticket> tickets) {
        Long turnover_sum = 0L;
        for(Ticket t : tickets) {
            // Each ticket is rounded to cents on its own. Training tickets and ticket number 0
            // contribute 0.
            turnover_sum += Math.round(JSignatureGeneratorAT.getInstance().calculateTurnoverDouble(t) * 100d);
        }
        return turnover_sum;
    }

}
