/*
 * Runs the till's single Swing window. main reads the settings, opens the database and creates the
 * fiscal signer, then builds the frame on the event thread and shows a login list of users read
 * from the database. Two cards, "login" and "main", share the window. After a login, menu items
 * open one JPanelView at a time in the main card through showView, which first asks the open
 * screen to deactivate; logout and exit follow the same rule. The static m_instance and
 * m_activeUser hold the frame and the logged-in user for other code, and most AppView methods read
 * the AppConfig singleton.
 */
package org.drareria.gui.panels;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;
import org.drareria.core.AppCore;
import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.fiscal.JSignatureGeneratorFactory;
import org.drareria.gui.AppView;
import org.drareria.gui.dialog.AboutDialog;
import org.drareria.gui.dialog.JDialogAdminOPI;
import org.drareria.gui.forms.UserView;
import org.drareria.gui.panels.maint.DiscountReasonsPanel;
import org.drareria.hibernate.CashRegister;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Location;
import org.drareria.hibernate.Resource;
import org.drareria.hibernate.User;
import org.drareria.hibernate.formatters.CloseCashFormatter;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.resources.BasicProperties;
import org.drareria.tpv.config.JPanelConfigPayment;
import org.drareria.tpv.config.PanelConfig;
import org.drareria.tpv.forms.AppProperties;
import org.drareria.tpv.forms.JPanelView;
import org.drareria.tpv.panelsales.ReturnToLoginListener;
import org.drareria.scripting.ScriptEngine;
import org.drareria.scripting.ScriptException;
import org.drareria.scripting.ScriptFactory;
import org.drareria.tpv.payment.JPaymentDialog;
import org.drareria.tpv.payment.PaymentsModel;
import org.drareria.tpv.payment.PrintDialogMemberCard;
import org.drareria.tpv.printer.DeviceTicket;
import org.drareria.tpv.printer.TicketParser;
import org.drareria.tpv.printer.TicketPrinterException;
import org.drareria.tpv.scanpal2.DeviceScanner;
import org.drareria.tpv.util.AppLogLevel;
import org.drareria.tpv.util.ResourceLoader;
import org.drareria.tpv.util.ReturnToLogin;
import org.drareria.webservice.MobileServer;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Order;

/**
 * The till's main window. It starts on the login screen, which lists the users (users have no
 * password); after a login the menu opens the screens, one at a time.
 */
@SuppressWarnings("serial")
public class JFrmTPV extends JFrame implements AppView, UserView {

    private static final Logger logger = Logger.getLogger(JFrmTPV.class.getName());

    /**
     * Set by the constructor, so getInstance returns the last frame built, or null before any is
     * built.
     */
    private static JFrmTPV m_instance;
    /**
     * Static, so one user per process: login sets it, exitToLogin clears it, and showLogin alone
     * leaves it as it was.
     */
    private static User m_activeUser;

    /**
     * Built once in the constructor from AppConfig; the close-cash report prints on it and
     * getDeviceTicket hands out this same object.
     */
    private final DeviceTicket m_deviceTicket;
    private final AppCore m_appCore = new AppCore();

    private final CardLayout m_cards = new CardLayout();
    /**
     * Holds the cards "login" and "main"; m_cards.show switches which one fills the window.
     */
    private final JPanel m_screens = new JPanel(m_cards);
    private final JList<User> m_users = new JList<User>();
    /**
     * Shows the open screen's title, the logged-in text when no screen is open, or nothing after
     * closeView.
     */
    private final JLabel m_viewTitle = new JLabel();
    /**
     * The title sits at NORTH and the open screen's component at CENTER; only one screen component
     * is added at a time.
     */
    private final JPanel m_viewPanel = new JPanel(new BorderLayout());
    /**
     * Hidden while the login card shows and made visible by login, so no screen can be opened
     * without a user.
     */
    private final JMenuBar m_menuBar = new JMenuBar();
    /** the screen shown after login, or null */
    private JPanelView m_view;

    /**
     * Starts the till: settings (--propLoc=&lt;file&gt;, else drareria.properties in the home
     * folder), database, the fiscal signer of the fiscal.country setting, then the window on its
     * login screen.
     */
    public static void main(String[] args) {
        // INFO is set before the loop so the chosen property file is logged; the level is reset
        // only after the settings are read.
        AppLogLevel.setLogLevel("INFO");
        for (String arg : args) {
            if (arg.startsWith("--propLoc")) {
                // "--propLoc=/opt/till.properties" gives "/opt/till.properties".
                String propfile = arg.split("=")[1];
                AppConfig.setPropFile(new File(propfile));
                logger.info("Using property file from arg:" + propfile);
            } else {
                logger.info("Unknown argument: " + arg);
            }
        }
        // The loop runs before this first getInstance, so the file named by --propLoc is the one
        // read.
        AppConfig.getInstance();
        AppLogLevel.resetLogLevel();

        // Nothing else can run without the database, so a failure exits with status 1 before any
        // window exists.
        if (!MobileServer.initDb()) {
            logger.fatal("Cannot initialize database. Must exit.");
            JOptionPane.showMessageDialog(null, AppLocal.getInstance().getIntString("message.databasenotavailable"));
            System.exit(1);
        }

        try {
            // Must run before the frame is built, because buildMenu asks
            // JSignatureGenerator.getInstance whether to add the signer's menu items.
            JSignatureGeneratorFactory.createInstance();
        } catch (BasicException ex) {
            // the till still starts, without the signer's screens; the message says what is wrong
            logger.error("Cannot start the fiscal signer", ex);
            JOptionPane.showMessageDialog(null, AppLocal.getInstance().getIntString("message.signerfailed", ex.getMessage()));
        }

        try {
            // Builds the window on the event thread; main waits for it, and an interruption or an
            // error thrown while building exits with status 1.
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    JFrmTPV frame = new JFrmTPV();
                    // The user list is loaded before the window first appears, so it never shows
                    // empty while loading.
                    frame.showLogin();
                    frame.setVisible(true);
                }
            });
        } catch (InterruptedException | InvocationTargetException ex) {
            logger.fatal("Cannot open the till's window", ex);
            System.exit(1);
        }
    }

    public JFrmTPV() {
        m_instance = this;
        m_deviceTicket = new DeviceTicket(AppConfig.getInstance());
        setTitle(AppLocal.getInstance().getIntString("JFrmTPV.title", getHost()));
        // Closing the window goes through exit, which can refuse while the open screen won't let
        // go.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        m_screens.add(loginScreen(), "login");
        m_viewTitle.setFont(m_viewTitle.getFont().deriveFont(Font.BOLD, 16f));
        m_viewTitle.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        m_viewPanel.add(m_viewTitle, BorderLayout.NORTH);
        m_screens.add(m_viewPanel, "main");
        getContentPane().add(m_screens, BorderLayout.CENTER);

        buildMenu();
        setJMenuBar(m_menuBar);
        setSize(1024, 768);
        setLocationRelativeTo(null);
    }

    private JComponent loginScreen() {
        JPanel login = new JPanel(new BorderLayout());
        login.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        login.add(new JLabel(AppLocal.getInstance().getIntString("label.login")), BorderLayout.NORTH);
        m_users.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list holds User objects; the renderer passes the user's name instead, so each row
        // shows the name.
        m_users.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, ((User) value).getName(), index, isSelected, cellHasFocus);
            }
        });
        login.add(new JScrollPane(m_users), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(button("button.login", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no user selected the button does nothing.
                if (m_users.getSelectedValue() != null) {
                    login(m_users.getSelectedValue());
                }
            }
        }));
        buttons.add(button("Menu.Exit", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        }));
        login.add(buttons, BorderLayout.SOUTH);
        return login;
    }

    private static JButton button(String key, ActionListener action) {
        JButton b = new JButton(AppLocal.getInstance().getIntString(key));
        b.addActionListener(action);
        return b;
    }

    /**
     * Runs once in the constructor, so the items that depend on the signer and on payment.gateway
     * reflect their state at startup.
     */
    private void buildMenu() {
        JMenu till = new JMenu(AppLocal.getInstance().getIntString("Menu.Till"));
        till.add(menuItem("Menu.DiscountReasons", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showView(new DiscountReasonsPanel(JFrmTPV.this));
            }
        }));
        till.add(menuItem("Menu.Payment", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JPaymentDialog.showDialog(JFrmTPV.this);
            }
        }));
        till.add(menuItem("Menu.MemberCard", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new PrintDialogMemberCard(JFrmTPV.this).setVisible(true);
            }
        }));
        till.add(menuItem("Menu.CloseCash", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                printCloseCash();
            }
        }));
        // the fiscal signer names its screens (none without a signer)
        final JSignatureGenerator signer = JSignatureGenerator.getInstance();
        if (signer != null && signer.getMaintenancePanel() != null) {
            till.add(menuItem("Menu.Crypto", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showMaintenancePanel(signer.getMaintenancePanel());
                }
            }));
        }
        if (signer != null && signer.getConfigPanel() != null) {
            till.add(menuItem("Menu.FiscalSettings", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showConfigPanel(signer.getConfigPanel());
                }
            }));
        }
        // the card terminal's functions need the OPI gateway
        if (JPanelConfigPayment.Gateways.OPI.name().equals(getProperty("payment.gateway"))) {
            till.add(menuItem("Menu.CardTerminal", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JDialogAdminOPI.showDialog();
                }
            }));
        }
        till.addSeparator();
        // One listener, made once with this frame, serves every logout.
        final ReturnToLoginListener returnToLogin = new ReturnToLogin(this);
        till.add(menuItem("Menu.Logout", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                returnToLogin.returnToLoginReceived(e);
            }
        }));
        till.add(menuItem("Menu.Exit", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        }));
        m_menuBar.add(till);

        JMenu help = new JMenu(AppLocal.getInstance().getIntString("Menu.Help"));
        help.add(menuItem("Menu.About", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The version line is filled from drareria.version and drareria.build.
                new AboutDialog(AppLocal.getInstance().getIntString("AboutDialog.title"),
                        AppLocal.getInstance().getIntString("AboutDialog.version",
                                BasicProperties.getProperty("drareria.version"), BasicProperties.getProperty("drareria.build")),
                        AppLocal.getInstance().getIntString("AboutDialog.description")).setVisible(true);
            }
        }));
        m_menuBar.add(help);
    }

    private static JMenuItem menuItem(String key, ActionListener action) {
        JMenuItem item = new JMenuItem(AppLocal.getInstance().getIntString(key));
        item.addActionListener(action);
        return item;
    }

    /**
     * Prints the close-cash report (template Printer.CloseCash) of the till's cash register on
     * the receipt printer; it closes nothing.
     */
    private void printCloseCash() {
        Resource template = ResourceLoader.get("Printer.CloseCash");
        CashRegister cash = getActiveCash();
        // The template is checked first, so when both are missing the message is the one about
        // printing.
        if (template == null || cash == null) {
            JOptionPane.showMessageDialog(this, AppLocal.getInstance().getIntString(template == null ? "message.cannotprintticket" : "message.nocashregister"));
            return;
        }
        try {
            // The Velocity template is evaluated with "cash" bound to a formatter over the
            // register's payments; its output is ticket markup that TicketParser prints on
            // m_deviceTicket.
            ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
            script.put("cash", new CloseCashFormatter(new PaymentsModel(cash)));
            new TicketParser(m_deviceTicket).printTicket(script.eval(template.getText()).toString());
        } catch (ScriptException | TicketPrinterException ex) {
            logger.error("Cannot print the close-cash report", ex);
            JOptionPane.showMessageDialog(this, AppLocal.getInstance().getIntString("message.cannotprintticket") + "\n" + ex.getMessage());
        }
    }

    /**
     * The signer's maintenance screen, made with (AppView, UserView).
     */
    private void showMaintenancePanel(String className) {
        try {
            // The class needs a public constructor taking (AppView, UserView); the frame passes
            // itself for both. A missing class or constructor, or one that throws, ends in the
            // message instead.
            showView((JPanelView) Class.forName(className).getConstructor(AppView.class, UserView.class).newInstance(this, this));
        } catch (ReflectiveOperationException ex) {
            logger.error("Cannot open " + className, ex);
            JOptionPane.showMessageDialog(this, AppLocal.getInstance().getIntString("message.cannotopenscreen", className));
        }
    }

    /**
     * The signer's settings panel, shown with its settings and a button that saves them.
     */
    private void showConfigPanel(String className) {
        final PanelConfig config;
        try {
            // The settings class needs a public constructor with no arguments.
            config = (PanelConfig) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            logger.error("Cannot open " + className, ex);
            JOptionPane.showMessageDialog(this, AppLocal.getInstance().getIntString("message.cannotopenscreen", className));
            return;
        }
        final JPanel screen = new JPanel(new BorderLayout());
        screen.add(config.getConfigComponent(), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JLabel saved = new JLabel();
        buttons.add(button("button.save", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Writes the panel's values into AppConfig; the label keeps its text until the
                // screen is rebuilt.
                config.saveProperties(AppConfig.getInstance());
                saved.setText(AppLocal.getInstance().getIntString("message.settingssaved"));
            }
        }));
        buttons.add(saved);
        screen.add(buttons, BorderLayout.SOUTH);
        // Loads the settings each time it is shown, may always be left (values not saved are
        // dropped) and stays open across a change of user.
        showView(new JPanelView() {
            @Override
            public String getTitle() {
                return AppLocal.getInstance().getIntString("Menu.FiscalSettings");
            }

            @Override
            public void activate() {
                config.loadProperties(AppConfig.getInstance());
            }

            @Override
            public boolean deactivate() {
                return true;
            }

            @Override
            public JComponent getComponent() {
                return screen;
            }

            @Override
            public boolean userChanged(String newuser) {
                return true;
            }

            @Override
            public void refreshView() {
            }
        });
    }

    /**
     * Shows a screen in place of the one shown, if that one may be left.
     */
    private void showView(JPanelView view) {
        // When the open screen refuses, it stays and the new view is dropped without being
        // activated.
        if (m_view != null && !m_view.deactivate()) {
            return;
        }
        // The old screen is removed before the new one activates, so if activation fails the main
        // card is left with no screen and an empty title.
        closeView();
        try {
            view.activate();
        } catch (BasicException ex) {
            logger.error("Cannot open " + view.getTitle(), ex);
            JOptionPane.showMessageDialog(this, AppLocal.getInstance().getIntString("message.cannotopenscreen", view.getTitle())
                    + "\n" + ex.getMessage());
            return;
        }
        // A view becomes m_view only after activate succeeds.
        m_view = view;
        m_viewTitle.setText(view.getTitle());
        m_viewPanel.add(view.getComponent(), BorderLayout.CENTER);
        m_viewPanel.revalidate();
        m_viewPanel.repaint();
    }

    private void closeView() {
        if (m_view != null) {
            m_viewPanel.remove(m_view.getComponent());
            m_view = null;
        }
        m_viewTitle.setText("");
        // Swing does not lay out again on remove, so revalidate and repaint are needed for the
        // screen to disappear.
        m_viewPanel.revalidate();
        m_viewPanel.repaint();
    }

    private void login(User user) {
        // The user is set before the open screen is asked, so a screen that calls getUser sees the
        // new user.
        setActiveUser(user);
        // a screen left open by the previous user stays if it may be shown to this one
        if (m_view != null) {
            if (m_view.userChanged(user.getName())) {
                m_view.refreshView();
            } else {
                // The result of deactivate is not used here: the screen is closed whatever it
                // answers.
                m_view.deactivate();
                closeView();
            }
        }
        // The logged-in text shows only when no screen survived the login.
        if (m_view == null) {
            m_viewTitle.setText(AppLocal.getInstance().getIntString("label.loggedin", user.getName()));
        }
        m_menuBar.setVisible(true);
        m_cards.show(m_screens, "main");
    }

    /**
     * Shows the login screen; the user and the open screen stay until the next login.
     */
    @Override
    public void showLogin() {
        List<User> users;
        try {
            // Users come sorted by name. On failure the session is closed and the card and menu
            // stay as they were, so the login screen is not shown.
            users = HibDAOFactory.getUserDAO().get(Order.asc("name"));
        } catch (HibernateException ex) {
            logger.error("Cannot read the users", ex);
            HibernateUtil.closeSession();
            JOptionPane.showMessageDialog(this, AppLocal.getInstance().getIntString("message.cannotloadlist") + "\n" + ex.getMessage());
            return;
        }
        // Replaces the whole list; with no users in the database nobody can log in.
        m_users.setListData(users.toArray(new User[0]));
        m_menuBar.setVisible(false);
        m_cards.show(m_screens, "login");
    }

    /**
     * Logs the user out: closes the open screen (if it may be left) and shows the login screen.
     */
    @Override
    public void exitToLogin() {
        // A screen that refuses to be left cancels the logout: the user stays and the main card
        // stays shown.
        if (m_view != null && !m_view.deactivate()) {
            return;
        }
        closeView();
        setActiveUser(null);
        showLogin();
    }

    /**
     * Ends the program, if the open screen may be left.
     */
    private void exit() {
        if (m_view != null && !m_view.deactivate()) {
            return;
        }
        // The window is disposed first, then the process ends with status 0.
        dispose();
        System.exit(0);
    }

    public static JFrmTPV getInstance() {
        return m_instance;
    }

    /**
     * @return the user logged in on this till, or null
     */
    public static User getActiveUser() {
        return m_activeUser;
    }

    public static void setActiveUser(User user) {
        m_activeUser = user;
    }

    /**
     * @return the names of the users logged in now
     */
    public static Set<String> getActiveUserNames() {
        // The set holds at most one name, since there is one active user; it is empty when nobody
        // is logged in.
        Set<String> names = new HashSet<String>();
        if (m_activeUser != null) {
            names.add(m_activeUser.getName());
        }
        return names;
    }

    @Override
    public User getUser() {
        return getActiveUser();
    }

    @Override
    public String getProperty(String sKey) {
        return AppConfig.getInstance().getProperty(sKey);
    }

    @Override
    public String getHost() {
        return AppConfig.getInstance().getHost();
    }

    @Override
    public AppProperties getProperties() {
        return AppConfig.getInstance();
    }

    @Override
    public DeviceTicket getDeviceTicket() {
        return m_deviceTicket;
    }

    /**
     * @return null: no scanner is joined to the till
     */
    @Override
    public DeviceScanner getDeviceScanner() {
        return null;
    }

    /**
     * @return a new connection to the database, which the caller closes; null if there is none
     */
    @Override
    public Connection getConnection() {
        try {
            // A SQLException is logged and turned into null.
            return HibernateUtil.getInstance().getJdbcConnection();
        } catch (SQLException ex) {
            logger.error("Cannot connect to the database", ex);
            return null;
        }
    }

    @Override
    public CashRegister getActiveCash() {
        return AppConfig.getInstance().getActiveCash();
    }

    @Override
    public Location getInventoryLocation() {
        return AppConfig.getInstance().getInventoryLocation();
    }

    @Override
    public void waitCursorBegin() {
        // The wait cursor is set on the whole frame until waitCursorEnd sets the default one back.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    @Override
    public void waitCursorEnd() {
        setCursor(Cursor.getDefaultCursor());
    }

    @Override
    public AppCore getAppCore() {
        return m_appCore;
    }
}
