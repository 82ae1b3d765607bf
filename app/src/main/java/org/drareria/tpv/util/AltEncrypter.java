package org.drareria.tpv.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a setting's value (PIN, password, key) so it is not stored as plain text; such values
 * are kept with the prefix "crypt:". The AES key is made from a pass phrase, so a value only
 * decrypts with the pass phrase it was encrypted with.
 */
public class AltEncrypter {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SecretKeySpec m_key;

    public AltEncrypter(String passPhrase) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(passPhrase.getBytes(UTF8));
            m_key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @return the encrypted text in basic Base64
     */
    public String encrypt(String clearText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, m_key);
            return Base64.encodeBasic(cipher.doFinal(clearText.getBytes(UTF8)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @throws IllegalArgumentException if the text was not encrypted with this pass phrase
     */
    public String decrypt(String encryptedText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, m_key);
            return new String(cipher.doFinal(Base64.decodeBasic(encryptedText)), UTF8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Cannot decrypt the setting", ex);
        }
    }
}
