package org.drareria.fiscal.at;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.fiscal.JTurnoverCounter;
import org.drareria.fiscal.exceptions.FiscalTurnoverException;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Ticket;
import org.drareria.resources.AppConfig;

public class JTurnoverCounterAT extends JTurnoverCounter {

    public JTurnoverCounterAT(int iNumber) throws FiscalTurnoverException {
        super(iNumber);
    }


    /**
     * Calculates and returns the turnover of all closed tickets of the given
     * registers ("ALL", "HOST" or a comma separated list of hosts).
     * @return The total turnover
     */
    @Override
    public Long getTurnoverFromTicketlines(String register_list)
    {
        Session sess = HibernateUtil.openSession();
        Criteria query = sess.createCriteria(Ticket.class);
        // Excludes hosts prefixed "CANCELLED", null or empty hosts, and tickets that are still
        // open.
        query.add(Restrictions.not(Restrictions.like("host", "CANCELLED%")));
        query.add(Restrictions.isNotNull("host"));
        query.add(Restrictions.isNotNull("dateClose"));
        query.add(Restrictions.ne("host", ""));

        switch ( register_list ) {
            case "ALL":
                break;
            case "HOST":
                query.add(Restrictions.eq("host", AppConfig.getInstance().getHost()));
                break;
            default:
                // Host names are matched exactly, so spaces after commas prevent a match.
                String[] registers = register_list.split(",");
                query.add(Restrictions.in("host", registers));
        }

        // loop through each ticket payment and calculate revenue
        Long r = calculateTurnoverSum(query.list());

        return r;
    }

     // Sums the counter turnover of the given tickets
    private Long calculateTurnoverSum(List<Ticket> tickets)
    {
        Long turnover_sum = 0L;
        for (Ticket t : tickets) {
            // Uses the active generator's rule, so training tickets and ticket 0 add nothing.
            turnover_sum += JSignatureGenerator.getInstance().calculateTurnoverForCounter(t);
        }
        return turnover_sum;
    }

}
