/*
 * Base for country-specific ticket signing: subclasses supply makeSignature and the panel names,
 * and generateSignature wraps that call with logging and user dialogs. calculateTurnoverForCounter
 * gives the amount each ticket adds to the turnover counter. One generator is shared through a
 * static field that getInstance returns as is, which is null until something stores into it.
 */
package org.drareria.fiscal;

import java.math.BigDecimal;
import java.security.GeneralSecurityException;

import javax.swing.JOptionPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;
import org.drareria.fiscal.exceptions.FiscalSignatureException;
import org.drareria.fiscal.exceptions.FiscalSignatureFatalException;
import org.drareria.hibernate.Ticket;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;

public abstract class JSignatureGenerator implements SignatureGenerator {

    /**
     * Shared by every caller of getInstance; JSignatureGeneratorFactory.createInstance constructs
     * subclasses but keeps no reference, so only what is stored here is reachable.
     */
    protected static JSignatureGenerator instance;

    protected JSignatureGenerator() throws BasicException {
    }

    public static JSignatureGenerator getInstance() {
        return instance;
    }

    public String getRegister_id() {
        return register_id;
    }    

    public abstract String getMaintenancePanel();

    public abstract String getConfigPanel();

    @Override
    public String generateSignature(Ticket oTicket) {
        StringBuilder signature = new StringBuilder();

        try {
            // makeSignature appends into the builder, so on a recoverable FiscalSignatureException
            // whatever it appended before failing is still returned below, possibly an empty
            // string.
            makeSignature(oTicket, signature);
        } catch (FiscalSignatureException ex) {
            // The WARN line carries only the ids; the stack trace goes only to the DEBUG line.
            Logger.getLogger(getClass().getName()).log(Level.WARN, "Could not sign ticket, VisibleId: " + oTicket.getVisibleId() + ", Id: " + oTicket.getId());
            Logger.getLogger(getClass().getName()).log(Level.DEBUG, "Could not sign ticket, VisibleId: " + oTicket.getVisibleId() + ", Id: " + oTicket.getId(), ex);
            // The dialog appears only when the property is exactly the string "true"; any other
            // value or an unset property skips it.
            if ("true".equals(AppConfig.getInstance().getProperty("fiscal.temporaryErrorDialog"))) {
                JOptionPane.showMessageDialog(null, AppLocal.getInstance().getIntString("message.cryptoerror"));
            }
        } catch (GeneralSecurityException | FiscalSignatureFatalException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARN, "Could not sign ticket, VisibleId: " + oTicket.getVisibleId() + ", Id: " + oTicket.getId());
            Logger.getLogger(getClass().getName()).log(Level.DEBUG, "Could not sign ticket, VisibleId: " + oTicket.getVisibleId() + ", Id: " + oTicket.getId(), ex);
            JOptionPane.showMessageDialog(null, AppLocal.getInstance().getIntString("message.fatalcryptoerror", ex.getMessage()));
            return null;
        }

        return signature.toString();
    }

    protected abstract void makeSignature(Ticket oTicket, StringBuilder signature)
            throws FiscalSignatureException, FiscalSignatureFatalException, GeneralSecurityException;

    /**
     * Training tickets count as zero with scale 0; others use the ticket total rounded half-up to
     * two decimals, so 12.345 becomes 12.35.
     */
    @Override
    public BigDecimal calculateTurnoverForCounter(Ticket oTicket) {
        /* if ticket has status 'Training' then don't add to the turnover */
        return oTicket.hasStatus(Ticket.TRAINING)
                ? new BigDecimal(0)
                : BigDecimal.valueOf(oTicket.calculateTotal()).setScale(2, BigDecimal.ROUND_HALF_UP);

    }
}
