package org.drareria.fiscal.at;

import java.io.IOException;
import java.nio.charset.Charset;

import org.drareria.tpv.util.Base64;

/**
 * Converts a signed receipt between its JWS compact form (header.payload.signature, URL-safe
 * Base64) and its QR text (the payload, "_", the signature in basic Base64), and an ECDSA
 * signature from DER to the fixed-length R||S form that JWS uses.
 */
public class CashBoxUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CashBoxUtils() {
    }

    /**
     * @return the JWS signing input: the header naming the suite's algorithm and the data, each
     * in URL-safe Base64, joined by "."
     */
    static String getJWSSigningInput(String data, RKSuite rk) {
        String header = "{\"alg\":\"" + rk.getJWSSignatureAlgorithm() + "\"}";
        return Base64.encodeUrl(header.getBytes(UTF8)) + "." + Base64.encodeUrl(data.getBytes(UTF8));
    }

    public static String getQRCodeRepresentationFromJWSCompactRepresentation(String jwsCompactRepresentation) {
        String[] parts = jwsCompactRepresentation.split("\\.");
        String payload = new String(Base64.decodeUrl(parts[1]), UTF8);
        return payload + "_" + Base64.encodeBasic(Base64.decodeUrl(parts[2]));
    }

    /**
     * The suite is read from the QR text's first field (e.g. "R1-AT0"), the signature from its
     * last one.
     *
     * @throws NullPointerException for null
     * @throws ArrayIndexOutOfBoundsException for a text with fewer fields
     * @throws IllegalArgumentException for an unknown suite
     */
    public static String getJWSCompactRepresentationFromQRMachineCodeRepresentation(String qrMachineCodeRepresentation) {
        String[] fields = qrMachineCodeRepresentation.split("_");
        String suiteID = fields[1];
        String signature = fields[fields.length - 1];
        String payload = qrMachineCodeRepresentation.substring(0, qrMachineCodeRepresentation.lastIndexOf('_'));
        for (RKSuite rk : RKSuite.values()) {
            if (rk.getSuiteID().equals(suiteID)) {
                return getJWSSigningInput(payload, rk) + "." + Base64.encodeUrl(Base64.decodeBasic(signature));
            }
        }
        throw new IllegalArgumentException("Unknown suite: " + suiteID);
    }

    /**
     * @param der an ECDSA signature: SEQUENCE { INTEGER r, INTEGER s }
     * @param outputLength the length of R||S, e.g. 64 for P-256
     */
    public static byte[] convertDerToConcatenated(byte[] der, int outputLength) throws IOException {
        int half = outputLength / 2;
        byte[] result = new byte[outputLength];
        if (der.length < 8 || der[0] != 0x30) {
            throw new IOException("Not a DER encoded ECDSA signature");
        }
        // the sequence length is one byte, or 0x81 and one byte
        int pos = (der[1] & 0xff) == 0x81 ? 3 : 2;
        for (int i = 0; i < 2; i++) {
            if (pos + 2 > der.length || der[pos] != 0x02) {
                throw new IOException("Not a DER encoded ECDSA signature");
            }
            int len = der[pos + 1] & 0xff;
            int start = pos + 2;
            if (start + len > der.length) {
                throw new IOException("Not a DER encoded ECDSA signature");
            }
            // drop the leading zero bytes that keep the integer positive
            int from = start;
            while (from < start + len - 1 && der[from] == 0) {
                from++;
            }
            int n = start + len - from;
            if (n > half) {
                throw new IOException("Signature value longer than " + half + " bytes");
            }
            System.arraycopy(der, from, result, i * half + half - n, n);
            pos = start + len;
        }
        return result;
    }
}
