/*
 * Stand-in for an exception of the EET client library, which can't be had here: sending failed
 * (service not reachable or it answered an error). Carries the control codes of the request, so
 * the caller can print them instead of a FIK.
 */
package cz.tomasdvorak.eet.client.exceptions;

import cz.etrzby.xml.TrzbaType;

public class CommunicationException extends Exception {

    private final String pkp;
    private final String bkp;

    public CommunicationException(String message, TrzbaType request, Throwable cause) {
        super(message, cause);
        this.pkp = request.getPkp();
        this.bkp = request.getBkp();
    }

    public String getPKP() {
        return pkp;
    }

    public String getBKP() {
        return bkp;
    }
}
