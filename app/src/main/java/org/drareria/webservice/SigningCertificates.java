package org.drareria.webservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.drareria.fiscal.at.CashBoxUtils;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.Base64;

/**
 * The signing key of the web service's signing resource, from the PKCS#12 key store named by the
 * settings fiscal.at.server.keystore, fiscal.at.server.keystore_password (also the key's
 * password) and fiscal.at.server.key_alias. The key store is read on first use.
 */
public class SigningCertificates {

    private static KeyStore m_keyStore;

    private SigningCertificates() {
    }

    /**
     * @return the ES256 signature (R||S) of the text's UTF-8 bytes in URL-safe Base64, as a JWS
     * carries it
     */
    public static String sign(String data) throws GeneralSecurityException {
        if (data.isEmpty()) {
            throw new GeneralSecurityException("Nothing to sign");
        }
        String password = AppConfig.getInstance().getProperty("fiscal.at.server.keystore_password");
        PrivateKey key = (PrivateKey) keyStore().getKey(alias(), password.toCharArray());
        if (key == null) {
            throw new GeneralSecurityException("No key " + alias() + " in the key store");
        }
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(data.getBytes(Charset.forName("UTF-8")));
        try {
            return Base64.encodeUrl(CashBoxUtils.convertDerToConcatenated(signature.sign(), 64));
        } catch (IOException ex) {
            throw new GeneralSecurityException(ex);
        }
    }

    /**
     * @return the signing certificate, DER in basic Base64
     */
    public static String getSigningCertificate() throws GeneralSecurityException {
        Certificate certificate = keyStore().getCertificate(alias());
        if (certificate == null) {
            throw new GeneralSecurityException("No certificate " + alias() + " in the key store");
        }
        return Base64.encodeBasic(certificate.getEncoded());
    }

    /**
     * @return the certificates of the issuers above the signing certificate, each DER in basic
     * Base64; empty for a self-signed one
     */
    public static List<String> getCertificateChain() throws GeneralSecurityException {
        Certificate[] chain = keyStore().getCertificateChain(alias());
        if (chain == null) {
            throw new GeneralSecurityException("No certificate chain " + alias() + " in the key store");
        }
        List<String> authorities = new ArrayList<String>();
        for (int i = 1; i < chain.length; i++) {
            authorities.add(Base64.encodeBasic(chain[i].getEncoded()));
        }
        return authorities;
    }

    private static String alias() {
        return AppConfig.getInstance().getProperty("fiscal.at.server.key_alias");
    }

    private static synchronized KeyStore keyStore() throws GeneralSecurityException {
        if (m_keyStore == null) {
            String file = AppConfig.getInstance().getProperty("fiscal.at.server.keystore");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, AppConfig.getInstance().getProperty("fiscal.at.server.keystore_password").toCharArray());
            } catch (IOException ex) {
                throw new GeneralSecurityException("Cannot read key store " + file, ex);
            }
            m_keyStore = keyStore;
        }
        return m_keyStore;
    }
}
