/*
 * Tests the Austrian receipt signing against a fake signer, a SoftHSM2 token and the mobile
 * signing web service. Each test builds receipts with the generator, then check splits each QR
 * text at "_", decrypts its turnover with TURNOVER_KEY, recomputes the chain value and verifies
 * the JWS against the signing certificate. The tests share three pieces of state: the AppConfig
 * properties, changed by set and restored after all tests; the tickets and id counter, emptied
 * before each test; and JSignatureGenerator's static instance, cleared after each test.
 */
package org.drareria.fiscal.at;

import static org.drareria.hibernate.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.fiscal.SignatureFormatterFactory;
import org.drareria.fiscal.SignatureGenerator;
import org.drareria.fiscal.at.DEP.CreateDEPJsonFile;
import org.drareria.fiscal.exceptions.FiscalSignatureException;
import org.drareria.fiscal.exceptions.FiscalSignatureFatalException;
import org.drareria.format.Formats;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Payment;
import org.drareria.hibernate.TestDb;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.TicketIdGenerator;
import org.drareria.hibernate.TicketLine;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.Base64;
import org.drareria.webservice.MobileServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Austrian receipt signing with each signature device: start receipt, two sales, null receipt.
 */
public class JSignatureGeneratorATTest {

    /**
     * Filled in setUp and stored as fiscal.at.turnover_key, so decryptTurnover can undo the
     * generator's encryption with the same key.
     */
    private static final byte[] TURNOVER_KEY = new byte[32];
    /**
     * The settings as they were before setUp changed them; restore puts them back.
     */
    private static Properties saved;

    /**
     * A fresh directory for each test, holding the token, the key store or the DEP file that test
     * writes.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        // The database comes first; only then are the settings cloned, so saved holds them before
        // any fiscal setting below is set.
        TestDb.setUp();
        saved = (Properties) AppConfig.getInstance().getProperties().clone();
        for (int i = 0; i < 32; i++) {
            TURNOVER_KEY[i] = (byte) (i * 7 + 1);
        }
        set("fiscal.country", "AT");
        set("fiscal.register_id", "KASSE-1");
        set("fiscal.at.signature_alg", "R1_AT0");
        set("fiscal.at.turnover_key", Base64.encodeBasic(TURNOVER_KEY));
        set("fiscal.at.jws_module", "fake");
        // "insert ignore" lets the class run again on a database that still has both tax rows.
        sql("insert ignore into tax (id, version, visibleId, name, rate) values ('at-normal', 0, 0, 'USt 20%', 0.2)",
                "insert ignore into tax (id, version, visibleId, name, rate) values ('at-null', 0, 3, 'USt 0%', 0)");
    }

    @AfterAll
    static void restore() {
        // Clearing first also drops keys the tests added, such as the key store and PKCS#11
        // settings, which putAll alone would leave in place.
        AppConfig.getInstance().getProperties().clear();
        AppConfig.getInstance().getProperties().putAll(saved);
    }

    /** a fresh database: the start receipt gets number 1 */
    @BeforeEach
    void emptyTickets() throws Exception {
        // The session is closed before the rows go, so no ticket cached by an earlier test
        // outlives the delete. Truncating the id table restarts the numbering.
        HibernateUtil.closeSession();
        sql("delete from payment", "delete from ticketline", "delete from ticket", "truncate table ticketidgenerator");
    }

    @AfterEach
    void noSigner() throws Exception {
        // The generator is held in a static field, so it is reset by reflection; otherwise one
        // test's signer would carry over into the next.
        Field instance = JSignatureGenerator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        HibernateUtil.closeSession();
    }

    @Test
    void fakeModuleSignsAChainOfReceipts() throws Exception {
        JSignatureGeneratorAT generator = new JSignatureGeneratorAT();
        List<Ticket> receipts = startTwoSalesAndNull(generator);
        check(generator, receipts);
        // Field 11 is the certificate serial in hex, so the fake signer's certificate has serial
        // 1.
        assertEquals("1", fields(receipts.get(0))[11]);
        // The formatter must rebuild the stored QR text of the null receipt from the ticket alone.
        assertEquals(receipts.get(2).getSignature(),
                SignatureFormatterFactory.getSignatureFormatter(receipts.get(2)).getSignature());
    }

    @Test
    void softHSM2TokenSignsAChainOfReceipts() throws Exception {
        // Skipped, not failed, on a machine without SoftHSM2.
        Assumptions.assumeTrue(new File("/usr/bin/softhsm2-util").exists(), "softhsm2 is not installed");
        // The script creates a token in the temp directory and prints its settings as key=value
        // lines on stdout; stderr goes to the test output.
        Process p = new ProcessBuilder("bash", "stubs/softhsm/make-token.sh", dir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Stdout is read to its end before waitFor, so the script cannot block on a full pipe.
        try (BufferedReader settings = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            // Each line is split at its first "=", so a value may itself contain "=".
            for (String line = settings.readLine(); line != null; line = settings.readLine()) {
                set(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        assertEquals(0, p.waitFor());
        try {
            JSignatureGeneratorAT generator = new JSignatureGeneratorAT();
            check(generator, startTwoSalesAndNull(generator));
            // a key name that the token does not hold
            set("fiscal.at.pkcs11.key", "no-such-key");
            // Loading a key that the token lacks must make construction fail.
            assertThrows(FiscalSignatureException.class, JSignatureGeneratorAT::new);
        } finally {
            set("fiscal.at.jws_module", "fake");
            // Removes the provider of that name, so it does not stay registered with the JCA for
            // later tests.
            Security.removeProvider("SunPKCS11-SoftHSM2");
        }
    }

    @Test
    void mobileModuleSignsThroughTheWebService() throws Exception {
        // keytool of the running JRE makes a P-256 key with a self-signed certificate. Store and
        // key share the password "secret", as SigningCertificates uses the store password for the
        // key too.
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        File keystore = dir.resolve("service.p12").toFile();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "rksv", "-keyalg", "EC", "-groupname", "secp256r1",
                "-sigalg", "SHA256withECDSA", "-dname", "CN=signing service", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());
        set("fiscal.at.server.keystore", keystore.getPath());
        set("fiscal.at.server.keystore_password", "secret");
        set("fiscal.at.server.key_alias", "rksv");
        set("fiscal.at.jws_module", "Mobile");
        set("fiscal.at.mobile.url", "http://127.0.0.1:18482/");
        // Started on the port that fiscal.at.mobile.url names.
        MobileServer.start("http://127.0.0.1:18482/");
        try {
            // Nothing to sign gets the return code certificate_error. post reads the body with
            // getInputStream, which throws on an HTTP error status, so that answer must come with
            // a success status.
            assertEquals("{\"return_code\":\"certificate_error\"}", post("http://127.0.0.1:18482/drareria/Sign/Plain", ""));

            JSignatureGeneratorAT generator = new JSignatureGeneratorAT();
            List<Ticket> receipts = startTwoSalesAndNull(generator);
            // The served Signaturzertifikat is DER in basic Base64; it must equal the certificate
            // the generator signs with.
            X509Certificate served = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(Base64.decodeBasic(
                            new ObjectMapper().readTree(new URL("http://127.0.0.1:18482/drareria/Certificate"))
                                    .get("Signaturzertifikat").asText())));
            assertEquals(served, generator.getSigningCertificate());
            check(generator, receipts);
        } finally {
            // Stopped in finally so the port is free even when an assertion fails.
            MobileServer.stop();
            set("fiscal.at.jws_module", "fake");
        }
    }

    /** a device that cannot be reached: each receipt carries the stopgap signature, and still counts */
    @Test
    void failedDeviceGivesStopgapSignatures() throws Exception {
        // The start receipt is signed by the fake signer, before it is replaced.
        JSignatureGeneratorAT fake = new JSignatureGeneratorAT();
        Ticket start = new Ticket();
        fake.populateStartTicket(start);

        set("fiscal.at.jws_module", "Mobile");
        set("fiscal.at.mobile.url", "http://127.0.0.1:1/");
        try {
            assertThrows(FiscalSignatureException.class, JSignatureGeneratorAT::new);
        } finally {
            set("fiscal.at.jws_module", "fake");
        }
        // The failed construction must not leave the fake signer installed.
        assertNotSame(fake, JSignatureGenerator.getInstance());
        Ticket sale = sale(12.5, "cash", 15.0);
        String[] f = fields(sale);
        // The signature field holds the stopgap text in basic Base64, and field 11, the serial, is
        // "0".
        assertEquals(Base64.encodeBasic("Sicherheitseinrichtung ausgefallen".getBytes(StandardCharsets.UTF_8)), f[13]);
        assertEquals("0", f[11]);
        // The turnover still counts: 15.00 cash paid gives 1500 cents, not the 12.50 price.
        assertEquals(1500, decryptTurnover(sale.getNumber(), f[10]));
        // The stopgap receipt still chains to the start receipt's signature.
        assertEquals(chainValue(start.getSignature()), f[12]);
    }

    /** a previous receipt without turnover stops the signing with a fatal error, and ends its transaction */
    @Test
    void missingPreviousTurnoverIsFatal() throws Exception {
        JSignatureGeneratorAT generator = new JSignatureGeneratorAT();
        // After the truncate this row gets id 1 and next gets id 2. No ticket is saved under 1, so
        // receipt 2 has a previous receipt without turnover.
        new TicketIdGenerator().save();
        TicketIdGenerator next = new TicketIdGenerator();
        next.save();
        Ticket sale = saleTicket(10.0, "cash", 12.0);
        sale.setNumber(next.getId());
        assertThrows(FiscalSignatureFatalException.class, () -> generator.makeSignature(sale, new StringBuilder()));
        Ticket training = saleTicket(10.0, "cash", 12.0);
        // A TRAINING receipt must hit the same fatal error.
        training.setHost("TRAINING");
        training.setNumber(next.getId());
        assertThrows(FiscalSignatureFatalException.class, () -> generator.makeSignature(training, new StringBuilder()));
        // If the failed signing left a transaction open, its locks would make the truncate wait;
        // the 5-second limit makes the test fail instead of hang.
        sql("set session lock_wait_timeout = 5", "truncate table ticketidgenerator");
    }

    /** the turnover summed from the saved tickets, asked for more often than there are connections */
    @Test
    void turnoverFromTheSavedTickets() throws Exception {
        new JSignatureGeneratorAT().populateStartTicket(new Ticket());
        Ticket sale = sale(10.0, "cash", 12.0);
        JTurnoverCounterAT counter = new JTurnoverCounterAT(sale.getNumber());
        // Thirty calls must each give back their connection, or the pool runs dry before the loop
        // ends.
        for (int i = 0; i < 30; i++) {
            assertEquals(1200L, counter.getTurnoverFromTicketlines("ALL"));
        }
        // Ends the counter's own transaction and connection.
        counter.commitAndClose();
    }

    @Test
    void depExportHasTheReceiptsInNumberOrderAndTheCertificate() throws Exception {
        JSignatureGeneratorAT generator = new JSignatureGeneratorAT();
        List<Ticket> receipts = startTwoSalesAndNull(generator);
        File file = dir.resolve("dep.json").toFile();
        Date now = new Date();

        // The range now..now must take in all four receipts, which were just made.
        assertTrue(CreateDEPJsonFile.createDEPJsonFile(file.getPath(), "TEST01", now, now));
        JsonNode group = new ObjectMapper().readTree(file).get("Belege-Gruppe").get(0);
        List<String> jws = new ArrayList<String>();
        for (JsonNode receipt : group.get("Belege-kompakt")) {
            jws.add(receipt.asText());
        }
        List<String> expected = new ArrayList<String>();
        for (Ticket t : receipts) {
            expected.add(CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(t.getSignature()));
        }
        // Compact JWS in receipt-number order, as startTwoSalesAndNull made them.
        assertEquals(expected, jws);
        assertEquals(Base64.encodeBasic(generator.getSigningCertificate().getEncoded()), group.get("Signaturzertifikat").asText());
        // The fake certificate is self-signed, so no issuer certificates are listed.
        assertEquals(0, group.get("Zertifizierungsstellen").size());

        // no receipts in the range, and a reversed range: an empty group
        Date yesterday = new Date(now.getTime() - 24L * 3600 * 1000);
        Date lastYear = new Date(now.getTime() - 365L * 24 * 3600 * 1000);
        // A range a year back holds no receipts, and a range whose end is before its start holds
        // none either.
        for (Date[] range : new Date[][]{{lastYear, lastYear}, {now, yesterday}}) {
            assertTrue(CreateDEPJsonFile.createDEPJsonFile(file.getPath(), "TEST01", range[0], range[1]));
            assertEquals(0, new ObjectMapper().readTree(file).get("Belege-Gruppe").get(0).get("Belege-kompakt").size());
        }
    }

    /**
     * Four receipts in chain order: start, a 12.00 cash sale, a sale with 5.00 cash and 10.00
     * card, and the null receipt.
     */
    private static List<Ticket> startTwoSalesAndNull(JSignatureGeneratorAT generator) throws Exception {
        List<Ticket> receipts = new ArrayList<Ticket>();
        Ticket start = new Ticket();
        generator.populateStartTicket(start);
        receipts.add(start);
        // 12.00 all in cash
        receipts.add(sale(10.0, "cash", 12.0));
        // 15.00, a third in cash
        Ticket mixed = saleTicket(12.5, "cash", 5.0);
        Payment card = new Payment();
        card.setMethod("magcard");
        card.setAmount(10.0);
        mixed.addPayment(card);
        // validate and save run only after the card payment is added, so they see the full 15.00
        // paid.
        mixed.validate();
        mixed.save();
        receipts.add(mixed);
        Ticket nullReceipt = new Ticket();
        generator.populateNullTicket(nullReceipt);
        receipts.add(nullReceipt);
        return receipts;
    }

    /**
     * The same as saleTicket, but validated and saved; tests read the saved ticket's number.
     */
    private static Ticket sale(double price, String method, double paid) throws Exception {
        Ticket t = saleTicket(price, method, paid);
        t.validate();
        t.save();
        return t;
    }

    /**
     * An unsaved ticket of host TEST01, the host the DEP export asks for. It has one line at the
     * 20% tax and one payment.
     */
    private static Ticket saleTicket(double price, String method, double paid) throws Exception {
        Ticket t = new Ticket();
        t.setDateOpen(new Date());
        t.setHost("TEST01");
        t.addLine(new TicketLine(HibDAOFactory.getTaxDAO().get("at-normal"), 1, price));
        Payment p = new Payment();
        p.setMethod(method);
        p.setAmount(paid);
        t.addPayment(p);
        t.setDateClose(new Date());
        t.setVisibleId(t.newVisibleId());
        return t;
    }

    /** start receipt 0, sales 12.00 and 5.00 cash, null receipt 0 */
    private static void check(JSignatureGeneratorAT generator, List<Ticket> receipts) throws Exception {
        // Turnover runs in cents and counts only cash: 0, then 1200, then 1200 + 500 = 1700, and
        // the null receipt adds nothing. The normal-rate field shows the cash amount too.
        long[] turnover = {0, 1200, 1700, 1700};
        double[] normal = {0, 12.0, 5.0, 0};
        X509Certificate certificate = (X509Certificate) generator.getSigningCertificate();
        String previous = null;
        for (int i = 0; i < receipts.size(); i++) {
            Ticket t = receipts.get(i);
            String[] f = fields(t);
            // The QR text starts with "_", so field 0 is empty and there are 14 fields.
            assertEquals(14, f.length, t.getSignature());
            // The setting says R1_AT0 while the QR text carries R1-AT0.
            assertArrayEquals(new String[]{"", "R1-AT0", SignatureGenerator.register_id, String.valueOf(t.getNumber())},
                    Arrays.copyOf(f, 4));
            // A local date-time to the second, with no zone.
            assertTrue(f[4].matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"), f[4]);
            assertEquals(Formats.DOUBLE2.formatValue(normal[i]), f[5]);
            assertEquals(turnover[i], decryptTurnover(t.getNumber(), f[10]));
            assertEquals(certificate.getSerialNumber().toString(16), f[11]);
            // The start receipt has no previous receipt, so previous is null and chains from the
            // register id.
            assertEquals(chainValue(previous), f[12]);

            String jws = CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(t.getSignature());
            String[] parts = jws.split("\\.");
            // The JWS carries R||S, 64 bytes, not DER, so the P1363 variant of the verifier is
            // needed.
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(certificate.getPublicKey());
            // The signed text is header and payload joined by ".", the first two parts of the
            // compact JWS.
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            assertTrue(verifier.verify(Base64.decodeUrl(parts[2])), "signature of receipt " + t.getNumber());
            previous = t.getSignature();
        }
    }

    private static String[] fields(Ticket t) {
        // The leading "_" yields an empty first element.
        return t.getSignature().split("_");
    }

    /** the first 8 bytes of SHA-256 of the previous receipt's JWS, or of the register id */
    private static String chainValue(String previousQR) throws Exception {
        // The QR text is turned back into its compact JWS before hashing, as the chain is defined
        // over the JWS.
        String input = previousQR == null ? SignatureGenerator.register_id
                : CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(previousQR);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeBasic(Arrays.copyOf(hash, 8));
    }

    private static long decryptTurnover(int number, String field) throws Exception {
        // The IV is the first 16 bytes of SHA-256 of the register id followed directly by the
        // receipt number. For number 3, that is the register id with "3" appended. The decrypted 8
        // bytes are read as a big-endian long, matching AESUtil.encryptCTR.
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(
                (SignatureGenerator.register_id + number).getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(TURNOVER_KEY, "AES"), new IvParameterSpec(iv));
        return ByteBuffer.wrap(cipher.doFinal(Base64.decodeBasic(field))).getLong();
    }

    private static void set(String key, String value) {
        // Writes straight into the shared properties; restore undoes it after all tests.
        AppConfig.getInstance().getProperties().setProperty(key, value);
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes the whole body one token; an empty body gives "".
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
