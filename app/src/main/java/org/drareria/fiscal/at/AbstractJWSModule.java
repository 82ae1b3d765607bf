package org.drareria.fiscal.at;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import org.drareria.tpv.util.Base64;

/**
 * Signs a receipt's machine-readable code as a JWS in compact form; the subclass signs the JWS
 * signing input with its device.
 */
public abstract class AbstractJWSModule implements JWSModule {

    /**
     * The signature value a receipt carries while its signature device has failed.
     */
    static final String STOPGAP_SIGNATURE = "Sicherheitseinrichtung ausgefallen";

    /**
     * @return the ES256 signature (R||S, 64 bytes) of the UTF-8 bytes, in URL-safe Base64
     */
    protected abstract String sign(String toBeSigned) throws GeneralSecurityException;

    @Override
    public String signMachineCodeRepOfReceipt(String dataToBeSigned, RKSuite rk) throws GeneralSecurityException {
        String signingInput = CashBoxUtils.getJWSSigningInput(dataToBeSigned, rk);
        return signingInput + "." + sign(signingInput);
    }

    @Override
    public String stopgapSignMachineCodeRepOfReceipt(String dataToBeSigned, RKSuite rk) {
        return CashBoxUtils.getJWSSigningInput(dataToBeSigned, rk) + "."
                + Base64.encodeUrl(STOPGAP_SIGNATURE.getBytes(Charset.forName("UTF-8")));
    }
}
