/*
 * Stand-in for the server key of the EET client library, which can't be had here: the trusted
 * certificates (root CA, response signing certificate) given as X.509 streams. They are parsed
 * and held; the stand-in service does not sign its answers, so nothing is verified against them.
 */
package cz.tomasdvorak.eet.client.security;

import cz.tomasdvorak.eet.client.exceptions.InvalidKeystoreException;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class ServerKey {

    private final List<X509Certificate> certificates;

    private ServerKey(List<X509Certificate> certificates) {
        this.certificates = certificates;
    }

    public static ServerKey fromInputStream(InputStream[] streams) throws InvalidKeystoreException {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (InputStream in : streams) {
                try {
                    certificates.add((X509Certificate) factory.generateCertificate(in));
                } finally {
                    in.close();
                }
            }
        } catch (CertificateException | IOException e) {
            throw new InvalidKeystoreException("Cannot read server certificate", e);
        }
        return new ServerKey(certificates);
    }
}
