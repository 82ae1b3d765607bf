/*
 * Stand-in for the signature card of Austrian receipt signing, which can't be had here; it sits
 * in the reader of PCSCStubProvider. It answers ISO 7816-4 APDUs on its basic channel:
 *   SELECT by path from the master file (00 A4 08 0C), READ BINARY of the selected file (00 B0),
 *   VERIFY of the signature PIN (00 20 00 81) and PERFORM SECURITY OPERATION: COMPUTE DIGITAL
 *   SIGNATURE (00 2A 9E 9A) of a 32-byte hash, answered as R and S, 32 bytes each.
 * Its files: 2F02 the card identification number (ASCII digits), DF01/C000 the certificate (DER).
 * Its key is an EC P-256 key made when the first card of the JVM is connected, with a self-signed
 * certificate of random serial number; every later connection is to the same card, so the key
 * lasts until the JVM ends. System properties, read at each connection:
 *   drareria.pcsc.pin  the card's PIN (default 1234)
 *   drareria.pcsc.atr  its ATR in hex (default one that PCSCJWSModule accepts)
 */
package org.drareria.pcsc.stub;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.apache.log4j.Logger;

public class SignatureCardStub extends Card {

    private static final Logger LOG = Logger.getLogger(SignatureCardStub.class.getName());
    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final String DEFAULT_ATR = "3BDF18008131FE588031B05202046405C903AC73B7B1D422";

    /** the card's key and files, the same for every connection */
    private static KeyPair keyPair;
    private static Map<String, byte[]> files;

    private final ATR atr;
    private final byte[] pin;
    private final CardChannel basicChannel = new BasicChannel();
    private byte[] selectedFile;
    private boolean pinVerified;

    SignatureCardStub() throws CardException {
        makeKey();
        atr = new ATR(fromHex(System.getProperty("drareria.pcsc.atr", DEFAULT_ATR)));
        pin = System.getProperty("drareria.pcsc.pin", "1234").getBytes(ASCII);
    }

    @Override
    public ATR getATR() {
        return atr;
    }

    @Override
    public String getProtocol() {
        return "T=1";
    }

    @Override
    public CardChannel getBasicChannel() {
        return basicChannel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        throw new CardException("not supported by the stand-in card");
    }

    @Override
    public void beginExclusive() throws CardException {
        throw new CardException("not supported by the stand-in card");
    }

    @Override
    public void endExclusive() throws CardException {
        throw new CardException("not supported by the stand-in card");
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw new CardException("not supported by the stand-in card");
    }

    @Override
    public void disconnect(boolean reset) throws CardException {
        // nothing is held open: the next connection is to the same card
    }

    private class BasicChannel extends CardChannel {

        @Override
        public Card getCard() {
            return SignatureCardStub.this;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            return answer(command);
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            throw new CardException("not supported by the stand-in card");
        }

        @Override
        public void close() {
            throw new IllegalStateException("the basic channel cannot be closed");
        }
    }

    private ResponseAPDU answer(CommandAPDU command) throws CardException {
        if (command.getCLA() != 0x00) {
            return status(0x6E00);
        }
        int p1p2 = (command.getP1() << 8) | command.getP2();
        switch (command.getINS()) {
            case 0xA4: // SELECT
                if (p1p2 != 0x080C) {
                    return status(0x6A86);
                }
                byte[] file = files.get(toHex(command.getData()));
                if (file == null) {
                    return status(0x6A82);
                }
                selectedFile = file;
                return status(0x9000);
            case 0xB0: // READ BINARY, offset in P1 P2
                if (selectedFile == null) {
                    return status(0x6986);
                }
                if (p1p2 >= selectedFile.length) {
                    return status(0x6B00);
                }
                int end = Math.min(selectedFile.length, p1p2 + command.getNe());
                return response(Arrays.copyOfRange(selectedFile, p1p2, end),
                        end - p1p2 < command.getNe() ? 0x6282 : 0x9000);
            case 0x20: // VERIFY
                if (p1p2 != 0x0081) {
                    return status(0x6A88);
                }
                // a failed verification also ends an earlier successful one
                pinVerified = Arrays.equals(pin, command.getData());
                return status(pinVerified ? 0x9000 : 0x6300);
            case 0x2A: // PERFORM SECURITY OPERATION
                if (p1p2 != 0x9E9A) {
                    return status(0x6A86);
                }
                if (!pinVerified) {
                    return status(0x6982);
                }
                if (command.getNc() != 32) {
                    return status(0x6A80);
                }
                return response(sign(command.getData()), 0x9000);
            default:
                return status(0x6D00);
        }
    }

    private static byte[] sign(byte[] hash) throws CardException {
        try {
            Signature signature = Signature.getInstance("NONEwithECDSAinP1363Format");
            signature.initSign(keyPair.getPrivate());
            signature.update(hash);
            return signature.sign();
        } catch (GeneralSecurityException ex) {
            throw new CardException("Cannot sign", ex);
        }
    }

    private static ResponseAPDU status(int sw) {
        return response(new byte[0], sw);
    }

    private static ResponseAPDU response(byte[] data, int sw) {
        byte[] apdu = Arrays.copyOf(data, data.length + 2);
        apdu[data.length] = (byte) (sw >> 8);
        apdu[data.length + 1] = (byte) sw;
        return new ResponseAPDU(apdu);
    }

    private static synchronized void makeKey() throws CardException {
        if (files != null) {
            return;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
            BigInteger serial = new BigInteger(63, new SecureRandom());
            String subject = "drareria stand-in signature card";
            files = new HashMap<String, byte[]>();
            files.put("2F02", serial.toString().getBytes(ASCII));
            files.put("DF01C000", certificate(serial, subject));
            LOG.info("Stand-in signature card: certificate CN=" + subject + ", serial number " + serial);
        } catch (GeneralSecurityException ex) {
            throw new CardException("Cannot make the card's key", ex);
        }
    }

    /**
     * A self-signed X.509 (v1) certificate of the card's public key, valid for ten years.
     */
    private static byte[] certificate(BigInteger serial, String commonName) throws GeneralSecurityException {
        // ecdsa-with-SHA256, 1.2.840.10045.4.3.2
        byte[] algorithm = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02}));
        // commonName, 2.5.4.3
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 0x04, 0x03}),
                der(0x0C, commonName.getBytes(Charset.forName("UTF-8"))))));
        SimpleDateFormat utcTime = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        byte[] validity = der(0x30, der(0x17, utcTime.format(now).getBytes(ASCII)),
                der(0x17, utcTime.format(new Date(now.getTime() + 10L * 365 * 24 * 3600 * 1000)).getBytes(ASCII)));
        byte[] toBeSigned = der(0x30, der(0x02, serial.toByteArray()), algorithm, name, validity, name,
                keyPair.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(toBeSigned);
        byte[] value = signature.sign();
        // a BIT STRING: no unused bits, then the DER signature
        byte[] bitString = new byte[value.length + 1];
        System.arraycopy(value, 0, bitString, 1, value.length);
        return der(0x30, toBeSigned, algorithm, der(0x03, bitString));
    }

    /**
     * One DER element: tag, length, the contents joined.
     */
    private static byte[] der(int tag, byte[]... contents) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] content : contents) {
            body.write(content, 0, content.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = body.size();
        if (length > 255) {
            out.write(0x82);
            out.write(length >> 8);
        } else if (length > 127) {
            out.write(0x81);
        }
        out.write(length & 0xFF);
        byte[] bytes = body.toByteArray();
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
