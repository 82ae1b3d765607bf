/*
 * Stand-in for the client key of the EET client library, which can't be had here: the private
 * key of the first key entry in a PKCS#12 file, used to sign the sale data (PKP).
 */
package cz.tomasdvorak.eet.client.security;

import cz.tomasdvorak.eet.client.exceptions.InvalidKeystoreException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

public class ClientKey {

    private final PrivateKey privateKey;

    private ClientKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public static ClientKey fromFile(String fileName, String password) throws InvalidKeystoreException {
        char[] pass = password == null ? new char[0] : password.toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(fileName);
            try {
                keyStore.load(in, pass);
            } finally {
                in.close();
            }
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    Key key = keyStore.getKey(alias, pass);
                    if (key instanceof PrivateKey) {
                        return new ClientKey((PrivateKey) key);
                    }
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new InvalidKeystoreException("Cannot read client key store " + fileName, e);
        }
        throw new InvalidKeystoreException("No private key in client key store " + fileName);
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
