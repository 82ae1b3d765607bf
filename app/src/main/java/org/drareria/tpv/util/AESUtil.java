package org.drareria.tpv.util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES in counter mode, as the turnover counter of an Austrian receipt is encrypted.
 */
public class AESUtil {

    private AESUtil() {
    }

    /**
     * Encrypts the value as 8 bytes big-endian with AES-CTR.
     *
     * @param iv the 16 bytes of the initial counter block
     * @param value e.g. a turnover in cents
     * @param key the AES key
     * @return the 8 encrypted bytes in basic Base64
     */
    public static String encryptCTR(byte[] iv, long value, SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] plain = ByteBuffer.allocate(8).putLong(value).array();
        return Base64.encodeBasic(cipher.doFinal(plain));
    }
}
