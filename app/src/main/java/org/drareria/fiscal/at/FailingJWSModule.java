package org.drareria.fiscal.at;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the place of a signature device that could not be started: it has no certificate and
 * every signature fails, so each receipt gets the stopgap signature.
 */
public class FailingJWSModule extends AbstractJWSModule {

    public FailingJWSModule() throws GeneralSecurityException {
    }

    @Override
    public Certificate getSigningCertificate() {
        return null;
    }

    @Override
    public List<Certificate> getCertificateChain() {
        return new ArrayList<Certificate>();
    }

    @Override
    protected String sign(String toBeSigned) throws GeneralSecurityException {
        throw new GeneralSecurityException("Signature device not available");
    }
}
