/*
 * Runs the till's payment dialog as a user would and checks the rows it stores and the close-cash
 * report it prints. The class setup starts the OPI terminal stub on a free port and creates cash
 * register 917. It writes the till settings through TillDriver, pointing the gateway at the stub
 * and the printer at a file in the temp directory. Each test empties the payment and credit tables
 * and starts the till; after the test the till is stopped. The helpers open the dialog through the
 * Payment menu, switch tabs, press keypad keys or feed card-reader keystrokes, and the tests then
 * check labels, button states and database values.
 */
package org.drareria.tpv.payment;

import static org.drareria.hibernate.TestDb.sql;
import static org.drareria.tpv.payment.TillDriver.all;
import static org.drareria.tpv.payment.TillDriver.button;
import static org.drareria.tpv.payment.TillDriver.click;
import static org.drareria.tpv.payment.TillDriver.labels;
import static org.drareria.tpv.payment.TillDriver.number;
import static org.drareria.tpv.payment.TillDriver.onEdt;
import static org.drareria.tpv.payment.TillDriver.text;
import static org.drareria.tpv.payment.TillDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.drareria.beans.JNumberKeys;
import org.drareria.format.Formats;
import org.drareria.hibernate.CashRegister;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Payment;
import org.drareria.hibernate.TestDb;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.TicketLine;
import org.drareria.resources.AppConfig;
import org.drareria.opi.stub.OPITerminalStub;
import org.drareria.tpv.util.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The payment dialog as the till opens it (Till, Payment, an amount), with the credits of the
 * gateway CREDIT in the test database and the OPI terminal stand-in as payment.gateway; and the
 * close-cash report of the till's cash register.
 */
public class JPaymentDialogTest {

    /**
     * One directory for the whole class; it holds till.properties and printer.txt, which the
     * settings in setUp point at.
     */
    @TempDir
    static Path dir;

    /**
     * A single driver is shared: its settings are written once in setUp, and it is started and
     * stopped around each test.
     */
    private static final TillDriver till = new TillDriver();
    /**
     * Saved once in setUp; its id becomes activeCash, so tickets and payments made through the
     * till belong to this register.
     */
    private static final CashRegister cash = new CashRegister();

    @BeforeAll
    static void setUp() throws Exception {
        // An assumption failing in BeforeAll skips every test of the class, because the dialogs
        // need real windows.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        int port;
        // Binding port 0 gives a free port number; the socket is closed at once so the stub can
        // bind that number itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // With this option the stub declines an amount of 13.13, which the card test uses to get a
        // declined payment.
        OPITerminalStub.start(port, "--decline=13.13");
        // Reuses the other test class's appender, so PaymentGatewayOPITest.logged can see the
        // stub's messages, such as the reversal in the card test.
        Logger.getLogger(OPITerminalStub.class.getName()).addAppender(PaymentGatewayOPITest.appender);
        TestDb.setUp();
        cash.setVisibleId(917);
        cash.save();
        // The rest of the arguments are key/value pairs; magcardURL is host:port of the stub, and
        // printer.file makes the close-cash report readable as text.
        till.settings(dir.resolve("till.properties").toFile(), "payment.gateway", "OPI", "magcardURL", "127.0.0.1:" + port,
                "activeCash", cash.getId(), "printer.file", dir.resolve("printer.txt").toString());
    }

    @AfterAll
    static void restore() throws Exception {
        // Undoes setUp in reverse order: detach the appender, stop the stub, then restore the
        // till's former settings.
        Logger.getLogger(OPITerminalStub.class.getName()).removeAppender(PaymentGatewayOPITest.appender);
        OPITerminalStub.stop();
        till.restore();
    }

    @BeforeEach
    void start() throws Exception {
        // Starting from empty tables lets queries without an id, such as "select amount from
        // payment", see only this test's rows; a missing row reads as NaN.
        sql("delete from payment", "delete from credit");
        till.start();
    }

    @AfterEach
    void stop() throws Exception {
        till.stop();
    }

    @Test
    void clearingPaysTheWholeAmount() throws Exception {
        JPaymentDialog dialog = pay("30.00");
        // Before any payment the remaining label shows the whole 30.00; OK on the tab the dialog
        // opens with stores a single 'cash' payment of 30.
        assertTrue(labels(dialog).contains(text("JPaymentDialog.remaining", Formats.CURRENCY.formatValue(30.0))));
        click(button(dialog, "Button.OK"));
        assertFalse(dialog.isShowing());
        assertEquals(30.0, number("select amount from payment where method = 'cash'"));
    }

    @Test
    void issuingACreditStoresItForThreeYears() throws Exception {
        // The amount is typed with a decimal comma and is expected to be read as 5, since the
        // credit row has balance 5.
        JPaymentDialog dialog = pay("5,00");
        tab(dialog, "JPaymentDialog.credit");
        click(button(dialog, "Button.OK"));
        // The credit's expiry is today plus three years, and its id is stored as the auth code of
        // a 'magcardrefund' payment of -5.
        double id = number("select id from credit where balance = 5 and expires = '" + LocalDate.now().plusYears(3) + "'");
        assertEquals(id, number("select auth_code from payment where method = 'magcardrefund' and amount = -5"));
    }

    @Test
    void aSwipedCreditThatCoversTheTotalPaysIt() throws Exception {
        // Balance 50 against 30 owed: a swiped credit covers the total, so OK is enabled and Add
        // is not, and 50 - 30 = 20 stays on it.
        sql("insert into credit (id, balance, expires) values (41, 50, '2999-01-01')");
        JPaymentDialog dialog = pay("30");
        tab(dialog, "JPaymentDialog.creditredeem");
        swipe(dialog, creditBarcode(41));
        assertEnabled(dialog, true, false);
        assertEquals(Formats.CURRENCY.formatValue(20.0), onEdt(() -> all(dialog, PaymentPanelCreditRedeem.class).get(0).m_jCreditRemain.getText()));
        click(button(dialog, "Button.OK"));
        assertFalse(dialog.isShowing());
        assertEquals(20.0, number("select balance from credit where id = 41"));
        // A swiped barcode stores the id as nine digits ('000000041'), whereas a typed id is
        // stored as typed ('42', below).
        assertEquals(30.0, number("select amount from payment where method = 'creditredeem' and auth_code = '000000041'"));
    }

    @Test
    void aCreditThatCoversPartOfTheTotalIsAddedAndTheRestLeftToPay() throws Exception {
        // Balance 10 against 30 owed: only Add is enabled. Adding books 10 from the credit, leaves
        // 30 - 10 = 20 to pay and the credit at 0.
        sql("insert into credit (id, balance, expires) values (42, 10, '2999-01-01')");
        JPaymentDialog dialog = pay("30");
        tab(dialog, "JPaymentDialog.creditredeem");
        check(dialog, "42");
        assertEnabled(dialog, false, true);
        click(button(dialog, "button.add"));
        assertTrue(labels(dialog).contains(text("JPaymentDialog.remaining", Formats.CURRENCY.formatValue(20.0))));
        // Once the credit is used up, neither button is enabled.
        assertEnabled(dialog, false, false);
        assertEquals(0.0, number("select balance from credit where id = 42"));
        assertEquals(10.0, number("select amount from payment where method = 'creditredeem' and auth_code = '42'"));
    }

    @Test
    void creditsThatCannotBeRedeemedShowWhy() throws Exception {
        // Credit 43 expires today and already counts as expired, 44 has no balance left, and 45 is
        // good; 99 does not exist.
        sql("insert into credit (id, balance, expires) values (43, 10, '" + LocalDate.now() + "')",
                "insert into credit (id, balance, expires) values (44, 0, '2999-01-01')",
                "insert into credit (id, balance, expires) values (45, 50, '2999-01-01')");
        JPaymentDialog dialog = pay("30");
        tab(dialog, "JPaymentDialog.creditredeem");
        check(dialog, "99");
        assertTrue(labels(dialog).contains(text("message.creditunknown", "99")));
        assertEnabled(dialog, false, false);
        check(dialog, "43");
        assertTrue(labels(dialog).contains(text("message.creditexpired", "43", LocalDate.now().toString())));
        assertEnabled(dialog, false, false);
        check(dialog, "44");
        assertTrue(labels(dialog).contains(text("message.creditusedup", "44")));

        // a good credit, then a number typed on to an unknown one
        check(dialog, "45");
        assertEnabled(dialog, true, false);
        // The keypad appends to the field, so "1" after "45" gives 451, an unknown credit, and
        // both buttons turn off again.
        click(keys(dialog, "1"));
        click(button(dialog, "PaymentPanelCreditRedeem.jButtonCheck.text"));
        assertTrue(labels(dialog).contains(text("message.creditunknown", "451")));
        assertEnabled(dialog, false, false);

        // a number too long for a credit id empties the field
        click(keys(dialog, "CE"));
        // Eleven digits are too many for a credit id, so the field ends empty.
        for (char c : "12345678901".toCharArray()) {
            click(keys(dialog, String.valueOf(c)));
        }
        assertEquals("", onEdt(() -> all(dialog, PaymentPanelCreditRedeem.class).get(0).m_jCreditId.getText()));

        // Neither a short code nor a 13-digit code in another format is taken as a credit; after
        // the second swipe the panel shows the fixed label checked below.
        swipe(dialog, "12");
        swipe(dialog, "4000123456789");
        assertTrue(labels(dialog).contains("Keine Gutschrift"));
    }

    @Test
    void aCreditTakenFromSinceItWasCheckedIsNotRedeemed() throws Exception {
        // The balance changes between the check and OK, so OK must refuse the redemption: the
        // dialog stays open, the balance stays 40 and no payment row is written.
        sql("insert into credit (id, balance, expires) values (46, 50, '2999-01-01')");
        JPaymentDialog dialog = pay("30");
        tab(dialog, "JPaymentDialog.creditredeem");
        check(dialog, "46");
        sql("update credit set balance = 40 where id = 46");
        click(button(dialog, "Button.OK"));
        assertTrue(dialog.isShowing());
        assertTrue(labels(dialog).contains(text("message.creditchanged", "46")));
        assertEquals(40.0, number("select balance from credit where id = 46"));
        assertTrue(Double.isNaN(number("select amount from payment")));
    }

    @Test
    void aCardPaymentIsPaidOnTheTerminalAndCanBeReversed() throws Exception {
        // 13.13 is the amount the stub declines; the dialog stays open showing result code 05 and
        // writes no payment, and it is disposed on the event thread before the next one opens.
        JPaymentDialog declined = pay("13.13");
        tab(declined, "JPaymentDialog.card");
        click(button(declined, "Button.OK"));
        assertTrue(declined.isShowing());
        assertTrue(labels(declined).contains(text("message.opifailure", "05")));
        assertTrue(Double.isNaN(number("select amount from payment")));
        onEdt(() -> {
            declined.dispose();
            return null;
        });

        // An approved amount closes the dialog and stores a 'magcard' payment: name "terminal
        // id;…", the masked card number, the card circuit as comment and an auth code.
        JPaymentDialog dialog = pay("23.40");
        tab(dialog, "JPaymentDialog.card");
        click(button(dialog, "Button.OK"));
        assertFalse(dialog.isShowing());
        Payment payment = (Payment) HibernateUtil.getNewSession().createQuery("from Payment p where p.method = :method")
                .setParameter("method", "magcard").uniqueResult();
        assertEquals(23.40, payment.getAmount());
        assertTrue(payment.getName().startsWith("99000001;"));
        assertEquals("************1234", payment.getCard_number());
        assertEquals("girocard", payment.getComment());
        assertTrue(payment.getAuth_code() != null);

        // Clearing the payments of a ticket that holds the card payment sends a reversal to the
        // terminal, which the stub logs under the payment's serial.
        Ticket ticket = new Ticket();
        ticket.addPayment(payment);
        ticket.clearPayments();
        assertTrue(PaymentGatewayOPITest.logged("Reversal of STAN " + payment.getSerial() + ": 23.40 reversed"));
    }

    @Test
    void theCloseCashReportPrintsTheSalesAndPaymentsOfTheTillsCashRegister() throws Exception {
        // Two closed tickets, each with one line of 10 at 20% (12.00 with tax), are paid 12 in
        // cash and 12 by card; the dialog then adds 5 in cash. The report must show 2 sales, 20
        // net, 4 tax and 24 total, and 3 payments: cash 12 + 5 = 17, card 12, total 29.
        sql("insert ignore into tax (id, version, visibleId, name, rate) values ('till-vat20', 0, 23, 'VAT 20%', 0.2)");
        for (String method : new String[] {"cash", "magcard"}) {
            Ticket t = new Ticket();
            t.setParent(cash);
            t.addLine(new TicketLine(HibDAOFactory.getTaxDAO().get("till-vat20"), 1.0, 10.0));
            t.setVisibleId(t.newVisibleId());
            t.setDateClose(new Date());
            t.validate();
            Payment p = new Payment();
            p.setMethod(method);
            p.setAmount(12.0);
            p.setActiveCash();
            t.addPayment(p);
            t.save();
        }
        click(button(pay("5"), "Button.OK"));
        Path printer = dir.resolve("printer.txt");
        till.menu("Menu.CloseCash");
        // An empty task on the event thread, so the test continues only after the event thread has
        // got to it.
        onEdt(() -> null);
        List<String> printed = Files.readAllLines(printer, StandardCharsets.UTF_8);
        for (String[] line : new String[][] {{"Sales", "2"}, {"Net", "20.00"}, {"Tax", "4.00"}, {"Total", "24.00"},
                {"Payments", "3"}, {"Cash", "17.00"}, {"Card", "12.00"}, {"Total", "29.00"}}) {
            // Values with a dot are money and are printed in currency format; counts are printed
            // as they are. Both are padded as label 30 wide, value 12.
            String value = line[1].contains(".") ? Formats.CURRENCY.formatValue(Double.valueOf(line[1])) : line[1];
            assertTrue(printed.contains(String.format("%-30s%12s", line[0], value)), line[0] + " not in " + printed);
        }

        // The printer file is removed first, so that its absence at the end shows the refused
        // close printed nothing.
        Files.delete(printer);
        // With no valid active register the menu only shows the nocashregister message; its first
        // button closes it.
        AppConfig.getInstance().getProperties().setProperty("activeCash", "none");
        till.menu("Menu.CloseCash");
        JOptionPane message = optionPane();
        assertEquals(text("message.nocashregister"), message.getMessage());
        click(all(message, AbstractButton.class).get(0));
        assertFalse(Files.exists(printer));
    }

    // --- driving the dialog

    /** Till, Payment, the amount typed and OK: the payment dialog. */
    private JPaymentDialog pay(String amount) throws Exception {
        // The Payment menu asks for the amount: the first text field is filled and the first
        // button pressed on the event thread, and then the method waits for the payment dialog to
        // appear.
        till.menu("Menu.Payment");
        JOptionPane question = optionPane();
        onEdt(() -> {
            all(question, JTextField.class).get(0).setText(amount);
            all(question, AbstractButton.class).get(0).doClick();
            return null;
        });
        return waitFor(JPaymentDialog.class);
    }

    /** the question or message the till shows */
    private static JOptionPane optionPane() throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), for a showing JDialog that
        // contains a JOptionPane.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, JOptionPane.class).isEmpty()) {
                    return all((JDialog) w, JOptionPane.class).get(0);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no question or message shown");
    }

    private static void tab(JPaymentDialog dialog, String key) throws Exception {
        onEdt(() -> {
            JTabbedPane tabs = all(dialog, JTabbedPane.class).get(0);
            // Tabs are found by their localized title, so a key whose text matches no tab title
            // selects nothing useful.
            tabs.setSelectedIndex(tabs.indexOfTab(text(key)));
            return null;
        });
    }

    /** types the keys as a card reader does into the panel's key field */
    private static void swipe(JPaymentDialog dialog, String card) throws Exception {
        // Key events go straight to the first text area's listeners, not through the event queue,
        // the way the reader's keystrokes reach the panel; the appended newline ends the swipe.
        onEdt(() -> {
            JTextArea keyField = all(dialog, JTextArea.class).get(0);
            for (char c : (card + "\n").toCharArray()) {
                KeyEvent typed = new KeyEvent(keyField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c);
                for (KeyListener l : keyField.getKeyListeners()) {
                    l.keyTyped(typed);
                }
            }
            return null;
        });
    }

    /** the credit number typed on the keypad, then Check */
    private static void check(JPaymentDialog dialog, String number) throws Exception {
        // CE first, so the number does not append to whatever the field already holds.
        click(keys(dialog, "CE"));
        for (char c : number.toCharArray()) {
            click(keys(dialog, String.valueOf(c)));
        }
        click(button(dialog, "PaymentPanelCreditRedeem.jButtonCheck.text"));
    }

    private static AbstractButton keys(JPaymentDialog dialog, String key) throws Exception {
        return onEdt(() -> {
            // Keys are matched by button text inside the first JNumberKeys; a key that is not
            // there fails the test.
            for (AbstractButton b : all(all(dialog, JNumberKeys.class).get(0), AbstractButton.class)) {
                if (key.equals(b.getText())) {
                    return b;
                }
            }
            throw new AssertionError("no key " + key);
        });
    }

    private static void assertEnabled(JPaymentDialog dialog, boolean ok, boolean add) throws Exception {
        // Both states are read on the event thread; the message names which button was wrong.
        assertEquals(ok, onEdt(() -> button(dialog, "Button.OK").isEnabled()), "OK enabled");
        assertEquals(add, onEdt(() -> button(dialog, "button.add").isEnabled()), "Add enabled");
    }

    /** the payout barcode of a credit: 297, the number in nine digits, the EAN check digit */
    private static String creditBarcode(int id) {
        // For id 41 this gives "297000000041"; the EAN check digit is then appended, making 13
        // characters.
        String code = String.format("297%09d", id);
        return code + StringUtils.calcEANCheckDigit(code);
    }
}
