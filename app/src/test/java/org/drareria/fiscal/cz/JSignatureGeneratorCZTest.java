/*
 * Tests JSignatureGeneratorCZ and its settings panel against EETServiceStub on a fixed local port.
 * setUp uses the openssl command to make a CA and a client PKCS#12 key in a temporary folder,
 * points the settings and the eet.endpoint property at them, and adds three tax rows. PKP and BKP
 * codes are recomputed here from the client key and compared with what SignatureFormatterCZ parses
 * out of each ticket's signature. Private state (the resend timer, the singleton, the panel's
 * fields) is reached by reflection. stopAll stops the timer, clears the singleton and stops the
 * service after each test, so nothing leaks into the next.
 */
package org.drareria.fiscal.cz;

import static org.drareria.hibernate.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.etrzby.xml.TrzbaDataType;
import cz.tomasdvorak.eet.client.persistence.RequestSerializer;
import cz.tomasdvorak.eet.stub.EETServiceStub;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.fiscal.exceptions.FiscalSignatureFatalException;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.TestDb;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.TicketLine;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.AltEncrypter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Czech receipt registration (EET) against the EET service stand-in, with a client key and CA
 * certificate made by openssl.
 */
public class JSignatureGeneratorCZTest {

    /**
     * Used both in eet.endpoint and in every EETServiceStub.start call, so the generator reaches
     * the service on this port.
     */
    private static final int PORT = 18765;

    /**
     * Static, so one folder holds the keys for the whole class; JUnit creates it before setUp
     * runs.
     */
    @TempDir
    static Path keys;

    private static Properties saved;
    private static String clientCert;
    private static String rootCA;

    private JSignatureGeneratorCZ generator;

    @BeforeAll
    static void setUp() throws Exception {
        TestDb.setUp();
        saved = (Properties) AppConfig.getInstance().getProperties().clone();
        // Builds a self-signed CA, then a client key whose request that CA signs, then bundles
        // both into client.p12 under the password secret. -nodes leaves the PEM keys unencrypted,
        // so no prompt appears.
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
                "-subj", "/CN=EET test CA", "-days", "2");
        openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", "client.key", "-out", "client.csr",
                "-subj", "/CN=CZ1212121218");
        openssl("x509", "-req", "-in", "client.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial",
                "-out", "client.pem", "-days", "2");
        openssl("pkcs12", "-export", "-inkey", "client.key", "-in", "client.pem", "-certfile", "ca.pem",
                "-out", "client.p12", "-passout", "pass:secret");
        clientCert = keys.resolve("client.p12").toString();
        rootCA = keys.resolve("ca.pem").toString();
        set("fiscal.country", "CZ");
        set("fiscal.cz.tax_id", "CZ1212121218");
        set("fiscal.cz.premises_id", "11");
        set("fiscal.cz.client_cert", clientCert);
        set("fiscal.cz.client_cert.password", "crypt:" + new AltEncrypter("drareria" + clientCert).encrypt("secret"));
        set("fiscal.cz.root_ca", rootCA);
        set("fiscal.cz.resend_interval", "1");
        System.setProperty("eet.endpoint", "http://127.0.0.1:" + PORT + "/eet");
        // Rates of 21%, 15% and 0% for the three taxes that sale() assigns by pair position.
        sql("insert ignore into tax (id, version, visibleId, name, rate) values ('cz-normal', 0, 0, 'DPH 21%', 0.21)",
                "insert ignore into tax (id, version, visibleId, name, rate) values ('cz-d2', 0, 1, 'DPH 15%', 0.15)",
                "insert ignore into tax (id, version, visibleId, name, rate) values ('cz-null', 0, 3, 'DPH 0%', 0)");
    }

    @AfterAll
    static void restore() {
        System.clearProperty("eet.endpoint");
        AppConfig.getInstance().getProperties().clear();
        AppConfig.getInstance().getProperties().putAll(saved);
    }

    @BeforeEach
    void emptyTickets() throws Exception {
        HibernateUtil.closeSession();
        sql("delete from payment", "delete from ticketline", "delete from ticket");
    }

    /** no timer, no signer and no service left for other tests */
    @AfterEach
    void stopAll() throws Exception {
        // generator is null when a test has set it so. resendTimer gives null for a cron interval,
        // which is why that test clears generator first.
        if (generator != null) {
            resendTimer(generator).stop();
        }
        Field instance = JSignatureGenerator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        EETServiceStub.stop();
        HibernateUtil.closeSession();
    }

    @Test
    void twoSalesAreRegistered() throws Exception {
        EETServiceStub.start(PORT);
        generator = new JSignatureGeneratorCZ();
        Ticket first = sale(1, 100.0);
        Ticket second = sale(2, 5.0);
        // A FIK is five lower-case hex groups plus -ff. A BKP is 40 hex digits with four dashes,
        // 44 characters in all.
        for (Ticket t : new Ticket[]{first, second}) {
            assertTrue(t.getSignature().matches("FIK:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}-ff\nBKP:[0-9A-F-]{44}"),
                    t.getSignature());
            SignatureFormatterCZ f = new SignatureFormatterCZ(t);
            assertEquals(t.getSignature(), "FIK:" + f.getFIK() + "\nBKP:" + f.getBKP());
            // SHA256withRSA is PKCS#1 v1.5 and deterministic, so the PKP recomputed here matches
            // the generator's byte for byte. Once a FIK arrives, PKP and SER are no longer part of
            // the signature.
            assertEquals(bkp(pkp(t)), f.getBKP());
            assertNull(f.getPKP());
            assertNull(f.getSER());
        }
        assertNotEquals(new SignatureFormatterCZ(first).getFIK(), new SignatureFormatterCZ(second).getFIK());
    }

    /** service down: PKP, BKP and the request are kept; a resend after asking brings the FIK */
    @Test
    void failedSaleIsResentAfterAsking() throws Exception {
        // The service is not started, so registration fails and the ticket keeps its data for a
        // resend.
        generator = new JSignatureGeneratorCZ();
        Timer timer = resendTimer(generator);
        // Stopped at once so it cannot fire by itself during the test; its listener is called
        // directly below.
        timer.stop();
        Ticket t = sale(1, 100.0, 2, 5.0, 1, 5.0);

        SignatureFormatterCZ f = new SignatureFormatterCZ(t);
        assertEquals("PKP:" + f.getPKP() + "\nBKP:" + f.getBKP() + "\nSER:" + f.getSER(), t.getSignature());
        assertEquals(Base64.getEncoder().encodeToString(pkp(t)), f.getPKP());
        assertEquals(bkp(pkp(t)), f.getBKP());
        // taxes grouped by fiscal.cz.tax_assignment's default: ids 0, 1, 3 = normal, D2, untaxed
        TrzbaDataType data = RequestSerializer.fromString(f.getSER()).getData();
        // BigDecimal equality compares scale, so the expected amounts come from two-decimal
        // strings. 1×100 at 21% gives 121.00 and 21.00, 2×5 at 15% gives 11.50 and 1.50, and 1×5
        // untaxed gives 5.00. No line is in the third bracket, so both of its values stay null.
        // 121.00 + 11.50 + 5.00 = 137.50.
        assertEquals(Arrays.asList(amount("121.00"), amount("21.00"), amount("11.50"), amount("1.50"), null, null, amount("5.00"), amount("137.50")),
                Arrays.asList(data.getZaklDan1(), data.getDan1(), data.getZaklDan2(), data.getDan2(), data.getZaklDan3(),
                        data.getDan3(), data.getZaklNepodlDph(), data.getCelkTrzba()));

        EETServiceStub.start(PORT);
        // The first listener is the one the generator added to its timer.
        final ActionListener check = timer.getActionListeners()[0];
        if (GraphicsEnvironment.isHeadless()) {
            // a ticket to resend: the timer asks (and without a screen cannot)
            assertThrows(HeadlessException.class, () -> check.actionPerformed(null));
            // what the timer runs after the user says yes
            Method resend = JSignatureGeneratorCZ.class.getDeclaredMethod("resendTickets");
            resend.setAccessible(true);
            // Runs the resend the timer would run after a yes, now that the service is up.
            resend.invoke(generator);
        } else {
            final CountDownLatch done = new CountDownLatch(1);
            // The listener shows a modal question, so it runs on the event thread while this
            // thread finds and clicks Yes. The latch is released when the listener returns.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        check.actionPerformed(null);
                    } finally {
                        // Closes the Hibernate session on the event thread, even if the listener
                        // throws.
                        HibernateUtil.closeSession();
                        done.countDown();
                    }
                }
            });
            final AbstractButton yes = waitForYes();
            // The question begins with the count of tickets waiting, here one.
            assertTrue(((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, yes)).getMessage().toString()
                    .startsWith("1 receipts"));
            // The click also goes through the event thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    yes.doClick();
                }
            });
            // Allows up to ten seconds for the resend and the listener to finish.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }

        // A new session, so the ticket is read again from the database with its resent signature.
        HibernateUtil.getNewSession();
        String resent = HibDAOFactory.getTicketDAO().get(t.getId()).getSignature();
        // The resent signature has a FIK and the same BKP that was kept while the service was
        // down.
        assertTrue(resent.matches("FIK:[0-9a-f-]{36}-ff\nBKP:" + f.getBKP()), resent);
        // nothing left to resend: the timer asks nothing
        check.actionPerformed(null);
    }

    @Test
    void badSettingsAreFatal() throws Exception {
        generator = new JSignatureGeneratorCZ();
        Ticket t = sale(1, 100.0, 1, 5.0, 1, 5.0);
        // fiscal.cz.tax_assignment: an entry that is none of the four words, and too few entries
        generator.fiscalTax = "normal, D2,D3,null".split(",");
        assertTrue(assertThrows(FiscalSignatureFatalException.class, () -> generator.makeSignature(t, new StringBuilder()))
                .getMessage().contains("invalid entries"));
        // Three entries, while the untaxed line's tax has visible id 3.
        generator.fiscalTax = "normal,D2,D3".split(",");
        assertTrue(assertThrows(FiscalSignatureFatalException.class, () -> generator.makeSignature(t, new StringBuilder()))
                .getMessage().startsWith("Too few"));

        String password = AppConfig.getInstance().getProperty("fiscal.cz.client_cert.password");
        set("fiscal.cz.client_cert.password", "wrong");
        try {
            assertThrows(FiscalSignatureFatalException.class, JSignatureGeneratorCZ::new);
        } finally {
            set("fiscal.cz.client_cert.password", password);
        }
        // The failed constructor leaves no singleton behind.
        assertNull(JSignatureGenerator.getInstance());
    }

    @Test
    void resendIntervalIsInMinutes() throws Exception {
        try {
            // 5 minutes is 5 × 60 × 1000 = 300000 ms. x cannot be parsed and gives 7200000 ms,
            // which is 120 minutes.
            for (String[] interval : new String[][]{{"5", "300000"}, {"x", "7200000"}}) {
                set("fiscal.cz.resend_interval", interval[0]);
                generator = new JSignatureGeneratorCZ();
                assertEquals(Integer.parseInt(interval[1]), resendTimer(generator).getDelay());
                // Each timer is stopped before the next constructor replaces generator; otherwise
                // it would keep running.
                resendTimer(generator).stop();
            }
            set("fiscal.cz.resend_interval", "cron:0 0 * * * ?");
            // Cleared first, so stopAll does not call stop on the null timer that a cron interval
            // gives.
            generator = null;
            assertNull(resendTimer(new JSignatureGeneratorCZ()));
        } finally {
            set("fiscal.cz.resend_interval", "1");
        }
    }

    /** the settings screen writes its fields to the settings file, and the signer can use them */
    @Test
    void settingsPanelSavesAndReloads() throws Exception {
        // AppConfig's private static file and instance are saved here and put back in finally,
        // since setPropFile points the shared AppConfig at another file.
        Field fileField = AppConfig.class.getDeclaredField("m_propFile");
        Field instanceField = AppConfig.class.getDeclaredField("m_instance");
        fileField.setAccessible(true);
        instanceField.setAccessible(true);
        Object oldFile = fileField.get(null);
        Object oldInstance = instanceField.get(null);
        File file = keys.resolve("panel.properties").toFile();
        // Each row holds the panel field, the settings key it is stored under, and the value typed
        // in. The password has no key because it is stored encrypted and checked separately.
        // Premises 12 differs from the 11 set in setUp.
        String[][] fields = {{"jTextFieldTaxId", "fiscal.cz.tax_id", "CZ1212121218"},
            {"jTextFieldPremisesId", "fiscal.cz.premises_id", "12"},
            {"jTextFieldRegisterId", "fiscal.register_id", "POKLADNA-2"},
            {"jTextFieldClientCert", "fiscal.cz.client_cert", clientCert},
            {"jPasswordFieldClientPassword", null, "secret"},
            {"jTextFieldRootCACert", "fiscal.cz.root_ca", rootCA},
            {"jTextFieldResponseCert", "fiscal.cz.response_cert", rootCA}};
        try {
            // The file does not exist yet, so every field must load empty.
            AppConfig.setPropFile(file);
            JPanelConfigCryptoCZ panel = new JPanelConfigCryptoCZ();
            panel.loadProperties(AppConfig.getInstance());
            for (String[] field : fields) {
                assertEquals("", field(panel, field[0]).getText());
                field(panel, field[0]).setText(field[2]);
            }
            panel.saveProperties(AppConfig.getInstance());

            // Loads the written file again, so what follows reads what was saved.
            AppConfig.setPropFile(file);
            Properties stored = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                stored.load(in);
            }
            for (String[] field : fields) {
                if (field[1] != null) {
                    assertEquals(field[2], stored.getProperty(field[1]));
                }
            }
            String password = stored.getProperty("fiscal.cz.client_cert.password");
            // The password is saved with the crypt: prefix and never in clear.
            assertTrue(password.startsWith("crypt:") && !password.contains("secret"), password);

            JPanelConfigCryptoCZ reloaded = new JPanelConfigCryptoCZ();
            reloaded.loadProperties(AppConfig.getInstance());
            for (String[] field : fields) {
                assertEquals(field[2], field(reloaded, field[0]).getText(), field[0]);
            }
            generator = new JSignatureGeneratorCZ();
            // 12 can only come from the saved file, which shows the generator reads what the panel
            // wrote.
            assertEquals(12, generator.premisesID);
        } finally {
            fileField.set(null, oldFile);
            instanceField.set(null, oldInstance);
        }
    }

    /**
     * Arguments come in pairs, amount then price, and pair n gets the nth of the three taxes. So
     * at most three pairs fit, and an odd count overruns the array.
     */
    private static Ticket sale(double... amountAndPrice) throws Exception {
        String[] taxes = {"cz-normal", "cz-d2", "cz-null"};
        Ticket t = new Ticket();
        t.setDateOpen(new Date());
        t.setHost("TEST01");
        for (int i = 0; i < amountAndPrice.length; i += 2) {
            t.addLine(new TicketLine(HibDAOFactory.getTaxDAO().get(taxes[i / 2]), amountAndPrice[i], amountAndPrice[i + 1]));
        }
        t.setDateClose(new Date());
        t.setVisibleId(t.newVisibleId());
        t.validate();
        t.save();
        return t;
    }

    /** RSA-SHA256 with the client key over the sale's fields */
    private byte[] pkp(Ticket t) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(clientCert)) {
            store.load(in, "secret".toCharArray());
        }
        String alias = store.aliases().nextElement();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) store.getKey(alias, "secret".toCharArray()));
        // Fields are joined by a bar: tax id, premises 11, register id, receipt number, close time
        // to the second with its offset, and the total rounded half up to two places, so a total
        // of 121.0 becomes 121.00.
        signature.update(("CZ1212121218|11|" + generator.registerID + "|" + t.getNumber() + "|"
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(t.getDateClose()) + "|"
                + amount(String.valueOf(t.calculateTotal())).setScale(2, BigDecimal.ROUND_HALF_UP)).getBytes(StandardCharsets.UTF_8));
        return signature.sign();
    }

    /** SHA-1 of the PKP: 40 upper-case hex digits in groups of 8 */
    private static String bkp(byte[] pkp) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(pkp)) {
            hex.append(String.format("%02X", b & 0xff));
        }
        // Puts a dash after every eighth character unless it ends the string: 40 digits give five
        // groups, 44 characters.
        return hex.toString().replaceAll("(.{8})(?!$)", "$1-");
    }

    private static BigDecimal amount(String value) {
        return new BigDecimal(value);
    }

    private static Timer resendTimer(JSignatureGeneratorCZ g) throws Exception {
        Field timer = JSignatureGeneratorCZ.class.getDeclaredField("resendTimer");
        timer.setAccessible(true);
        // Null for a generator with a cron interval.
        return (Timer) timer.get(g);
    }

    private static JTextField field(JPanelConfigCryptoCZ panel, String name) throws Exception {
        Field f = JPanelConfigCryptoCZ.class.getDeclaredField(name);
        f.setAccessible(true);
        // The password field is a JPasswordField, a JTextField subclass, so the same cast serves
        // it.
        return (JTextField) f.get(panel);
    }

    /** the Yes button of the question the timer shows */
    private static AbstractButton waitForYes() throws InterruptedException {
        // Polls every 50 ms, up to 100 times (about five seconds), for a showing window with a
        // button labelled with the look and feel's Yes text.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                AbstractButton yes = w.isShowing() ? findButton(w, UIManager.getString("OptionPane.yesButtonText")) : null;
                if (yes != null) {
                    return yes;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("resend question not shown");
    }

    /**
     * Depth-first search through nested containers; returns the first button with exactly that
     * text, or null.
     */
    private static AbstractButton findButton(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = findButton((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static void openssl(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        // Runs in the key folder. Output and errors go to openssl.log there, and a non-zero exit
        // fails with the full command in the message.
        Process p = new ProcessBuilder(command).directory(keys.toFile()).redirectErrorStream(true)
                .redirectOutput(keys.resolve("openssl.log").toFile()).start();
        assertEquals(0, p.waitFor(), String.join(" ", command));
    }

    private static void set(String key, String value) {
        // Changes only the in-memory settings, not the file.
        AppConfig.getInstance().getProperties().setProperty(key, value);
    }
}
