/*
 * Starts the real till window from a settings file written once per class into a temporary
 * directory, logs in a seeded user, and drives discount-reason maintenance, the AT signature
 * screen, fiscal settings, About and logout through Swing components. Each test gets a newly
 * started window from start() and tears it down in stop(), which also clears the active user and
 * the signer singleton; the restart test calls the two directly. Actions that may open a modal
 * dialog are queued with later() so the test thread stays free to answer or inspect that dialog,
 * while reads and plain edits go through onEdt. Database state is prepared and checked with plain
 * SQL around the UI.
 */
package org.drareria.gui.panels;

import static org.drareria.hibernate.TestDb.sql;
import static org.drareria.tpv.payment.TillDriver.all;
import static org.drareria.tpv.payment.TillDriver.appConfigField;
import static org.drareria.tpv.payment.TillDriver.button;
import static org.drareria.tpv.payment.TillDriver.onEdt;
import static org.drareria.tpv.payment.TillDriver.text;
import static org.drareria.tpv.payment.TillDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.drareria.beans.JCalendarDialog;
import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.fiscal.SignatureGenerator;
import org.drareria.fiscal.at.JSignatureGeneratorAT;
import org.drareria.gui.dialog.AboutDialog;
import org.drareria.gui.panels.maint.DiscountReasonsEditor;
import org.drareria.hibernate.DiscountReason;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.TestDb;
import org.drareria.hibernate.User;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The till as it starts (JFrmTPV.main on a settings file, Austrian fake signer), driven through
 * its Swing components on a virtual display.
 */
public class JFrmTPVTest {

    /**
     * Turnover key the till starts with, stored Base64-encoded in the settings file; the fiscal
     * settings test later replaces it there with a new key.
     */
    private static final byte[] TURNOVER_KEY = new byte[32];

    /**
     * Static, so one directory serves the whole class: it holds the settings file, the printer
     * output file and the DEP exports, and it outlives the restart inside a test.
     */
    @TempDir
    static Path dir;

    /**
     * AppConfig's static file and instance, read reflectively before the till replaces them, so
     * restore() can hand later test classes the configuration they had.
     */
    private static Object savedFile;
    private static Object savedConfig;
    /**
     * Settings file passed to JFrmTPV.main on every start; AppConfig.setPropFile is pointed at it
     * again to check what the till saved.
     */
    private static File settings;
    /**
     * Window of the running test, set by start() from JFrmTPV.getInstance and disposed by stop().
     */
    private JFrmTPV frame;

    @BeforeAll
    static void setUp() throws Exception {
        // Without a display the class is skipped rather than failed; savedFile then stays null,
        // which restore() checks.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        TestDb.setUp();
        savedFile = appConfigField("m_propFile").get(null);
        savedConfig = appConfigField("m_instance").get(null);
        // Starts from the properties in force after TestDb.setUp, so the till keeps them and only
        // the printer and fiscal keys below are added or overridden.
        Properties p = new Properties();
        p.putAll(AppConfig.getInstance().getProperties());
        // Printed receipts land in this file, which the crypto test reads back.
        p.setProperty("printer.file", dir.resolve("printer.txt").toString());
        p.setProperty("fiscal.country", "AT");
        p.setProperty("fiscal.register_id", "KASSE-1");
        p.setProperty("fiscal.at.signature_alg", "R1_AT0");
        p.setProperty("fiscal.at.turnover_key", Base64.encodeBasic(TURNOVER_KEY));
        p.setProperty("fiscal.at.jws_module", "fake");
        // DEP exports are written into the temporary directory, where the crypto test opens
        // DEP_2017-01-01_<today>.
        p.setProperty("fiscal.at.dep_path", dir.toString());
        settings = dir.resolve("till.properties").toFile();
        try (OutputStream out = new FileOutputStream(settings)) {
            p.store(out, null);
        }
        // insert ignore keeps setup repeatable on a database that already has these rows; 'Till
        // tester' is the name every login() call picks from the user list, and the tax row has
        // rate 0.
        sql("insert ignore into drareria_user (id, version, name, modifiers) values ('till-u1', 0, 'Till tester', 0)",
                "insert ignore into tax (id, version, visibleId, name, rate) values ('at-null', 0, 3, 'USt 0%', 0)");
    }

    @AfterAll
    static void restore() throws Exception {
        // Only when setUp got as far as saving the fields: puts AppConfig's singletons back and
        // rebuilds HibernateUtil from the restored properties, so later classes no longer run
        // against the till's settings file.
        if (savedFile != null) {
            appConfigField("m_propFile").set(null, savedFile);
            appConfigField("m_instance").set(null, savedConfig);
            HibernateUtil.createInstance(AppConfig.getInstance().getProperties());
        }
    }

    @BeforeEach
    void start() throws Exception {
        // Closes any Hibernate session left from setup or an earlier start, on the event thread
        // where the window's code runs, before the till opens the database again.
        onEdt(() -> {
            HibernateUtil.closeSession();
            return null;
        });
        // main reads the settings file named by --propLoc and creates the window that getInstance
        // returns; that frame is what every helper searches.
        JFrmTPV.main(new String[]{"--propLoc=" + settings});
        frame = JFrmTPV.getInstance();
        // The till opens on its login list; selecting the user seeded in setUp gets to the menus.
        login("Till tester");
    }

    @AfterEach
    void stop() throws Exception {
        // Done on the event thread, where the window and its session are used.
        onEdt(() -> {
            frame.dispose();
            HibernateUtil.closeSession();
            return null;
        });
        // Clearing the active user and, reflectively, JSignatureGenerator's static instance lets
        // the next start begin with neither the user nor the signer object this test left.
        JFrmTPV.setActiveUser(null);
        Field instance = JSignatureGenerator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    void discountReasonsAreSavedAndShownAfterARestart() throws Exception {
        // Starts from an empty table, so the rows checked below are only the ones this test saves.
        sql("delete from discountreason");
        menu("Menu.DiscountReasons");
        // The editor has one text field, found once and reused: New and each row selection load
        // into that same field.
        JTextField reason = reasonField();
        for (String text : new String[]{"Damaged", "Staff"}) {
            click("button.new");
            type(reason, text);
            click("button.save");
        }
        assertArrayEquals(new String[]{"Damaged", "Staff"}, rows());

        // Editing a saved row: selecting it loads its text, and Save writes the new text over it.
        select("Damaged");
        type(reason, "Damaged goods");
        click("button.save");
        select("Staff");
        // Delete only marks the row, and only the following Save removes it from the list.
        click("button.delete");
        assertTrue(!reason.isEnabled() && "Staff".equals(reason.getText()), "a pending delete is shown read-only");
        click("button.save");
        // the editor does not check the reason: an empty one is saved as ""
        click("button.new");
        click("button.save");
        // 'Staff' is gone and 'Damaged goods' replaced 'Damaged'; the empty reason is listed
        // first.
        assertArrayEquals(new String[]{"", "Damaged goods"}, rows());

        // Calling the lifecycle methods directly restarts the till inside the test, so the list
        // below is loaded anew into a second window rather than kept from the first.
        stop();
        start();
        menu("Menu.DiscountReasons");
        assertArrayEquals(new String[]{"", "Damaged goods"}, rows());
    }

    @Test
    void leavingAChangedRowAsksWhetherToSaveIt() throws Exception {
        sql("delete from discountreason");
        menu("Menu.DiscountReasons");
        JTextField reason = reasonField();
        click("button.new");
        type(reason, "Broken");
        click("button.save");
        click("button.new");
        type(reason, "Expired");
        click("button.save");

        // Cancel stays on the changed row, with the change
        select("Broken");
        type(reason, "Broken glass");
        // The selection change opens a modal question, so it is queued with later(); answer() then
        // picks Cancel from the test thread, which would block if the change ran through onEdt.
        later(() -> selectNow("Expired"));
        answer(JOptionPane.CANCEL_OPTION);
        // Both the field text and the list selection stay on the edited row.
        assertEquals("Broken glass", onEdt(reason::getText));
        assertEquals("Broken", onEdt(this::selectedRow));

        // a pending delete is done only when saved: No drops it, like any change
        later(button(frame, "button.reload")::doClick);
        answer(JOptionPane.NO_OPTION);
        select("Expired");
        click("button.delete");
        // New with a pending delete of 'Expired' asks as well; No keeps the row.
        later(button(frame, "button.new")::doClick);
        answer(JOptionPane.NO_OPTION);
        assertArrayEquals(new String[]{"Broken", "Expired"}, rows());
        // The database still holds the old text, so no answer above saved 'Broken glass'.
        assertEquals(1, count("select count(*) from discountreason where reason = 'Broken'"));
    }

    @Test
    void signatureDeviceScreenMakesReceiptsAndExportsTheDEP() throws Exception {
        // Removes all payments, ticket lines and tickets so the counts and the DEP export see only
        // the two receipts made here; the finally block clears them again for other tests.
        sql("delete from payment", "delete from ticketline", "delete from ticket");
        try {
            menu("Menu.Crypto");
            List<String> shown = new ArrayList<String>();
            // Every text field of the screen, in component order; the check expects three: the
            // device's subject and two fields showing 1.
            for (JTextField field : all(frame, JTextField.class)) {
                shown.add(field.getText());
            }
            assertEquals(Arrays.asList("CN=fake signature device R1-AT0", "1", "1"), shown);

            // Init and then the no-sale action print a start receipt and a null receipt, in that
            // order, naming the user logged in.
            click("JPanelCryptoAT.init");
            click("JPanelCryptoAT.nosale");
            String printed = new String(Files.readAllBytes(dir.resolve("printer.txt")), StandardCharsets.UTF_8);
            assertTrue(printed.indexOf("Start receipt") < printed.indexOf("Null receipt") && printed.contains("Served by Till tester"), printed);
            // In LIKE each _ matches exactly one character, so the pattern needs one character,
            // then R1-AT0, then one more character, then anything.
            assertEquals(2, count("select count(*) from ticket where signature like '_R1-AT0_%' and comment in ('Start receipt', 'Null receipt')"));

            // The export asks for two dates in two calendar dialogs, one after the other; keeping
            // both defaults gives the range from 2017-01-01 to today that names the file.
            later(button(frame, "JPanelCryptoAT.jButtonDEP.text")::doClick);
            pickDate(null);
            pickDate(null);
            String to = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            File dep = dir.resolve("DEP_2017-01-01_" + to).toFile();
            assertEquals(AppLocal.getInstance().getIntString("message.depoutputok"), labelAfter("message.depoutputok"));
            // The export is JSON; its first Belege-Gruppe holds the two signed receipts in
            // Belege-kompakt.
            assertEquals(2, new ObjectMapper().readTree(dep).get("Belege-Gruppe").get(0).get("Belege-kompakt").size());

            // the first date must be before the second
            later(button(frame, "JPanelCryptoAT.jButtonDEP.text")::doClick);
            // A first date of tomorrow and the default second date of today form an interval the
            // screen refuses with a message.
            pickDate(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
            pickDate(null);
            assertEquals(AppLocal.getInstance().getIntString("message.invaliddateinterval"), labelAfter("message.invaliddateinterval"));
        } finally {
            sql("delete from payment", "delete from ticketline", "delete from ticket");
        }
    }

    @Test
    void fiscalSettingsAreSavedForTheSigner() throws Exception {
        menu("Menu.FiscalSettings");
        // A JPasswordField is a JTextField, so all() returns it in this list; the register id
        // comes first and the turnover key second.
        List<JTextField> fields = all(frame, JTextField.class);
        JTextField registerId = fields.get(0);
        JPasswordField turnoverKey = (JPasswordField) fields.get(1);
        // A new 32-byte key with one byte set, entered Base64-encoded as a user would type it.
        byte[] newKey = new byte[32];
        newKey[0] = 42;
        onEdt(() -> {
            // The register id field gets the value SignatureGenerator currently holds.
            registerId.setText(SignatureGenerator.register_id);
            turnoverKey.setText(Base64.encodeBasic(newKey));
            return null;
        });
        click("button.save");

        // Points AppConfig at the settings file again before reading what Save stored; the key is
        // stored with a crypt: prefix, not as the plain Base64 typed in.
        AppConfig.setPropFile(settings);
        assertTrue(AppConfig.getInstance().getProperty("fiscal.at.turnover_key").startsWith("crypt:"));
        // A signer constructed now reads the stored key; its private turnoverKey, read
        // reflectively, must hold exactly the new bytes.
        Field key = JSignatureGeneratorAT.class.getDeclaredField("turnoverKey");
        key.setAccessible(true);
        assertArrayEquals(newKey, ((SecretKey) key.get(new JSignatureGeneratorAT())).getEncoded());

        // Leaving the screen and opening it again must show the key in its second field as the
        // Base64 that was typed.
        menu("Menu.DiscountReasons");
        menu("Menu.FiscalSettings");
        assertEquals(Base64.encodeBasic(newKey), new String(((JPasswordField) all(frame, JTextField.class).get(1)).getPassword()));
    }

    @Test
    void aboutShowsTitleVersionAndDescription() throws Exception {
        // About opens a modal dialog, so its menu item is clicked through later() and the dialog
        // is then found with waitFor.
        later(menuItem("Menu.About")::doClick);
        AboutDialog about = waitFor(AboutDialog.class);
        List<JLabel> labels = all(about, JLabel.class);
        assertEquals("About", about.getTitle());
        // The first label is the version line, the second the localized description.
        assertEquals("Version 2.1, build 1", labels.get(0).getText());
        assertEquals(AppLocal.getInstance().getIntString("AboutDialog.description"), labels.get(1).getText());
        // Its first button closes it, so after the click on the event thread it is no longer
        // showing.
        onEdt(() -> { find(about, AbstractButton.class).doClick(); return null; });
        assertFalse(about.isShowing());
    }

    @Test
    void returnToLoginLogsOutOnlyWithExitToLogin() throws Exception {
        menu("Menu.DiscountReasons");
        // The discount editor is left open to see whether logout closes it.
        DiscountReasonsEditor editor = find(frame, DiscountReasonsEditor.class);

        // The setting is changed in the live properties between the two logouts, with no restart.
        AppConfig.getInstance().getProperties().setProperty("exitToLogin", "false");
        menu("Menu.Logout");
        // With false, logout hides the menu bar and the screen but keeps the active user, and
        // logging in again shows the same editor.
        assertTrue(onEdt(() -> !frame.getJMenuBar().isVisible() && !editor.isShowing()));
        assertEquals("Till tester", JFrmTPV.getActiveUser().getName());
        login("Till tester");
        assertTrue(onEdt(editor::isShowing), "the screen stays open");

        // With true, logout clears the active user and closes the screen, while the window itself
        // stays the same instance.
        AppConfig.getInstance().getProperties().setProperty("exitToLogin", "true");
        menu("Menu.Logout");
        assertNull(JFrmTPV.getActiveUser());
        login("Till tester");
        assertTrue(onEdt(() -> !editor.isShowing()), "the screen was closed");
        assertSame(frame, JFrmTPV.getInstance());
    }

    // --- driving the window

    private void login(String name) throws Exception {
        // Selects the entry of the frame's first JList whose User name matches, the last one if
        // several do, then presses login; with no match, login is pressed with whatever selection
        // the list had.
        onEdt(() -> {
            JList<?> users = find(frame, JList.class);
            for (int i = 0; i < users.getModel().getSize(); i++) {
                if (name.equals(((User) users.getModel().getElementAt(i)).getName())) {
                    users.setSelectedIndex(i);
                }
            }
            button(frame, "button.login").doClick();
            return null;
        });
    }

    private void menu(String key) throws Exception {
        press(menuItem(key));
    }

    /**
     * Looks through the entries directly under each menu of the bar, comparing their text with the
     * localized text of key; items inside nested submenus are not reached.
     */
    private AbstractButton menuItem(String key) {
        JMenuBar bar = frame.getJMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++) {
            for (Component item : bar.getMenu(m).getMenuComponents()) {
                if (item instanceof AbstractButton && text(key).equals(((AbstractButton) item).getText())) {
                    return (AbstractButton) item;
                }
            }
        }
        throw new AssertionError("no menu entry " + key);
    }

    private JTextField reasonField() throws Exception {
        // The first text field inside the discount reasons editor.
        return onEdt(() -> find(find(frame, DiscountReasonsEditor.class), JTextField.class));
    }

    private void click(String key) throws Exception {
        press(button(frame, key));
    }

    /** presses the button; a message shown on the way fails the test (and is closed) */
    private static void press(AbstractButton button) throws Exception {
        // Clicked through invokeLater so a modal dialog opened by the click does not block the
        // test thread.
        later(button::doClick);
        // runs after the click, or inside the modal loop of a dialog the click opened
        onEdt(() -> null);
        // Any showing dialog that contains a JOptionPane counts as a message: it is disposed
        // first, so it cannot block later tests, and then its message fails the test.
        for (Window w : Window.getWindows()) {
            List<JOptionPane> panes = w instanceof JDialog && w.isShowing() ? all((JDialog) w, JOptionPane.class) : new ArrayList<JOptionPane>();
            if (!panes.isEmpty()) {
                onEdt(() -> {
                    w.dispose();
                    return null;
                });
                throw new AssertionError("message shown: " + panes.get(0).getMessage());
            }
        }
    }

    private String[] rows() throws Exception {
        // Reads the reason of every entry of the frame's first JList, in model order, on the event
        // thread.
        return onEdt(() -> {
            JList<?> list = find(frame, JList.class);
            List<String> texts = new ArrayList<String>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                texts.add(((DiscountReason) list.getModel().getElementAt(i)).getReason());
            }
            return texts.toArray(new String[0]);
        });
    }

    private static void type(JTextField field, String text) throws Exception {
        onEdt(() -> {
            field.setText(text);
            return null;
        });
    }

    /**
     * Reads Swing state without switching threads, so callers run it through onEdt.
     */
    private String selectedRow() {
        return ((DiscountReason) find(frame, JList.class).getSelectedValue()).getReason();
    }

    private void select(String reason) throws Exception {
        onEdt(() -> {
            selectNow(reason);
            return null;
        });
    }

    /** on the event thread */
    private void selectNow(String reason) {
        // Selects the last entry whose reason equals the argument; with no match the selection is
        // left as it was.
        JList<?> list = find(frame, JList.class);
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (reason.equals(((DiscountReason) list.getModel().getElementAt(i)).getReason())) {
                list.setSelectedIndex(i);
            }
        }
    }

    /** answers the question of the option pane open now */
    private static void answer(int option) throws Exception {
        // Polls up to 200 times 50 ms, about 10 s, for a showing dialog with an option pane, since
        // the question appears only once the event thread runs the queued action.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                List<JOptionPane> panes = w instanceof JDialog && w.isShowing() ? all((JDialog) w, JOptionPane.class) : new ArrayList<JOptionPane>();
                if (!panes.isEmpty()) {
                    onEdt(() -> {
                        // Setting the pane's value is what clicking that option does, and the
                        // dialog closes in response; the loop below waits up to 100 times 50 ms
                        // for it to hide.
                        panes.get(0).setValue(option);
                        return null;
                    });
                    for (int j = 0; j < 100 && w.isShowing(); j++) {
                        Thread.sleep(50);
                    }
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no question shown");
    }

    /** sets the date of the calendar dialog open now (null: keeps it) and presses OK */
    private static void pickDate(Date date) throws Exception {
        // waitFor returns the calendar dialog once it is shown; the date is set through its
        // spinner and OK is pressed on the event thread.
        JCalendarDialog dialog = waitFor(JCalendarDialog.class);
        onEdt(() -> {
            if (date != null) {
                find(dialog, JSpinner.class).setValue(date);
            }
            button(dialog, "Button.OK").doClick();
            return null;
        });
        // Waits up to 5 s for the dialog to hide, so the next pickDate does not find this same
        // dialog again.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(50);
        }
    }

    /** waits until a label of the frame shows the text of the key */
    private String labelAfter(String key) throws Exception {
        // Polls up to 100 times 50 ms for a label of the frame whose text equals the localized
        // key; on timeout it returns null, which the caller's assertEquals then reports.
        for (int i = 0; i < 100; i++) {
            String found = onEdt(() -> {
                for (JLabel l : all(frame, JLabel.class)) {
                    if (text(key).equals(l.getText())) {
                        return l.getText();
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        return null;
    }

    // --- helpers

    private static <T> T find(Container root, Class<T> type) {
        // First component of the type under root in the order all() gives; an AssertionError
        // naming the type if there is none.
        List<T> found = all(root, type);
        if (found.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName());
        }
        return found.get(0);
    }

    /** for actions that open a modal dialog */
    private static void later(Runnable r) {
        // invokeLater returns at once, leaving the test thread free to answer the dialog the
        // action opens.
        SwingUtilities.invokeLater(r);
    }

    private static long count(String query) throws Exception {
        // Runs the query on a JDBC connection from HibernateUtil and returns the first column of
        // its first row, as for a count(*); the connection, statement and result set are closed
        // again.
        try (Connection c = HibernateUtil.getInstance().getJdbcConnection(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery(query)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
