/*
 * Declares a signer that exposes its certificate and chain and signs receipt strings under an
 * RKSuite, returning the signature as text.
 */
package org.drareria.fiscal.at;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.List;

public interface JWSModule {
    public Certificate getSigningCertificate () throws GeneralSecurityException;

    public List<Certificate> getCertificateChain () throws GeneralSecurityException;

    public String signMachineCodeRepOfReceipt (String dataToBeSigned, RKSuite rk) throws GeneralSecurityException;

    /**
     * Unlike the method above, declares no checked exception, so callers need no
     * GeneralSecurityException handling.
     */
    public String stopgapSignMachineCodeRepOfReceipt (String dataToBeSigned, RKSuite rk);
}
