/*
 * Starts the till from a settings file with a cashier logged in and drives its Swing components on
 * the event thread for the payment tests. settings must be called once before start: it saves
 * AppConfig's private static fields by reflection, writes the merged settings and adds the cashier
 * row. restore puts the saved fields back and rebuilds Hibernate from them. start and stop bracket
 * each test, and the static helpers find showing components by their localized text.
 */
package org.drareria.tpv.payment;

import static org.drareria.hibernate.TestDb.sql;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.drareria.gui.panels.JFrmTPV;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.TestDb;
import org.drareria.hibernate.User;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;

/**
 * Starts the till (JFrmTPV.main on a settings file) with a cashier logged in, and drives Swing
 * components on the event thread; restores the program's settings afterwards.
 */
public class TillDriver {

    /**
     * Values of AppConfig's static m_propFile and m_instance from before the till starts, which
     * restore sets back; both stay null until settings runs.
     */
    private Object savedFile;
    private Object savedConfig;
    /**
     * The written settings file, passed to the till as --propLoc.
     */
    private File settings;
    /**
     * Set by start to the running frame; menu reads its menu bar.
     */
    JFrmTPV frame;

    /** Writes the test database's settings and the given ones (key, value …) to a file. */
    void settings(File file, String... keyValues) throws Exception {
        // TestDb.setUp runs first so the properties copied below already hold the test database's
        // settings.
        TestDb.setUp();
        savedFile = appConfigField("m_propFile").get(null);
        savedConfig = appConfigField("m_instance").get(null);
        Properties p = new Properties();
        p.putAll(AppConfig.getInstance().getProperties());
        // Keys and values come in pairs. A later pair for the same key wins, and an odd count
        // throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        settings = file;
        try (OutputStream out = new FileOutputStream(settings)) {
            p.store(out, null);
        }
        // The user that start logs in by the name Cashier; insert ignore leaves an existing row
        // alone.
        sql("insert ignore into drareria_user (id, version, name, modifiers) values ('h12-cashier', 0, 'Cashier', 0)");
    }

    void restore() throws Exception {
        // Only after settings has run; before that nothing is saved.
        if (savedFile != null) {
            appConfigField("m_propFile").set(null, savedFile);
            appConfigField("m_instance").set(null, savedConfig);
            HibernateUtil.createInstance(AppConfig.getInstance().getProperties());
        }
    }

    void start() throws Exception {
        onEdt(() -> {
            // Closes a session left by a previous test, on the event thread, before main starts.
            HibernateUtil.closeSession();
            return null;
        });
        JFrmTPV.main(new String[]{"--propLoc=" + settings});
        frame = JFrmTPV.getInstance();
        onEdt(() -> {
            // Selects the user named Cashier in the first showing list, the last match if there
            // are several, and presses the login button.
            JList<?> users = all(frame, JList.class).get(0);
            for (int i = 0; i < users.getModel().getSize(); i++) {
                if ("Cashier".equals(((User) users.getModel().getElementAt(i)).getName())) {
                    users.setSelectedIndex(i);
                }
            }
            button(frame, "button.login").doClick();
            return null;
        });
    }

    void stop() throws Exception {
        // Disposes every window on the event thread, one call each, then closes the session and
        // clears the active user so the next start logs in afresh.
        for (Window w : Window.getWindows()) {
            onEdt(() -> {
                w.dispose();
                return null;
            });
        }
        onEdt(() -> {
            HibernateUtil.closeSession();
            return null;
        });
        JFrmTPV.setActiveUser(null);
    }

    /** Chooses the menu entry; what it opens is left to waitFor. */
    void menu(String key) {
        JMenuBar bar = frame.getJMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++) {
            for (Component item : bar.getMenu(m).getMenuComponents()) {
                if (item instanceof AbstractButton && text(key).equals(((AbstractButton) item).getText())) {
                    // Uses invokeLater rather than onEdt. If the entry opens a modal dialog, a
                    // waiting call would not return until the dialog closed, so the caller uses
                    // waitFor instead.
                    SwingUtilities.invokeLater(((AbstractButton) item)::doClick);
                    return;
                }
            }
        }
        throw new AssertionError("no menu entry " + key);
    }

    public static String text(String key, Object... args) {
        return AppLocal.getInstance().getIntString(key, args);
    }

    public static AbstractButton button(Container root, String key) {
        // Returns the first showing button whose text is the localized text for the key, and fails
        // the test when none matches.
        for (AbstractButton b : all(root, AbstractButton.class)) {
            if (text(key).equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + key);
    }

    /** @return the texts of the showing labels */
    static List<String> labels(Container root) throws Exception {
        return onEdt(() -> {
            List<String> texts = new ArrayList<String>();
            for (JLabel l : all(root, JLabel.class)) {
                texts.add(l.getText());
            }
            return texts;
        });
    }

    /** the showing components of a type, in the order of the component tree */
    public static <T> List<T> all(Container root, Class<T> type) {
        // Depth-first, each component before its children. A hidden component's whole subtree is
        // skipped, since its children are not showing either.
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (!c.isShowing()) {
                continue;
            }
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    public static <T extends Window> T waitFor(Class<T> type) throws Exception {
        // Polls all windows every 50 ms, up to 200 times (10 s).
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        // The FutureTask carries the result back; get rethrows an exception from the task wrapped
        // in an ExecutionException.
        FutureTask<T> f = new FutureTask<T>(task);
        SwingUtilities.invokeAndWait(f);
        return f.get();
    }

    static void click(AbstractButton b) throws Exception {
        onEdt(() -> {
            b.doClick();
            return null;
        });
    }

    static double number(String query) throws Exception {
        try (Connection c = HibernateUtil.getInstance().getJdbcConnection(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery(query)) {
            // First column of the first row, or NaN when the query returns no rows.
            return rs.next() ? rs.getDouble(1) : Double.NaN;
        }
    }

    public static Field appConfigField(String name) throws Exception {
        // setAccessible lets tests read and write AppConfig's private static fields.
        Field f = AppConfig.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
