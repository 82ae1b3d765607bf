package org.drareria.tpv.payment;

import static org.drareria.tpv.payment.TillDriver.all;
import static org.drareria.tpv.payment.TillDriver.button;
import static org.drareria.tpv.payment.TillDriver.click;
import static org.drareria.tpv.payment.TillDriver.labels;
import static org.drareria.tpv.payment.TillDriver.number;
import static org.drareria.tpv.payment.TillDriver.onEdt;
import static org.drareria.tpv.payment.TillDriver.sql;
import static org.drareria.tpv.payment.TillDriver.text;
import static org.drareria.tpv.payment.TillDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.drareria.beans.JNumberKeys;
import org.drareria.format.Formats;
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
 * gateway CREDIT in the test database.
 */
public class JPaymentDialogTest {

    @TempDir
    static Path dir;

    private static final TillDriver till = new TillDriver();

    @BeforeAll
    static void setUp() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        till.settings(dir.resolve("till.properties").toFile());
    }

    @AfterAll
    static void restore() throws Exception {
        till.restore();
    }

    @BeforeEach
    void start() throws Exception {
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
        assertTrue(labels(dialog).contains(text("JPaymentDialog.remaining", Formats.CURRENCY.formatValue(30.0))));
        click(button(dialog, "Button.OK"));
        assertFalse(dialog.isShowing());
        assertEquals(30.0, number("select amount from payment where method = 'cash'"));
    }

    @Test
    void issuingACreditStoresItForThreeYears() throws Exception {
        JPaymentDialog dialog = pay("5,00");
        tab(dialog, "JPaymentDialog.credit");
        click(button(dialog, "Button.OK"));
        double id = number("select id from credit where balance = 5 and expires = '" + LocalDate.now().plusYears(3) + "'");
        assertEquals(id, number("select auth_code from payment where method = 'magcardrefund' and amount = -5"));
    }

    @Test
    void aSwipedCreditThatCoversTheTotalPaysIt() throws Exception {
        sql("insert into credit (id, balance, expires) values (41, 50, '2999-01-01')");
        JPaymentDialog dialog = pay("30");
        tab(dialog, "JPaymentDialog.creditredeem");
        swipe(dialog, creditBarcode(41));
        assertEnabled(dialog, true, false);
        assertEquals(Formats.CURRENCY.formatValue(20.0), onEdt(() -> all(dialog, PaymentPanelCreditRedeem.class).get(0).m_jCreditRemain.getText()));
        click(button(dialog, "Button.OK"));
        assertFalse(dialog.isShowing());
        assertEquals(20.0, number("select balance from credit where id = 41"));
        assertEquals(30.0, number("select amount from payment where method = 'creditredeem' and auth_code = '000000041'"));
    }

    @Test
    void aCreditThatCoversPartOfTheTotalIsAddedAndTheRestLeftToPay() throws Exception {
        sql("insert into credit (id, balance, expires) values (42, 10, '2999-01-01')");
        JPaymentDialog dialog = pay("30");
        tab(dialog, "JPaymentDialog.creditredeem");
        check(dialog, "42");
        assertEnabled(dialog, false, true);
        click(button(dialog, "button.add"));
        assertTrue(labels(dialog).contains(text("JPaymentDialog.remaining", Formats.CURRENCY.formatValue(20.0))));
        assertEnabled(dialog, false, false);
        assertEquals(0.0, number("select balance from credit where id = 42"));
        assertEquals(10.0, number("select amount from payment where method = 'creditredeem' and auth_code = '42'"));
    }

    @Test
    void creditsThatCannotBeRedeemedShowWhy() throws Exception {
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
        click(keys(dialog, "1"));
        click(button(dialog, "PaymentPanelCreditRedeem.jButtonCheck.text"));
        assertTrue(labels(dialog).contains(text("message.creditunknown", "451")));
        assertEnabled(dialog, false, false);

        swipe(dialog, "4000123456789");
        assertTrue(labels(dialog).contains("Keine Gutschrift"));
    }

    @Test
    void aCreditTakenFromSinceItWasCheckedIsNotRedeemed() throws Exception {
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

    // --- driving the dialog

    /** Till, Payment, the amount typed and OK: the payment dialog. */
    private JPaymentDialog pay(String amount) throws Exception {
        till.menu("Menu.Payment");
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, JOptionPane.class).isEmpty()) {
                    onEdt(() -> {
                        all((JDialog) w, JTextField.class).get(0).setText(amount);
                        all((JDialog) w, AbstractButton.class).get(0).doClick();
                        return null;
                    });
                    return waitFor(JPaymentDialog.class);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no amount asked");
    }

    private static void tab(JPaymentDialog dialog, String key) throws Exception {
        onEdt(() -> {
            JTabbedPane tabs = all(dialog, JTabbedPane.class).get(0);
            tabs.setSelectedIndex(tabs.indexOfTab(text(key)));
            return null;
        });
    }

    /** types the keys as a card reader does into the panel's key field */
    private static void swipe(JPaymentDialog dialog, String card) throws Exception {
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
        click(keys(dialog, "CE"));
        for (char c : number.toCharArray()) {
            click(keys(dialog, String.valueOf(c)));
        }
        click(button(dialog, "PaymentPanelCreditRedeem.jButtonCheck.text"));
    }

    private static AbstractButton keys(JPaymentDialog dialog, String key) throws Exception {
        return onEdt(() -> {
            for (AbstractButton b : all(all(dialog, JNumberKeys.class).get(0), AbstractButton.class)) {
                if (key.equals(b.getText())) {
                    return b;
                }
            }
            throw new AssertionError("no key " + key);
        });
    }

    private static void assertEnabled(JPaymentDialog dialog, boolean ok, boolean add) throws Exception {
        assertEquals(ok, onEdt(() -> button(dialog, "Button.OK").isEnabled()), "OK enabled");
        assertEquals(add, onEdt(() -> button(dialog, "button.add").isEnabled()), "Add enabled");
    }

    /** the payout barcode of a credit: 297, the number in nine digits, the EAN check digit */
    private static String creditBarcode(int id) {
        String code = String.format("297%09d", id);
        return code + StringUtils.calcEANCheckDigit(code);
    }
}
