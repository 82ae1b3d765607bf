/*
 * Signs data for a JWS module with a key held in a PKCS#11 token. The constructor reads the key
 * alias, the PIN and the provider configuration path from the app configuration, decrypting a PIN
 * marked "crypt:". It then configures and registers a SunPKCS11 provider, opens its key store and
 * checks that a certificate exists for the alias. Later calls read the certificate, chain and
 * private key from that key store by alias. sign produces a SHA256withECDSA signature, converts it
 * from DER to a fixed 64-byte form and Base64url-encodes it.
 */
package org.drareria.fiscal.at;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.AltEncrypter;
import org.drareria.tpv.util.Base64;

public class PKCS11JWSModule extends AbstractJWSModule {

    private final String KEY_ALIAS;
    private final String KEY_PIN;

    private final String CFG_FILE;
    /**
     * Opened once in the constructor; every later lookup reads it by KEY_ALIAS.
     */
    private KeyStore ks;

    protected List<java.security.cert.Certificate> certificateChain;
    protected java.security.cert.X509Certificate signingCertificate;
    protected String pin;

    public PKCS11JWSModule() throws GeneralSecurityException {

        KEY_ALIAS       = AppConfig.getInstance().getProperty("fiscal.at.pkcs11.key");
        String sPKCS11Pin   = AppConfig.getInstance().getProperty("fiscal.at.pkcs11.pin");
        // The decryption key combines fixed text with the key alias, so the stored encrypted PIN
        // is tied to that alias. A PIN without the prefix is used as given.
        if (KEY_ALIAS != null && sPKCS11Pin != null && sPKCS11Pin.startsWith("crypt:")) {
            AltEncrypter cypher = new AltEncrypter("drareria" + KEY_ALIAS);
            sPKCS11Pin = cypher.decrypt(sPKCS11Pin.substring(6));
        }
        KEY_PIN         = sPKCS11Pin;
        CFG_FILE        = AppConfig.getInstance().getProperty("fiscal.at.pkcs11.cfgfile");

        try {
            // A configuration that cannot be read or used gives InvalidParameterException.
            Provider pkcs11 = Security.getProvider("SunPKCS11").configure(CFG_FILE);

            // Register the security provider
            Security.addProvider(pkcs11);

            // Load the KeyStore
            ks = KeyStore.getInstance("PKCS11");
            // A null or empty PIN loads the store with a null password instead of an empty one.
            if (KEY_PIN != null && !KEY_PIN.isEmpty())
                ks.load(null, KEY_PIN.toCharArray());
            else
                ks.load(null, null);

            // An alias with no certificate returns null here, which becomes a KeyStoreException so
            // setup fails at once.
            signingCertificate = (java.security.cert.X509Certificate) ks.getCertificate(KEY_ALIAS);
            if (signingCertificate == null) {
                throw new KeyStoreException("No certificate for key " + KEY_ALIAS);
            }

            String certSerialDec = signingCertificate.getSerialNumber().toString();

            Logger.getLogger(this.getClass().getName()).log(Level.INFO,
                    "Using certificate " +
                    "Subject: " + signingCertificate.getSubjectX500Principal().getName() +
                    " SerNo: " + certSerialDec);

        } catch (GeneralSecurityException | ProviderException | InvalidParameterException | IOException ex) {
            // ProviderException and InvalidParameterException come from configuring the provider,
            // and IOException from loading the store. All of them are wrapped, so callers see a
            // single exception type.
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Cannot initialize smart card", ex);
            throw new GeneralSecurityException("Cannot initialize smart card", ex);
        }
    }


    /**
     * Fetches the key with a null password, using the session opened when the store was loaded.
     */
    private PrivateKey getSigningKey () throws GeneralSecurityException {

        try {
            return (PrivateKey) ks.getKey(KEY_ALIAS, null);
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException ex) {

            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Cannot get signing key", ex);
            throw new GeneralSecurityException(ex);
        }
    }

    /**
     * Reads the certificate from the key store on every call rather than returning the field set
     * in the constructor.
     */
    @Override
    public java.security.cert.Certificate getSigningCertificate() throws GeneralSecurityException {
        try {
            return ks.getCertificate(KEY_ALIAS);
        } catch (KeyStoreException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Cannot get certificate");
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Copies the store's chain into a new modifiable list.
     */
    @Override
    public List<java.security.cert.Certificate> getCertificateChain() throws GeneralSecurityException {

        try {
            java.security.cert.Certificate[] chain = ks.getCertificateChain(KEY_ALIAS);

            return new ArrayList<java.security.cert.Certificate>(Arrays.asList(chain));

        } catch (KeyStoreException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Cannot get certificate chain");
            throw new GeneralSecurityException(e);
        }
    }

    @Override
    protected String sign(String toBeSigned) throws GeneralSecurityException {

        byte[] signatureResult;
        byte[] signatureResultConcat;

        try {

            // Created per call; Signature defers choosing a provider until initSign, so the
            // token's key selects the registered PKCS#11 provider.
            Signature signatureDevice = Signature.getInstance("SHA256withECDSA");
            signatureDevice.initSign (getSigningKey());
            // The text is encoded as UTF-8, not the platform default.
            signatureDevice.update(toBeSigned.getBytes(Charset.forName("UTF-8")));
            signatureResult = signatureDevice.sign();
            // Turns the DER-encoded signature into concatenated r and s values of fixed length, 64
            // bytes for the length passed here. This conversion is the only step that can throw
            // IOException.
            signatureResultConcat = CashBoxUtils.convertDerToConcatenated(signatureResult, 64);

            return Base64.encodeUrl(signatureResultConcat);

        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException | IOException ex) {

            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Cannot sign");
            Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, "Cannot sign", ex);
            throw new GeneralSecurityException(ex);
        }
    }


}
