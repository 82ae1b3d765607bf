package org.drareria.tpv.util;

/**
 * String helpers for ticket XML, barcodes, gateway replies and device commands.
 */
public class StringUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringUtils() {
    }

    /**
     * @return the text with &amp; &lt; &gt; " and ' written as XML entities; null stays null
     */
    public static String encodeXML(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The EAN check digit of a code without it: the digits weighted 3, 1, 3 … from the right,
     * e.g. 12 digits give an EAN-13.
     */
    public static int calcEANCheckDigit(String code) {
        int sum = 0;
        for (int i = 0; i < code.length(); i++) {
            int weight = (code.length() - i) % 2 == 1 ? 3 : 1;
            sum += Character.digit(code.charAt(i), 10) * weight;
        }
        return (10 - sum % 10) % 10;
    }

    /**
     * @return the text between the first start and the end after it, or null if either is missing
     */
    public static String stringInBetween(String s, String start, String end) {
        int from = s.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = s.indexOf(end, from);
        if (to < 0) {
            return null;
        }
        return s.substring(from, to);
    }

    /**
     * @return the bytes as hex digits, two a byte, upper case
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return out.toString();
    }

    /**
     * @param hex hex digits, two a byte, e.g. "1B40"
     * @return the bytes
     */
    public static byte[] hex2byte(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
