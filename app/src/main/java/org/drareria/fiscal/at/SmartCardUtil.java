package org.drareria.fiscal.at;

/**
 * Helpers for talking to smart cards.
 */
public class SmartCardUtil {

    /**
     * @return the bytes as upper-case hex digits without separators, e.g. "3BDF18"
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
