/*
 * Handles form-encoded POST requests to "validate", echoing the "params" field back as plain text,
 * or answering "no_template" when that field is absent.
 */
package org.drareria.webservice.resources;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("validate")
public class ValidateTicketResource {

    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("text/plain")
    public String validateTicketForm(@FormParam("params") String param_string) {

            if (param_string != null) {
               return "Der Parameter war: " + param_string;
            }

		return "no_template";
    }

}
