package org.drareria.fiscal.at;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.AltEncrypter;
import org.drareria.tpv.util.Base64;

import sun.security.pkcs11.SunPKCS11;

/**
 * Signs with a key on a PKCS#11 token. The provider is configured by fiscal.at.pkcs11.cfgfile, and
 * the key is looked up under the alias fiscal.at.pkcs11.key.
 */
public class PKCS11JWSModule extends AbstractJWSModule {

    /**
     * Field initializers run before the constructor body, so KEY_ALIAS is already set when the PIN
     * decryption below uses it.
     */
    private final String KEY_ALIAS = AppConfig.getInstance().getProperty("fiscal.at.pkcs11.key");
    private final String KEY_PIN;
    private final String CFG_FILE = AppConfig.getInstance().getProperty("fiscal.at.pkcs11.cfgfile");
    private KeyStore ks;

    protected List<Certificate> certificateChain;
    protected X509Certificate signingCertificate;
    protected String pin;

    public PKCS11JWSModule() throws GeneralSecurityException {
        String sPKCS11Pin = AppConfig.getInstance().getProperty("fiscal.at.pkcs11.pin");

        // Here the decryption key is built from the key alias, not from the register id as in the
        // PC/SC module.
        if(KEY_ALIAS != null && sPKCS11Pin != null && sPKCS11Pin.startsWith("crypt:")) {
            AltEncrypter cypher = new AltEncrypter("drareria" + KEY_ALIAS);
            sPKCS11Pin = cypher.decrypt(sPKCS11Pin.substring(6));
        }
        this.KEY_PIN = sPKCS11Pin;

        try {
            // The provider is added to the global provider list, so that
            // KeyStore.getInstance("PKCS11") can find it.
            SunPKCS11 pkcs11 = new SunPKCS11(CFG_FILE);
            Security.addProvider(pkcs11);

            ks = KeyStore.getInstance("PKCS11");
            // A missing or empty PIN loads the keystore with no password.
            if (KEY_PIN != null && !KEY_PIN.isEmpty()) {
                ks.load(null, KEY_PIN.toCharArray());
            } else {
                ks.load(null, null);
            }

            this.signingCertificate = (X509Certificate) ks.getCertificate(KEY_ALIAS);
            String certSerialDec = this.signingCertificate.getSerialNumber().toString();

            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Using certificate Subject: " + this.signingCertificate.getSubjectX500Principal().getName() + " SerNo: " + certSerialDec);
        } catch (GeneralSecurityException | ProviderException | IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Cannot initialize smart card", ex);
            throw new GeneralSecurityException("Cannot initialize smart card", ex);
        }
    }

    private PrivateKey getSigningKey() throws GeneralSecurityException {
        try {
            // No key password is passed. Key access depends on the keystore load done in the
            // constructor.
            PrivateKey pk = (PrivateKey) ks.getKey(KEY_ALIAS, null);
            return pk;
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Cannot get signing key", ex);
            throw new GeneralSecurityException(ex);
        }
    }

    @Override
    public Certificate getSigningCertificate() throws GeneralSecurityException {
        try {
            Certificate c = ks.getCertificate(KEY_ALIAS);
            return c;
        } catch (KeyStoreException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Cannot get certificate");
            throw new GeneralSecurityException(e);
        }
    }

    @Override
    public List<Certificate> getCertificateChain() throws GeneralSecurityException {
        try {
            Certificate[] chain = ks.getCertificateChain(KEY_ALIAS);
            // The array is copied into a new list, so callers may modify the result.
            return new ArrayList<>(Arrays.asList(chain));
        } catch (KeyStoreException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Cannot get certificate chain");
            throw new GeneralSecurityException(e);
        }
    }

    @Override
    protected String sign(String toBeSigned) throws GeneralSecurityException {
        try {
            Signature signatureDevice = Signature.getInstance("SHA256withECDSA");
            signatureDevice.initSign(getSigningKey());
            // The bytes are fixed as UTF-8, so the signed input does not depend on the platform
            // charset.
            signatureDevice.update(toBeSigned.getBytes(Charset.forName("UTF-8")));

            byte[] signatureResult = signatureDevice.sign();
            // A JWS ES256 signature is the 64-byte concatenation of R and S, not the DER encoding
            // produced by Signature, hence the conversion.
            byte[] signatureResultConcat = CashBoxUtils.convertDerToConcatenated(signatureResult, 64);

            return Base64.encodeUrl(signatureResultConcat);
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException | IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Cannot sign");
            Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, "Cannot sign", ex);
            throw new GeneralSecurityException(ex);
        }
    }
}
