/*
 * Austrian fiscal maintenance view. The constructor reads the DEP path from config, builds the
 * widgets, then fills the read-only certificate fields from the shared JSignatureGenerator
 * instance, which it casts to JSignatureGeneratorAT. The null-receipt and start-receipt buttons
 * each create a new Ticket for the active cash and the stored user. They have the AT generator
 * fill it, then pass it to printTicket, which renders a Velocity resource and sends the text to
 * the ticket parser. The DEP button asks for two dates and hands a file path built from the
 * configured directory to CreateDEPJsonFile. The result is shown in the message label.
 */
package org.drareria.fiscal.at;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.drareria.basic.BasicException;
import org.drareria.beans.JCalendarDialog;
import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.fiscal.at.DEP.CreateDEPJsonFile;
import org.drareria.fiscal.exceptions.FiscalSignatureException;
import org.drareria.gui.AppView;
import org.drareria.gui.forms.UserView;
import org.drareria.gui.panels.JFrmTPV;
import org.drareria.hibernate.Resource;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.User;
import org.drareria.hibernate.formatters.CustomerFormatter;
import org.drareria.hibernate.formatters.TicketFormatter;
import org.drareria.scripting.ScriptEngine;
import org.drareria.scripting.ScriptException;
import org.drareria.scripting.ScriptFactory;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.forms.JPanelView;
import org.drareria.tpv.printer.TicketParser;
import org.drareria.tpv.printer.TicketPrinterException;
import org.drareria.tpv.util.ResourceLoader;

/**
 * Austrian maintenance panel. It shows the signing certificate, prints the null and start
 * receipts, and exports a DEP file for a chosen date range.
 */
public class JPanelCryptoAT
        extends JPanel
        implements JPanelView {

    private static final long serialVersionUID = -4687159717542831442L;
    /**
     * Supplies the ticket device for the parser and the active cash that every new receipt is
     * attached to.
     */
    protected AppView m_App;
    /**
     * Built once in the constructor from the device ticket; every print from this panel goes
     * through this parser.
     */
    private TicketParser m_ticketParser;
    /**
     * Captured once at construction. Every receipt created here carries this user, and userChanged
     * does not replace it.
     */
    private User m_User;

    /**
     * Read once in the constructor. It serves as the label suffix and as the directory prefix of
     * every DEP export, so a config change only takes effect in a new panel.
     */
    private String m_depPath;

    /**
     * All widgets stay null until initComponents runs; the constructor and the handlers rely on
     * that call having happened first.
     */
    private JButton jButtonDEP;
    private JButton jButtonInit;
    private JButton jButtonNosale;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    /**
     * Shows the bundle text followed by the configured DEP directory.
     */
    private JLabel jLabelDEPPath;
    /**
     * Status line for the DEP export: an invalid date range, success or failure.
     */
    private JLabel jLabelMsg;
    /**
     * The three text fields are display only and hold the certificate serial and subject.
     */
    private JTextField jTextFieldSerialDec;
    private JTextField jTextFieldSerialHex;
    private JTextField jTextFieldSubject;

    /**
     * Creates new form JPanelCryptoAT
     *
     * @param oApp
     * @param oUser
     */
    public JPanelCryptoAT(AppView oApp, UserView oUser) {
        // Must be set before the next line, which takes the device from it.
        m_App = oApp;
        m_ticketParser = new TicketParser(m_App.getDeviceTicket());
        m_User = oUser.getUser();
        m_depPath = AppConfig.getInstance().getProperty("fiscal.at.dep_path");

        // Has to run before the setters below; otherwise jLabelDEPPath, jLabelMsg and the text
        // fields would still be null.
        initComponents();

        // If fiscal.at.dep_path is unset, string concatenation shows the word "null" here and in
        // the export path.
        jLabelDEPPath.setText(jLabelDEPPath.getText() + " " + m_depPath);

        // Clears the placeholder text set in initComponents.
        jLabelMsg.setText("");

        try {
            // Expects the AT generator. With no instance, the NullPointerException is caught below
            // and the receipt buttons are disabled; the DEP export stays enabled.
            String subject = ((X509Certificate) ((JSignatureGeneratorAT) JSignatureGenerator.getInstance()).getSigningCertificate()).getSubjectX500Principal().getName();
            // The instance is fetched and cast again, and getSigningCertificate is called a second
            // time, so a GeneralSecurityException here also leaves the subject unset.
            BigInteger serno = ((X509Certificate) ((JSignatureGeneratorAT) JSignatureGenerator.getInstance()).getSigningCertificate()).getSerialNumber();
            // Same number in two bases without leading zeros, e.g. 255 shows as "ff" and "255".
            jTextFieldSerialHex.setText(serno.toString(16));
            jTextFieldSerialDec.setText(serno.toString());
            jTextFieldSubject.setText(subject);
        } catch (GeneralSecurityException ex) {
            // The subject field stays empty in this case.
            jTextFieldSerialHex.setText("Serial number unavailable");
            jTextFieldSerialDec.setText("Serial number unavailable");
        } catch (NullPointerException ex) {
            // Both receipt handlers call methods on the cast instance, so they are switched off
            // when there is none.
            jButtonInit.setEnabled(false);
            jButtonNosale.setEnabled(false);
        }

        // These repeat the non-editable setting made in initComponents. The subject field is only
        // set read-only there.
        jTextFieldSerialHex.setEditable(false);
        jTextFieldSerialDec.setEditable(false);
    }

    @Override
    public String getTitle() {
        // Localised menu title shared with the menu entry key Menu.Crypto.
        return AppLocal.getInstance().getIntString("Menu.Crypto");
    }

    @Override
    public JComponent getComponent() {
        // The panel itself is the view component; no wrapper is created.
        return this;
    }

    @Override
    public void activate() throws BasicException {
        // No action
    }

    @Override
    public boolean deactivate() {
        // Always true, so leaving this panel is never blocked.
        return true;
    }

    @Override
    public boolean userChanged(String newuser) {
        // Accepts any user change without touching m_User, so later receipts keep the user
        // captured at construction.
        return true;
    }

    @Override
    public void refreshView() {
        // No action
    }

    /**
     *
     * @param oTicket
     * @param sresourcename
     */
    public void printTicket(Ticket oTicket, String sresourcename) {
        // A missing resource only shows a message. Names containing "drawer" in any case count a
        // drawer opening before printing, even if printing then fails.
        Resource resource = ResourceLoader.get(sresourcename);
        // ResourceLoader gives null for an unknown name; nothing is printed and no drawer is
        // counted in that case.
        if (resource == null) {
            JOptionPane.showMessageDialog(null, AppLocal.getInstance().getIntString("message.cannotprintticket"));
        } else {
            if (sresourcename.toLowerCase().contains("drawer")) {
                // The drawer count goes to the cash of the JFrmTPV singleton. The tickets built by
                // the buttons take their cash from m_App instead.
                JFrmTPV.getInstance().getActiveCash().incCountOpenDrawer();
            }

            try {
                // Velocity is chosen explicitly; the template text comes from the resource loaded
                // above.
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);

                // The template sees a formatted view as "ticket" and the raw Ticket object as
                // "place".
                script.put("ticket", new TicketFormatter(oTicket));
                script.put("place", oTicket);
                // An empty string keeps the customer variable defined for the template when the
                // ticket has no customer.
                script.put("customer", oTicket.getCustomer() != null ? new CustomerFormatter(oTicket.getCustomer()) : "");
                
				// The resource text is a Velocity template; its rendered output is what gets
				// printed.
				m_ticketParser.printTicket(script.eval(resource.getText()).toString());
            } catch (ScriptException | TicketPrinterException | ClassCastException e) {
                // The exception message follows the localised text on a new line. Printing errors
                // never propagate to the button handlers.
                JOptionPane.showMessageDialog(null, AppLocal.getInstance().getIntString("message.cannotprintticket") + "\n" + e.getMessage());
            }
        }

    }

    /**
     * Builds the layout.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        jTextFieldSerialHex = new JTextField();
        jTextFieldSerialDec = new JTextField();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jButtonNosale = new JButton();
        jButtonInit = new JButton();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jTextFieldSubject = new JTextField();
        jButtonDEP = new JButton();
        jLabelDEPPath = new JLabel();
        jLabelMsg = new JLabel();

        // The layout below adds a right gap of at least 176 pixels after columns up to 626 wide.
        setPreferredSize(new Dimension(848, 450));
        setRequestFocusEnabled(false);

        // Labels 1 and 4 use AppLocal, while the rest read the messages bundle directly; both
        // sources need the keys.
        jLabel1.setText(AppLocal.getInstance().getIntString("JPanelCryptoAT.certificate"));
        // Black bottom border only, one pixel high, so labels 1 and 4 read as underlined section
        // headers.
        jLabel1.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0, 0, 0)));
        // The layout later places this label with a fixed 600 pixel width, so these 54 by 16 sizes
        // only affect its height.
        jLabel1.setMaximumSize(new Dimension(54, 16));
        jLabel1.setMinimumSize(new Dimension(54, 16));
        jLabel1.setPreferredSize(new Dimension(54, 16));
        jLabel1.setRequestFocusEnabled(false);

        jTextFieldSerialHex.setEditable(false);

        jTextFieldSerialDec.setEditable(false);

        // Later keys in this method are looked up here, so a missing key throws
        // MissingResourceException while the panel is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("org/drareria/tpv/i18n/messages");
        jLabel2.setText(bundle.getString("JPanelCryptoAT.hex"));

        jLabel3.setText(bundle.getString("JPanelCryptoAT.dec"));

        jLabel4.setText(bundle.getString("JPanelCryptoAT.nosalerec"));
        jLabel4.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0, 0, 0)));
        jLabel4.setMaximumSize(new Dimension(54, 16));
        jLabel4.setMinimumSize(new Dimension(54, 16));
        jLabel4.setPreferredSize(new Dimension(54, 16));
        jLabel4.setRequestFocusEnabled(false);

        jButtonNosale.setText(bundle.getString("JPanelCryptoAT.nosale"));
        // Each anonymous listener only forwards to the matching handler method below.
        jButtonNosale.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNosaleActionPerformed(evt);
            }
        });

        jButtonInit.setText(bundle.getString("JPanelCryptoAT.init"));
        jButtonInit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonInitActionPerformed(evt);
            }
        });

        jLabel5.setText(bundle.getString("JPanelCryptoAT.info.nosale"));

        jLabel6.setText(bundle.getString("JPanelCryptoAT.info.init1"));

        jLabel7.setText(bundle.getString("JPanelCryptoAT.info.init2"));

        // Pure red draws attention to the start-receipt warning.
        jLabel8.setForeground(new Color(255, 0, 0));
        jLabel8.setText(bundle.getString("JPanelCryptoAT.warning.init"));

        jLabel9.setText(bundle.getString("JPanelCryptoAT.serno"));

        jLabel10.setText(bundle.getString("JPanelCryptoAT.subject"));

        jTextFieldSubject.setEditable(false);

        jButtonDEP.setText(bundle.getString("JPanelCryptoAT.jButtonDEP.text")); // NOI18N
        jButtonDEP.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDEPActionPerformed(evt);
            }
        });

        jLabelDEPPath.setText(bundle.getString("JPanelCryptoAT.jLabelDEPPath.text")); // NOI18N

        // Placeholder that lets the label have a size in the designer; the constructor clears it
        // right after.
        jLabelMsg.setText("message text"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // One leading column. The serial row runs label, an 18 pixel gap, hex label, a 200 pixel
        // hex field, dec label and a 200 pixel dec field. The DEP and init buttons share one
        // non-resizable group, so both take the wider width, with init at least 125.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel5)
                                .addComponent(jLabel6)
                                .addComponent(jLabel7)
                                .addComponent(jLabel8)
                                .addComponent(jButtonNosale, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                                .addComponent(jLabel10)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(jTextFieldSubject))
                                        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                                .addComponent(jLabel9)
                                                .addGap(18, 18, 18)
                                                .addComponent(jLabel2)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jTextFieldSerialHex, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(jLabel3)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jTextFieldSerialDec, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)))
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                .addComponent(jButtonDEP, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jButtonInit, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 125, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jLabelDEPPath, GroupLayout.PREFERRED_SIZE, 472, GroupLayout.PREFERRED_SIZE))
                                .addComponent(jLabelMsg, GroupLayout.PREFERRED_SIZE, 626, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(176, Short.MAX_VALUE))
        );
        // The top gap is 35 pixels and sections are 18 apart. The red warning sits only 5 pixels
        // below the second info line, which keeps it attached to the start button.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(35, 35, 35)
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel10)
                                .addComponent(jTextFieldSubject, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jTextFieldSerialHex, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jTextFieldSerialDec, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel2)
                                .addComponent(jLabel3)
                                .addComponent(jLabel9))
                        .addGap(18, 18, 18)
                        .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel5)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonNosale)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel6)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel7)
                        .addGap(5, 5, 5)
                        .addComponent(jLabel8)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonInit)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jButtonDEP)
                                .addComponent(jLabelDEPPath))
                        .addGap(18, 18, 18)
                        .addComponent(jLabelMsg)
                        .addContainerGap(58, Short.MAX_VALUE))
        );
    }

    /**
     * Builds a null receipt on a fresh ticket for the active cash and user. A signing failure
     * still prints the ticket as populated so far; other BasicExceptions are logged and shown
     * without printing.
     */
    private void jButtonNosaleActionPerformed(ActionEvent evt) {
        // A new, unsaved Ticket each click, so nothing from an earlier receipt carries over.
        Ticket ticket = new Ticket();
        // Uses m_App's active cash as read at click time, not when the panel was built.
        ticket.setParent(m_App.getActiveCash());
        ticket.setUser(m_User);

        try {
            ((JSignatureGeneratorAT) org.drareria.fiscal.JSignatureGenerator.getInstance()).populateNullTicket(ticket);
            printTicket(ticket, "Printer.Ticket");
        } catch (FiscalSignatureException ex) {
            printTicket(ticket, "Printer.Ticket");
        } catch (BasicException ex) {
            // Logged with a null message, so only the exception itself identifies the failure.
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, AppLocal.getInstance().getIntString("message.cryptoticketerror") + "\n" + ex.getMessage());
        }

    }

    /**
     * Start receipt. Only a BasicException is caught, and then nothing is printed.
     */
    private void jButtonInitActionPerformed(ActionEvent evt) {
        // Same setup as the null receipt, but a FiscalSignatureException is handled by the
        // BasicException branch below.
        Ticket ticket = new Ticket();
        ticket.setParent(m_App.getActiveCash());
        ticket.setUser(m_User);

        try {
            ((JSignatureGeneratorAT) org.drareria.fiscal.JSignatureGenerator.getInstance()).populateStartTicket(ticket);
            // Printing happens only if populateStartTicket returned normally.
            printTicket(ticket, "Printer.Ticket");
        } catch (BasicException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, AppLocal.getInstance().getIntString("message.cryptoticketerror") + "\n" + ex.getMessage());
        }
    }

    private void jButtonDEPActionPerformed(ActionEvent evt) {

        // Starts from the current instant in the default time zone; only the date parts are then
        // overwritten.
        Calendar cal = Calendar.getInstance();
        // Only the calendar day is fixed; cal.set keeps the current time of day and milliseconds.
        cal.set(2017, Calendar.JANUARY, 1);

        // The start dialog opens on the preset day, and the end dialog opens on now.
        Date date_from = JCalendarDialog.showCalendar(
                this, cal.getTime(), AppLocal.getInstance().getIntString("label.from"));
        Date date_to = JCalendarDialog.showCalendar(
                this, new Date(), AppLocal.getInstance().getIntString("label.to"));

        // A cancelled dialog gives null. The range must be strictly increasing, so an equal from
        // and to date is rejected.
        if ((date_to == null) || (date_from == null) || !date_from.before(date_to)) {
            // Reported on the label, not in a dialog, and no file is written.
            jLabelMsg.setText(AppLocal.getInstance().getIntString("message.invaliddateinterval"));
        } else {
            // Builds "<dep_path>/DEP_<from>_<to>" with both dates as yyyy-MM-dd and no extension
            // appended.
            StringBuilder outfile = new StringBuilder();
            // Only the calendar day goes into the name; CreateDEPJsonFile still receives the full
            // Date values with their time of day.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
            outfile.append(m_depPath);
            outfile.append("/DEP_");
            // Formatted in the default time zone, the same one the dialogs' Date values were shown
            // in.
            outfile.append(sf.format(date_from));
            outfile.append("_");
            outfile.append(sf.format(date_to));

            // The outcome goes to the message label rather than a dialog.
            if (CreateDEPJsonFile.createDEPJsonFile(outfile.toString(), JFrmTPV.getInstance().getHost(), date_from, date_to)) {
                // Success and failure both overwrite any earlier message in the label.
                jLabelMsg.setText(AppLocal.getInstance().getIntString("message.depoutputok"));
            } else {
                jLabelMsg.setText(AppLocal.getInstance().getIntString("message.cannotcreatedep"));
            }

        }

    }

}
