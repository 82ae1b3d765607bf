/*
 * Generates an EC key pair on the secp256r1 curve in the constructor, then builds its certificate
 * from raw DER bytes and signs that certificate with the same private key. The keyPair field is
 * shared by construction, makeCertificate and sign, so it must be assigned before makeCertificate
 * runs. Each signature hashes the UTF-8 text with SHA-256, turns the DER ECDSA result into
 * fixed-length R||S and returns it as URL-safe Base64.
 */
package org.drareria.fiscal.at;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.drareria.tpv.util.Base64;

/**
 * A signature device in software, for tests and demonstrations only: an EC P-256 key made at
 * start, with a self-signed certificate whose serial number is given. Its signatures are real,
 * but the key is lost when the program ends.
 */
public class SoftwareFakeJWSModule extends AbstractJWSModule {

    private final KeyPair keyPair;
    private final X509Certificate signingCertificate;

    /**
     * @param rkSuite the suite the receipts are signed for
     * @param certificateSerial the certificate's serial number in decimal, e.g. "1"
     */
    public SoftwareFakeJWSModule(RKSuite rkSuite, String certificateSerial) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keyPair = generator.generateKeyPair();
        // Runs after keyPair is set because makeCertificate reads that field; a serial that is not
        // a decimal number throws NumberFormatException here.
        signingCertificate = makeCertificate(new BigInteger(certificateSerial),
                "fake signature device " + rkSuite.getSuiteID());
    }

    @Override
    public Certificate getSigningCertificate() {
        return signingCertificate;
    }

    @Override
    public List<Certificate> getCertificateChain() {
        // A fresh list is built on each call, so a caller that changes it leaves the next caller's
        // chain as it was.
        List<Certificate> chain = new ArrayList<Certificate>();
        chain.add(signingCertificate);
        return chain;
    }

    @Override
    protected String sign(String toBeSigned) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(toBeSigned.getBytes(Charset.forName("UTF-8")));
        try {
            // The DER sequence from Signature.sign is rewritten as R and S of 32 bytes each, 64 in
            // all, the form ES256 expects.
            return Base64.encodeUrl(CashBoxUtils.convertDerToConcatenated(signature.sign(), 64));
        } catch (IOException ex) {
            throw new GeneralSecurityException(ex);
        }
    }

    /**
     * A self-signed X.509 (v1) certificate of the public key, valid for ten years.
     */
    private X509Certificate makeCertificate(BigInteger serial, String commonName) throws GeneralSecurityException {
        // ecdsa-with-SHA256, 1.2.840.10045.4.3.2
        byte[] algorithm = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02}));
        // CN, 2.5.4.3
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 0x04, 0x03}),
                der(0x0C, commonName.getBytes(Charset.forName("UTF-8"))))));
        SimpleDateFormat utcTime = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        // Ten years are counted as 3650 days with no leap days; the 10L keeps the product in long
        // range, since 315360000000 ms is above the int maximum.
        Date end = new Date(now.getTime() + 10L * 365 * 24 * 3600 * 1000);
        byte[] validity = der(0x30, der(0x17, utcTime.format(now).getBytes(Charset.forName("US-ASCII"))),
                der(0x17, utcTime.format(end).getBytes(Charset.forName("US-ASCII"))));
        // With no version field the certificate is v1, and using the same name as issuer and
        // subject makes it self-signed. toByteArray gives the minimal two's complement form a DER
        // INTEGER needs, so serial 128 becomes 00 80.
        byte[] tbs = der(0x30, der(0x02, serial.toByteArray()), algorithm, name, validity, name,
                keyPair.getPublic().getEncoded());

        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbs);
        byte[] sig = signature.sign();
        // The first byte of a BIT STRING counts its unused bits; it stays zero from the array's
        // creation, and the signature is copied in after it.
        byte[] bitString = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bitString, 1, sig.length);

        byte[] certificate = der(0x30, tbs, algorithm, der(0x03, bitString));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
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
        // The short form covers lengths up to 127; 0x81 adds one length byte for 128 to 255, and
        // 0x82 adds two bytes above that, so a length of 300 is written 82 01 2C.
        if (length > 255) {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xff);
        } else if (length > 127) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(length);
        }
        byte[] bytes = body.toByteArray();
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }
}
