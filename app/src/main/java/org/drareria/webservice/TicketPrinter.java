package org.drareria.webservice;

import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Resource;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.formatters.CustomerFormatter;
import org.drareria.hibernate.formatters.TicketFormatter;
import org.drareria.scripting.ScriptEngine;
import org.drareria.scripting.ScriptException;
import org.drareria.scripting.ScriptFactory;
import org.drareria.tpv.printer.DeviceTicket;
import org.drareria.tpv.printer.TicketParser;
import org.drareria.tpv.printer.TicketPrinterException;
import org.drareria.tpv.util.ResourceLoader;
import org.drareria.webservice.resources.ReturnCode;
import org.hibernate.HibernateException;

/**
 * Prints a saved ticket with a template resource for the web service.
 */
public class TicketPrinter {

    private static final Logger logger = Logger.getLogger(TicketPrinter.class.getName());

    private final TicketParser m_parser;

    public TicketPrinter(DeviceTicket device) {
        m_parser = new TicketParser(device);
    }

    /**
     * Renders the template with the ticket as $ticket (a TicketFormatter), $place (the Ticket)
     * and $customer (a CustomerFormatter, "" without a customer), and prints the result.
     *
     * @param id the ticket's id
     * @param template the name of the template resource
     * @throws BasicException with one of the ReturnCode values as message
     */
    public void printTicket(String id, String template) throws BasicException {
        try {
            Resource resource;
            Ticket ticket;
            try {
                resource = template == null ? null : ResourceLoader.get(template);
                ticket = id == null ? null : HibDAOFactory.getTicketDAO().get(id);
            } catch (HibernateException ex) {
                logger.error("Cannot read ticket " + id + " or template " + template, ex);
                throw new BasicException(ReturnCode.LOGGED_ERROR);
            }
            if (resource == null) {
                throw new BasicException(ReturnCode.INVALID_TEMPLATE_ERROR);
            }
            if (ticket == null) {
                throw new BasicException(ReturnCode.NO_TICKET_ERROR);
            }

            ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
            script.put("ticket", new TicketFormatter(ticket));
            script.put("place", ticket);
            script.put("customer", ticket.getCustomer() != null ? new CustomerFormatter(ticket.getCustomer()) : "");
            m_parser.printTicket(script.eval(resource.getText()).toString());
        } catch (ScriptException ex) {
            logger.error("Template " + template + " failed", ex);
            throw new BasicException(ReturnCode.SCRIPT_ERROR);
        } catch (TicketPrinterException ex) {
            logger.error("Ticket " + id + " not printed", ex);
            throw new BasicException(ReturnCode.TICKET_PRINTER_ERROR);
        } catch (ClassCastException ex) {
            logger.error("Template " + template + " failed", ex);
            throw new BasicException(ReturnCode.CAST_ERROR);
        } finally {
            // each request reads the tickets afresh
            HibernateUtil.closeSession();
        }
    }
}
