/*
 * Exposes a "scale" endpoint that answers in plain text: a form POST prints a ticket from a
 * template for an id, and a GET returns the result of a fake scale ticket.
 */
package org.drareria.webservice.resources;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.printer.DeviceTicket;
import org.drareria.tpv.scale.ScaleServerWait;
import org.drareria.webservice.TicketPrinter;

@Path("scale")
public class PrintScaleTicket {
    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces(MediaType.TEXT_PLAIN)
    public String printTicketForm(
        @FormParam("id") String id,
        @FormParam("template") String tmpl
    ) {
        // A missing template is rejected before any configuration or printer device is touched; a
        // missing id is passed on as null.
        if (tmpl == null) {
            return "no_template";
        }

        try {
            AppConfig props = AppConfig.getInstance();
            // A new device and printer are built from the shared configuration on each request.
            DeviceTicket ticket = new DeviceTicket(props);
            TicketPrinter tp = new TicketPrinter(ticket);
            tp.printTicket(id, tmpl);
        } catch (BasicException e) {
            // Callers can tell success only by the literal "ok"; a print failure sends back the
            // exception message instead.
            return e.getMessage();
        }

        return "ok";
    }


    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String printFakeTicket() {
        return
            new ScaleServerWait().printFakeTicket();
    }
}
