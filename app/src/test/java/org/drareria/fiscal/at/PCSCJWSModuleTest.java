/*
 * Checks that JSignatureGeneratorAT signs receipts with the card it reaches through the PC/SC
 * provider READER. setUp puts Austrian settings and two tax rows in place and registers READER,
 * and restore removes READER and puts the saved settings back. Before each test, tickets and their
 * numbering are deleted. After each test, the shared JSignatureGenerator instance is cleared so
 * the next constructor starts fresh. One test verifies the ES256 signature in each receipt's
 * machine code against the card certificate; the other checks the receipts made under a wrong PIN
 * and the refusal of another card.
 */
package org.drareria.fiscal.at;

import static org.drareria.hibernate.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.fiscal.exceptions.FiscalSignatureException;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Payment;
import org.drareria.hibernate.TestDb;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.TicketLine;
import org.drareria.pcsc.stub.PCSCStubProvider;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.AltEncrypter;
import org.drareria.tpv.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Austrian receipt signing with the signature card in a PC/SC reader: the stand-in reader of
 * stubs, added ahead of the JDK's PC/SC provider for this class only.
 */
public class PCSCJWSModuleTest {

    private static final PCSCStubProvider READER = new PCSCStubProvider();
    private static Properties saved;

    @BeforeAll
    static void setUp() throws Exception {
        TestDb.setUp();
        // Copied before any set call below, so restore can bring back exactly the earlier
        // configuration.
        saved = (Properties) AppConfig.getInstance().getProperties().clone();
        // Position 1 makes provider lookups find READER first; restore removes it by name, so
        // later test classes get the JDK's provider again.
        Security.insertProviderAt(READER, 1);
        set("fiscal.country", "AT");
        set("fiscal.register_id", "KASSE-1");
        set("fiscal.at.signature_alg", "R1_AT0");
        set("fiscal.at.turnover_key", Base64.encodeBasic(new byte[32]));
        set("fiscal.at.jws_module", "PCSC");
        // the card's PIN, 1234, stored encrypted
        set("fiscal.at.pcsc.pin", "crypt:" + new AltEncrypter("drareriaKASSE-1").encrypt("1234"));
        // insert ignore lets the rows survive a rerun on the same database. sale() uses at-normal,
        // whose rate of 0.2 turns a net 10.0 into the 12.0 paid.
        sql("insert ignore into tax (id, version, visibleId, name, rate) values ('at-normal', 0, 0, 'USt 20%', 0.2)",
                "insert ignore into tax (id, version, visibleId, name, rate) values ('at-null', 0, 3, 'USt 0%', 0)");
    }

    @AfterAll
    static void restore() {
        Security.removeProvider(READER.getName());
        AppConfig.getInstance().getProperties().clear();
        AppConfig.getInstance().getProperties().putAll(saved);
    }

    @BeforeEach
    void emptyTickets() throws Exception {
        HibernateUtil.closeSession();
        // Truncating the id generator restarts receipt numbering, so each test's receipts begin
        // from a fresh counter.
        sql("delete from payment", "delete from ticketline", "delete from ticket", "truncate table ticketidgenerator");
    }

    @AfterEach
    void noSigner() throws Exception {
        // The singleton is a private static field. Setting it to null by reflection keeps one
        // test's generator, and its card state, from reaching the next test.
        Field instance = JSignatureGenerator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        HibernateUtil.closeSession();
    }

    @Test
    void cardSignsReceiptsWithItsCertificate() throws Exception {
        JSignatureGeneratorAT generator = new JSignatureGeneratorAT();
        X509Certificate certificate = (X509Certificate) generator.getSigningCertificate();
        assertEquals("CN=drareria stand-in signature card", certificate.getSubjectX500Principal().getName());
        assertEquals(Collections.singletonList(certificate), generator.getCertificateChain());

        Ticket start = new Ticket();
        generator.populateStartTicket(start);
        for (Ticket receipt : new Ticket[]{start, sale()}) {
            // The machine code is split on underscores, and field 11 must hold the certificate
            // serial number in hexadecimal.
            String[] fields = receipt.getSignature().split("_");
            assertEquals(certificate.getSerialNumber().toString(16), fields[11]);
            String[] jws = CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(receipt.getSignature())
                    .split("\\.");
            // JWS ES256 signatures are the raw r and s pair rather than DER, hence the P1363
            // variant. The signed input is the Base64url header and payload joined by a dot.
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update((jws[0] + "." + jws[1]).getBytes(StandardCharsets.UTF_8));
            assertTrue(verifier.verify(Base64.decodeUrl(jws[2])), "signature of receipt " + receipt.getNumber());
        }
    }

    /** a wrong PIN gives stopgap signatures; a card of unknown type is not used at all */
    @Test
    void wrongPinAndUnknownCardFail() throws Exception {
        // A receipt is made with the correct PIN before the PIN is changed.
        new JSignatureGeneratorAT().populateStartTicket(new Ticket());
        set("fiscal.at.pcsc.pin", "4321");
        try {
            JSignatureGeneratorAT generator = new JSignatureGeneratorAT();
            String[] fields = sale().getSignature().split("_");
            // With the PIN refused, field 13 carries the Base64 of the failure text. Field 11
            // still names the card's certificate, so the certificate is read even though signing
            // fails.
            assertEquals(Base64.encodeBasic("Sicherheitseinrichtung ausgefallen".getBytes(StandardCharsets.UTF_8)), fields[13]);
            assertEquals(((X509Certificate) generator.getSigningCertificate()).getSerialNumber().toString(16), fields[11]);
        } finally {
            set("fiscal.at.pcsc.pin", "1234");
        }

        // Set only around the constructor call below and cleared in finally, so no later test sees
        // it.
        System.setProperty("drareria.pcsc.atr", "3B8F8001804F0CA000000306030001000000006A");
        try {
            FiscalSignatureException ex = assertThrows(FiscalSignatureException.class, JSignatureGeneratorAT::new);
            assertEquals("Cannot initialize smart card", ex.getMessage());
            // The failed constructor still leaves a registered instance, and that instance must
            // hold no signing certificate.
            assertNull(((JSignatureGeneratorAT) JSignatureGenerator.getInstance()).getSigningCertificate());
        } finally {
            System.clearProperty("drareria.pcsc.atr");
        }
    }

    /** 12.00 paid in cash */
    private static Ticket sale() throws Exception {
        // By the time this returns, validate and save have given the ticket a number and a
        // signature, which both tests read.
        Ticket t = new Ticket();
        t.setDateOpen(new Date());
        t.setHost("TEST01");
        t.addLine(new TicketLine(HibDAOFactory.getTaxDAO().get("at-normal"), 1, 10.0));
        Payment p = new Payment();
        p.setMethod("cash");
        p.setAmount(12.0);
        t.addPayment(p);
        t.setDateClose(new Date());
        t.setVisibleId(t.newVisibleId());
        t.validate();
        t.save();
        return t;
    }

    /**
     * Changes only the in-memory settings; nothing is written to the properties file.
     */
    private static void set(String key, String value) {
        AppConfig.getInstance().getProperties().setProperty(key, value);
    }
}
