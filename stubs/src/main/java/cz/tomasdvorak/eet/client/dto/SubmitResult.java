/*
 * Stand-in for the submission result of the EET client library, which can't be had here: the
 * FIK the service answered and the BKP of the request that was sent.
 */
package cz.tomasdvorak.eet.client.dto;

public class SubmitResult {

    private final String fik;
    private final String bkp;

    public SubmitResult(String fik, String bkp) {
        this.fik = fik;
        this.bkp = bkp;
    }

    public String getFik() {
        return fik;
    }

    public String getBKP() {
        return bkp;
    }
}
