/*
 * Drives the till's member card dialog end to end. A local MemberAccountStub serves two cards of
 * one customer, TillDriver starts the till for each test with its printer sent to a file, and
 * cards arrive either as typed keystrokes or through tag readers on socat pseudo-terminal pairs.
 * Those readers are played by stubs/tagreader/tag-sim.sh or by the test itself. setUp must run
 * first: it makes the pty pairs and names them to the serial library before any reader exists,
 * starts the service, and writes the till settings that point at both. The static lists let
 * restore close the readers before killing the ptys under them.
 */
package org.drareria.tpv.payment;

import static org.drareria.hibernate.TestDb.sql;
import static org.drareria.tpv.payment.TillDriver.all;
import static org.drareria.tpv.payment.TillDriver.button;
import static org.drareria.tpv.payment.TillDriver.click;
import static org.drareria.tpv.payment.TillDriver.onEdt;
import static org.drareria.tpv.payment.TillDriver.text;
import static org.drareria.tpv.payment.TillDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.drareria.format.Formats;
import org.drareria.memberaccount.stub.MemberAccountStub;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.panelsales.TagReaderListener;
import org.drareria.tpv.util.ReadMFTag;
import org.drareria.tpv.util.ReadTag;
import org.drareria.tpv.util.TagReader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The member card dialog as the till opens it (Till, Member card), against the member account
 * stand-in; the tag readers on socat pty pairs with stubs/tagreader/tag-sim.sh as the reader.
 */
public class PrintDialogMemberCardTest {

    /**
     * Shared by all tests: its settings are written once in setUp, while the till itself is
     * started and stopped around each test.
     */
    private static final TillDriver till = new TillDriver();
    /**
     * socat processes, destroyed and awaited in restore.
     */
    private static final List<Process> processes = new ArrayList<Process>();
    /**
     * Reader singletons obtained by the tests; restore closes them before the ptys they hold are
     * destroyed.
     */
    private static final List<TagReader> readers = new ArrayList<TagReader>();
    /**
     * Static, so JUnit makes one temporary directory for the class that the static setup can use.
     */
    @TempDir
    static Path dir;
    /**
     * The port the service actually bound. anUnknownCardOrNoServiceShowsWhy restarts the service
     * on this same port so the URL in the till's settings stays right.
     */
    private static int port;
    /**
     * Program end of the pair used with the PCR reader; its partner is the same path plus "Sim".
     */
    private static File pcrPort;
    /**
     * Program end of the pair used with the Mifare reader.
     */
    private static File mfPort;
    /**
     * File the till's printer writes to, read back by the print test.
     */
    private static File printed;

    @BeforeAll
    static void setUp() throws Exception {
        // Both guards turn the class into skipped tests rather than failures on machines without a
        // display or socat.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Assumptions.assumeTrue(new File("/usr/bin/socat").exists(), "socat is not installed");
        // short names unique to this run: the serial library locks a port by its file name
        String name = "tty" + Long.toString(System.nanoTime() % 1679616, 36);
        // nanoTime modulo 1679616 (36^4) prints as at most four base-36 digits, so the two ports
        // get names like tty1z9aP and tty1z9aM.
        pcrPort = ptyPair(dir.resolve(name + "P").toFile());
        mfPort = ptyPair(dir.resolve(name + "M").toFile());
        // RXTX offers only the ports listed in this property, so it must be set before any reader
        // opens a port.
        System.setProperty("gnu.io.rxtx.SerialPorts", pcrPort + File.pathSeparator + mfPort);
        // Port 0 lets the service pick any free port; the returned one goes into the card URL
        // below.
        port = startService(0);
        printed = dir.resolve("printed.txt").toFile();
        // Keys and values in pairs: the printer goes to a file, card lookups go to the local
        // service, and the LINE reader setting is the one the swipe tests rely on.
        till.settings(dir.resolve("till.properties").toFile(), "printer.file", printed.getPath(),
                "membercardURL", "http://127.0.0.1:" + port + "/memberaccount", "payment.membercardreader", "LINE");
        // Credit 15 is the first field the dialog shows; insert ignore keeps a single row when the
        // class runs again against the same database.
        sql("insert ignore into customer (id, version, name, credit, modifiers) values ('h12-member', 0, 'Member One', 15, 0)");
    }

    @AfterAll
    static void restore() throws Exception {
        // The order matters: readers are closed while their ptys still exist, then socat is killed
        // and awaited, then the till's settings are put back.
        MemberAccountStub.stop();
        for (TagReader reader : readers) {
            reader.close();
        }
        for (Process p : processes) {
            p.destroy();
            p.waitFor();
        }
        System.clearProperty("gnu.io.rxtx.SerialPorts");
        till.restore();
    }

    @BeforeEach
    void start() throws Exception {
        // Each test gets a freshly started till with the cashier logged in.
        till.start();
    }

    @AfterEach
    void stop() throws Exception {
        till.stop();
    }

    /** The stand-in with two cards of the customer and two bookings on each. */
    private static int startService(int onPort) throws Exception {
        // Both card numbers map to the one customer, and each gets a top-up of 50 and a payment of
        // -12.5, so either card shows a balance of 50 - 12.5 = 37.5 over 2 records.
        int at = MemberAccountStub.start(onPort, "4000123=h12-member", "4950=h12-member");
        for (String card : new String[]{"4000123", "4950"}) {
            book(at, card, "amount=50&trans_type=transpayment.topup");
            book(at, card, "amount=-12.5&trans_type=transpayment.membercard");
        }
        return at;
    }

    /**
     * Posts one booking as form data. setDoOutput turns the request into a POST, and any status
     * other than 200 fails the caller.
     */
    private static void book(int at, String card, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + at + "/memberaccount/" + card).openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
    }

    @Test
    void aSwipedCardShowsItsAccountAndPrintsItsRecords() throws Exception {
        PrintDialogMemberCard dialog = open();
        // Typed card entry, as a keyboard-style reader would give it.
        swipe(dialog, "4000123");
        // Credit from the customer row, holder, balance 37.5 and two records, in the order fields
        // reads them.
        assertEquals(Arrays.asList(Formats.CURRENCY.formatValue(15.0), "Member One", Formats.CURRENCY.formatValue(37.5), "2"), fields(dialog));
        click(button(dialog, "PrintDialogMemberCard.jButtonPrint.text"));
        // Printing closes the dialog.
        assertFalse(dialog.isShowing());
        List<String> lines = Files.readAllLines(printed.toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.contains("Customer: Member One"), lines.toString());
        // The balance line is the label left-justified in 30 columns and the amount
        // right-justified in 12.
        assertEquals(String.format("%-30s%12s", "Balance", Formats.CURRENCY.formatValue(37.5)), lines.get(2));
        // The first 18 characters of each record line are not checked. The later booking, the
        // -12.5 payment, is printed before the top-up. The $ is escaped because a currency format
        // may contain it, and in a regex it is an anchor.
        assertTrue(lines.get(4).matches(".{18}Member card\\s+" + Formats.CURRENCY.formatValue(-12.5).replace("$", "\\$")), lines.get(4));
        assertTrue(lines.get(5).matches(".{18}Top-up\\s+" + Formats.CURRENCY.formatValue(50.0).replace("$", "\\$")), lines.get(5));
    }

    @Test
    void aTagReadShowsTheTagsAccount() throws Exception {
        // Switches to the PCR reader on the first pty pair by changing the live AppConfig before
        // the dialog is opened.
        AppConfig.getInstance().getProperties().setProperty("payment.membercardreader", "PCR");
        AppConfig.getInstance().getProperties().setProperty("tagReaderPort", pcrPort.getPath());
        PrintDialogMemberCard dialog = open();
        // Kept so restore can close it.
        readers.add(ReadTag.getInstance());
        // the reader sends STX "12" CR LF: the tag's id is 4950
        run("pcr", pcrPort, "12");
        // The tag arrives asynchronously through the serial port, so this waits up to 100 x 50 ms
        // = 5 s for the holder field to fill.
        for (int i = 0; i < 100 && fields(dialog).get(1).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(Formats.CURRENCY.formatValue(15.0), "Member One", Formats.CURRENCY.formatValue(37.5), "2"), fields(dialog));
    }

    @Test
    void theMifareReaderGivesTheUidAndHaltsTheCard() throws Exception {
        // The Mifare reader is driven without the dialog; only the port setting is needed before
        // getInstance.
        AppConfig.getInstance().getProperties().setProperty("tagReaderPort", mfPort.getPath());
        final TagReader reader = ReadMFTag.getInstance();
        readers.add(reader);
        final List<String> ids = new ArrayList<String>();
        reader.addTagReaderListener(new TagReaderListener() {
            @Override
            public void readTagReceived(ActionEvent evt) {
                ids.add(reader.getId());
            }
        });
        // The script presents card DEADBEEF and prints what the program sent back.
        assertEquals("HALT received", run("mifare", mfPort, "DEADBEEF"));
        // The list is copied on the event thread through onEdt.
        assertEquals(Arrays.asList("DEADBEEF"), onEdt(() -> new ArrayList<String>(ids)));
    }

    @Test
    void aMifareEventWhileACommandAwaitsItsReplyLosesNoReply() throws Exception {
        AppConfig.getInstance().getProperties().setProperty("tagReaderPort", mfPort.getPath());
        final TagReader reader = ReadMFTag.getInstance();
        readers.add(reader);
        final List<String> ids = new ArrayList<String>();
        reader.addTagReaderListener(evt -> ids.add(reader.getId()));
        // this test plays the reader: card inserted, then "card removed" while ANTICOLLISION
        // awaits its reply, then the reply with the UID
        try (InputStream in = new FileInputStream(mfPort.getPath() + "Sim");
                OutputStream out = new FileOutputStream(mfPort.getPath() + "Sim")) {
            out.write(frame(0x12, 0x49));
            assertEquals(0x21, command(in));
            out.write(frame(0x12, 0x52));
            // The 300 ms pause gives the program time to handle the unsolicited frame before the
            // reply it is waiting for arrives.
            Thread.sleep(300);
            out.write(frame(0x06, 0xCA, 0xFE, 0xF0, 0x0D));
            // The reply must still have been matched to the pending command, since the program
            // goes on to its next command, which is answered with an empty frame.
            assertEquals(0x2A, command(in));
            out.write(frame(0x06));
        }
        // Only the UID carried in the reply is reported.
        assertEquals(Arrays.asList("CAFEF00D"), onEdt(() -> new ArrayList<String>(ids)));
    }

    /** A Mifare reader's frame: SOH, address 0, code, length, data, CRC-16 (0xA001, high byte first). */
    private static byte[] frame(int code, int... data) {
        // Six bytes of framing surround the data, and f[1], the address, stays 0. For example,
        // frame(0x06) is 6 bytes and frame(0x06, 0xCA, 0xFE, 0xF0, 0x0D) is 10.
        byte[] f = new byte[data.length + 6];
        f[0] = 1;
        f[2] = (byte) code;
        f[3] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            f[4 + i] = (byte) data[i];
        }
        // The CRC starts at 0xFFFF and covers index 1 up to the last data byte, so SOH is
        // excluded; each byte is shifted out low bit first.
        int crc = 0xFFFF;
        for (int i = 1; i < f.length - 2; i++) {
            crc ^= f[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) == 1 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /** Reads the program's next frame within 3 s; returns its command. */
    private static int command(InputStream in) throws Exception {
        // Starts with the four header bytes. Once the length byte at index 3 is read, the buffer
        // grows to 6 + length so the data and the CRC are consumed too; length 4 gives 10 bytes.
        // The f.length == 4 check keeps it from growing twice.
        byte[] f = new byte[4];
        for (int i = 0; i < f.length; i++) {
            // Each byte gets its own 3 s wait, polling available() every 10 ms, so a silent
            // program fails the test instead of blocking in read.
            for (long end = System.currentTimeMillis() + 3000; in.available() == 0; Thread.sleep(10)) {
                assertTrue(System.currentTimeMillis() < end, "no command from the program");
            }
            f[i] = (byte) in.read();
            if (i == 3 && f.length == 4) {
                f = Arrays.copyOf(f, 6 + f[3]);
            }
        }
        // Byte 2 is the command code; the CRC is read but not checked.
        return f[2];
    }

    @Test
    void anUnknownCardOrNoServiceShowsWhy() throws Exception {
        PrintDialogMemberCard dialog = open();
        swipe(dialog, "999");
        // A card number the service does not know is named in the message.
        assertEquals(text("message.membercardunknown", "999"), message(dialog));
        // With the service down, even a known card gets the no-service message, and printing stays
        // disabled.
        MemberAccountStub.stop();
        try {
            swipe(dialog, "4000123");
            assertEquals(text("message.membercardnoservice"), message(dialog));
            assertFalse(onEdt(() -> button(dialog, "PrintDialogMemberCard.jButtonPrint.text").isEnabled()));
        } finally {
            // Restarted on the same port with its bookings, for the tests that follow.
            startService(port);
        }
    }

    // --- driving the dialog and the readers

    private PrintDialogMemberCard open() throws Exception {
        // The menu click is queued with invokeLater, so waitFor polls until the dialog shows.
        till.menu("Menu.MemberCard");
        return waitFor(PrintDialogMemberCard.class);
    }

    /** a card reader that types the number and Enter into the dialog's key field */
    private static void swipe(PrintDialogMemberCard dialog, String card) throws Exception {
        onEdt(() -> {
            // The first showing text area is the key field. Events go straight to its key
            // listeners, which skips focus handling, and the trailing newline ends the number.
            JTextArea keyField = all(dialog.getContentPane(), JTextArea.class).get(0);
            for (char c : (card + "\n").toCharArray()) {
                KeyEvent typed = new KeyEvent(keyField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c);
                for (KeyListener l : keyField.getKeyListeners()) {
                    l.keyTyped(typed);
                }
            }
            return null;
        });
    }

    /** credit, holder, balance, number of records */
    private static List<String> fields(PrintDialogMemberCard dialog) throws Exception {
        // Showing text fields in component-tree order.
        return onEdt(() -> {
            List<String> texts = new ArrayList<String>();
            for (JTextField f : all(dialog.getContentPane(), JTextField.class)) {
                texts.add(f.getText());
            }
            return texts;
        });
    }

    /**
     * The second showing text area holds the dialog's message.
     */
    private static String message(PrintDialogMemberCard dialog) throws Exception {
        return onEdt(() -> all(dialog.getContentPane(), JTextArea.class).get(1).getText());
    }

    /** Starts a socat pty pair; returns the program's end (the reader's end has "Sim" added). */
    private static File ptyPair(File port) throws Exception {
        // raw,echo=0 keeps the tty layer from altering or echoing bytes. socat creates the links
        // only once it runs, so the loop polls every 20 ms for up to 5 s.
        File reader = new File(port.getPath() + "Sim");
        processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + reader).inheritIO().start());
        for (long end = System.currentTimeMillis() + 5000; !(port.exists() && reader.exists()); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "socat made no pty pair");
        }
        return port;
    }

    /** Runs the reader stand-in on the reader's end; returns what it printed. */
    private static String run(String mode, File port, String card) throws Exception {
        // Output and errors go to one file, overwritten on each run; a non-zero exit fails with
        // that output as the message.
        File out = dir.resolve("tag-sim.out").toFile();
        Process p = new ProcessBuilder("bash", "stubs/tagreader/tag-sim.sh", port.getPath() + "Sim", mode, card)
                .redirectErrorStream(true).redirectOutput(out).start();
        int exit = p.waitFor();
        String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim();
        assertEquals(0, exit, printed);
        return printed;
    }
}
