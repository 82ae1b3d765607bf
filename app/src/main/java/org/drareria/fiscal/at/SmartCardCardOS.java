package org.drareria.fiscal.at;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * The signature card of PCSCJWSModule, spoken to with ISO 7816-4 APDUs on the card's basic
 * channel: a file is selected by its path from the master file and read with READ BINARY, the PIN
 * is checked with VERIFY, and a hash is signed with PERFORM SECURITY OPERATION: COMPUTE DIGITAL
 * SIGNATURE using the card's signing key.
 */
public class SmartCardCardOS {

    /** the file holding the card identification number, in ASCII digits */
    private static final byte[] PATH_CIN = {0x2F, 0x02};
    /** the signing key's certificate (DER), in the signature application's folder DF01 */
    private static final byte[] PATH_CERTIFICATE = {(byte) 0xDF, 0x01, (byte) 0xC0, 0x00};
    /** the reference of the signature PIN */
    private static final int PIN_REFERENCE = 0x81;

    private static final int SW_OK = 0x9000;
    /** READ BINARY: fewer bytes than asked for, the file ends there */
    private static final int SW_END_OF_FILE = 0x6282;
    /** READ BINARY: the offset is at or beyond the end of the file */
    private static final int SW_OFFSET_OUTSIDE_FILE = 0x6B00;

    private final CardChannel channel;
    private X509Certificate certificate;

    public SmartCardCardOS(Card card) {
        channel = card.getBasicChannel();
    }

    public String getCIN() throws CardException {
        return new String(readFile(PATH_CIN), Charset.forName("US-ASCII"));
    }

    /**
     * Read from the card on the first call, then kept.
     */
    public X509Certificate getCertificate() throws CardException, CertificateException {
        if (certificate == null) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(readFile(PATH_CERTIFICATE)));
        }
        return certificate;
    }

    public String getCertificateSerialDecimal() throws CardException, CertificateException {
        return getCertificate().getSerialNumber().toString();
    }

    public String getCertificateSerialHex() throws CardException, CertificateException {
        return getCertificate().getSerialNumber().toString(16);
    }

    /**
     * Verifies the PIN, then has the card sign the hash.
     *
     * @param hash the SHA-256 hash of the data, 32 bytes
     * @return the ECDSA signature as the card gives it: R and S, 32 bytes each
     */
    public byte[] doSignatur(byte[] hash, String pin) throws CardException {
        check(channel.transmit(new CommandAPDU(0x00, 0x20, 0x00, PIN_REFERENCE, pin.getBytes(Charset.forName("US-ASCII")))),
                "VERIFY");
        ResponseAPDU response = channel.transmit(new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, hash, 256));
        check(response, "COMPUTE DIGITAL SIGNATURE");
        return response.getData();
    }

    /**
     * Selects the file and reads it whole, 256 bytes at a time.
     */
    private byte[] readFile(byte[] path) throws CardException {
        check(channel.transmit(new CommandAPDU(0x00, 0xA4, 0x08, 0x0C, path)), "SELECT");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (true) {
            int offset = content.size();
            ResponseAPDU response = channel.transmit(new CommandAPDU(0x00, 0xB0, offset >> 8, offset & 0xFF, 256));
            if (response.getSW() == SW_OFFSET_OUTSIDE_FILE) {
                return content.toByteArray();
            }
            if (response.getSW() != SW_END_OF_FILE) {
                check(response, "READ BINARY");
            }
            byte[] data = response.getData();
            content.write(data, 0, data.length);
            if (response.getSW() == SW_END_OF_FILE) {
                return content.toByteArray();
            }
        }
    }

    private static void check(ResponseAPDU response, String command) throws CardException {
        if (response.getSW() != SW_OK) {
            throw new CardException(command + " failed: " + String.format("%04X", response.getSW()));
        }
    }
}
