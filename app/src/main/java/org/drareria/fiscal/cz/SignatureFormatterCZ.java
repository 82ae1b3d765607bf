/*
 * Parses a ticket's stored signature text into its BKP, FIK, PKP and SER parts. Each line has a
 * three-letter code, a separator and the content, and parts that are absent stay null.
 */
package org.drareria.fiscal.cz;

import org.drareria.fiscal.SignatureFormatter;
import org.drareria.hibernate.Ticket;

public class SignatureFormatterCZ implements SignatureFormatter {

    private Ticket ticket;
    private String bkp;
    private String fik;
    private String pkp;
    private String ser;

    public SignatureFormatterCZ(Ticket oTicket) {
        ticket = oTicket;
        splitParts();
    }

    @Override
    public String getSignature() {
        return ticket.getSignature();
    }

    public String getBKP() {
        return bkp;
    }

    public String getFIK() {
        return fik;
    }

    public String getPKP() {
        return pkp;
    }

    public String getSER() {
        return ser;

    }

    /**
     * Content starts at the fifth character, so every line needs at least four characters. Unknown
     * codes are ignored, and a repeated code keeps only its last value.
     */
    private void splitParts() {
        for (String part : getSignature().split("\n")) {
            String content = part.substring(4);
            switch (part.substring(0, 3)) {
                case "BKP":
                    bkp = content;
                    break;
                case "FIK":
                    fik = content;
                    break;
                case "PKP":
                    pkp = content;
                    break;
                case "SER":
                    ser = content;
                    break;
                default:
                    break;
            }
        }

    }

}
