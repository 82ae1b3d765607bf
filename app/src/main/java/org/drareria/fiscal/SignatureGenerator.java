package org.drareria.fiscal;

import java.math.BigDecimal;

import org.drareria.hibernate.Ticket;
import org.drareria.resources.AppConfig;

public interface SignatureGenerator {

    /**
     * Interface fields are static final, so this is read once when the interface is initialised;
     * later config changes are not seen.
     */
    public static final String register_id = AppConfig.getInstance().getProperty("fiscal.register_id");

    public String generateSignature(Ticket oTicket);

    public BigDecimal calculateTurnoverForCounter(Ticket oTicket);

    /**
     * Compatibility function: please don't use it anymore! - It's better to use
     * the function above where the user of SignatureGenerator can decide, if
     * the ticket returns null or throws an exception. - We are already using
     * BigDecimal to store monetary values. Using float or double will introduce
     * rounding issues.
     */
    public Double calculateTurnoverDouble(Ticket oTicket);
}
