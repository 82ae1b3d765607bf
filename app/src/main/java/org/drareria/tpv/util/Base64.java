package org.drareria.tpv.util;

/**
 * Base64 in the two alphabets the receipt signing uses: the basic one (with padding) for the
 * fields of a receipt's QR text, the URL-safe one (without padding) for the parts of a JWS.
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeBasic(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException if the text is no basic Base64
     */
    public static byte[] decodeBasic(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }

    public static String encodeUrl(byte[] data) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException if the text is no URL-safe Base64
     */
    public static byte[] decodeUrl(String data) {
        return java.util.Base64.getUrlDecoder().decode(data);
    }
}
