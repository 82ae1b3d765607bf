package org.drareria.hibernate;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Each saved row gives the next ticket number (its id). The row also holds the fiscal turnover
 * counter after that ticket.
 */
@Entity
@Table(name = "ticketidgenerator")
public class TicketIdGenerator extends AbstractHibernateObject {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Long turnover;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getTurnover() {
        return turnover;
    }

    public void setTurnover(Long turnover) {
        this.turnover = turnover;
    }
}
