/*
 * Returns a new formatter for the ticket according to fiscal.country. DE and any other code give
 * null, and an unset property makes the string switch throw NullPointerException.
 */
package org.drareria.fiscal;

import org.drareria.fiscal.at.SignatureFormatterAT;
import org.drareria.fiscal.cz.SignatureFormatterCZ;
import org.drareria.hibernate.Ticket;
import org.drareria.resources.AppConfig;

public class SignatureFormatterFactory {

    public static SignatureFormatter getSignatureFormatter(Ticket oTicket) {
        switch (AppConfig.getInstance().getProperty("fiscal.country")) {
            case "AT":
                return new SignatureFormatterAT(oTicket);
            case "CZ":
                return new SignatureFormatterCZ(oTicket);
            case "DE":
                /* not implemented yet */
                return null;
        }
        return null;
    }

}
