/*
 * Returns the wrapped ticket's stored signature unchanged, reading it anew on each call; a null
 * ticket fails only when asked.
 */
package org.drareria.fiscal.at;

import org.drareria.fiscal.SignatureFormatter;
import org.drareria.hibernate.Ticket;

public class SignatureFormatterAT implements SignatureFormatter {

    private Ticket ticket;

    public SignatureFormatterAT(Ticket oTicket) {
        ticket = oTicket;
    }

    @Override
    public String getSignature() {
        return ticket.getSignature();
    }
}
