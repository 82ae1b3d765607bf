/*
 * Lays out one labelled control per setting in a two-column form, and ties each control to one
 * fiscal.* key of AppConfig. loadProperties fills the controls and decrypts the three secrets.
 * saveProperties writes every control back as a local property and encrypts those secrets again.
 * The secrets' keys come from other fields of the same form, so the register id and key alias must
 * be read before the secrets in both directions. Changing either of them re-encrypts the matching
 * secrets on the next save.
 */
package org.drareria.fiscal.at;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.config.PanelConfig;
import org.drareria.tpv.util.AltEncrypter;

/**
 * Settings panel of Austrian receipt signing: the settings JSignatureGeneratorAT and its signature
 * devices read. Secrets are stored encrypted ("crypt:") with the keys the signer decrypts them
 * with: the turnover key and the PC/SC PIN by the register id, the PKCS#11 PIN by the key alias.
 */
@SuppressWarnings("serial")
public class JPanelConfigCryptoAT extends JPanel implements PanelConfig {

    /** the signature devices the signer knows (fiscal.at.jws_module) */
    private static final String[] JWS_MODULES = {"PKCS11", "PCSC", "Mobile", "fake"};

    /**
     * Each control matches one property in loadProperties and saveProperties. A new setting needs
     * a row in the constructor and a line in both methods.
     */
    private final JTextField jTextFieldRegisterId = new JTextField(20);
    private final JComboBox<String> jComboSignatureAlg = new JComboBox<String>();
    private final JPasswordField jPasswordTurnoverKey = new JPasswordField(30);
    private final JTextField jTextFieldTaxAssignment = new JTextField(30);
    private final JTextField jTextFieldInitialTurnover = new JTextField(20);
    private final JCheckBox jCheckLogRoundingDeltas = new JCheckBox();
    /**
     * Only the four device names can be picked. A stored name outside them leaves the selection as
     * it was, because a non-editable JComboBox ignores unknown items.
     */
    private final JComboBox<String> jComboJWSModule = new JComboBox<String>(JWS_MODULES);
    private final JTextField jTextFieldPKCS11CfgFile = new JTextField(30);
    private final JTextField jTextFieldPKCS11Key = new JTextField(20);
    private final JPasswordField jPasswordPKCS11Pin = new JPasswordField(20);
    private final JPasswordField jPasswordPCSCPin = new JPasswordField(20);
    private final JTextField jTextFieldMobileURL = new JTextField(30);

    public JPanelConfigCryptoAT() {
        // The choices are the RKSuite constant names, so the stored signature algorithm is a
        // name() value that loadProperties selects back.
        for (RKSuite suite : RKSuite.values()) {
            jComboSignatureAlg.addItem(suite.name());
        }
        setOpaque(false);
        setLayout(new GridBagLayout());

        JLabel title = new JLabel(AppLocal.getInstance().getIntString("Menu.Crypto"));
        title.setFont(new Font("Dialog", Font.BOLD, 11));
        title.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
        // The title and the warning span both columns in rows 0 and 1, which is why the field rows
        // start at 2.
        add(title, constraints(0, 0, 2));
        JLabel warning = new JLabel(AppLocal.getInstance().getIntString("JPanelConfigCryptoAT.warning"));
        warning.setForeground(Color.RED);
        add(warning, constraints(0, 1, 2));

        // addRow returns the next free row, so rows stack in call order; moving these lines
        // reorders the form.
        int row = 2;
        row = addRow(row, "JPanelConfigCryptoAT.registerid", jTextFieldRegisterId);
        row = addRow(row, "JPanelConfigCryptoAT.signaturealg", jComboSignatureAlg);
        row = addRow(row, "JPanelConfigCryptoAT.turnoverkey", jPasswordTurnoverKey);
        row = addRow(row, "JPanelConfigCryptoAT.taxassignment", jTextFieldTaxAssignment);
        row = addRow(row, "JPanelConfigCryptoAT.initialturnover", jTextFieldInitialTurnover);
        row = addRow(row, "JPanelConfigCryptoAT.logroundingdeltas", jCheckLogRoundingDeltas);
        row = addRow(row, "JPanelConfigCryptoAT.jwsmodule", jComboJWSModule);
        row = addRow(row, "JPanelConfigCryptoAT.pkcs11cfgfile", jTextFieldPKCS11CfgFile);
        row = addRow(row, "JPanelConfigCryptoAT.pkcs11key", jTextFieldPKCS11Key);
        row = addRow(row, "JPanelConfigCryptoAT.pkcs11pin", jPasswordPKCS11Pin);
        row = addRow(row, "JPanelConfigCryptoAT.pcscpin", jPasswordPCSCPin);
        row = addRow(row, "JPanelConfigCryptoAT.mobileurl", jTextFieldMobileURL);
        // the rest of the height stays empty below the rows
        GridBagConstraints filler = constraints(0, row, 2);
        // Weight 1 lets this empty label take all spare height, which keeps the rows at the top.
        // Without it, GridBagLayout would centre them vertically.
        filler.weighty = 1;
        add(new JLabel(), filler);
    }

    /**
     * The field's weightx of 1 gives column 1 all the spare width, and the labels keep their own
     * width in column 0.
     */
    private int addRow(int row, String labelKey, Component field) {
        add(new JLabel(AppLocal.getInstance().getIntString(labelKey)), constraints(0, row, 1));
        GridBagConstraints c = constraints(1, row, 1);
        c.weightx = 1;
        add(field, c);
        return row + 1;
    }

    /**
     * fill stays NONE, so each field keeps its preferred width set by its column count. Every cell
     * is left-aligned with 4 px above and below and 12 px on each side.
     */
    private static GridBagConstraints constraints(int x, int y, int width) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = width;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 12, 4, 12);
        return c;
    }

    @Override
    public void loadProperties(AppConfig config) {
        // Read first, because the turnover key and the PC/SC PIN are decrypted with it.
        String registerId = config.getProperty("fiscal.register_id");
        jTextFieldRegisterId.setText(registerId);
        jComboSignatureAlg.setSelectedItem(config.getProperty("fiscal.at.signature_alg"));
        jPasswordTurnoverKey.setText(decrypt(config.getProperty("fiscal.at.turnover_key"), registerId));
        jTextFieldTaxAssignment.setText(config.getProperty("fiscal.at.tax_assignment"));
        jTextFieldInitialTurnover.setText(config.getProperty("fiscal.at.initial_turnover"));
        // Any value other than exactly "true", a missing one included, leaves the box unticked.
        jCheckLogRoundingDeltas.setSelected("true".equals(config.getProperty("fiscal.at.log_rounding_deltas")));
        jComboJWSModule.setSelectedItem(config.getProperty("fiscal.at.jws_module"));
        jTextFieldPKCS11CfgFile.setText(config.getProperty("fiscal.at.pkcs11.cfgfile"));
        // The PKCS#11 PIN is decrypted with the alias, so the alias has to be read before it.
        String keyAlias = config.getProperty("fiscal.at.pkcs11.key");
        jTextFieldPKCS11Key.setText(keyAlias);
        jPasswordPKCS11Pin.setText(decrypt(config.getProperty("fiscal.at.pkcs11.pin"), keyAlias));
        jPasswordPCSCPin.setText(decrypt(config.getProperty("fiscal.at.pcsc.pin"), registerId));
        jTextFieldMobileURL.setText(config.getProperty("fiscal.at.mobile.url"));
    }

    @Override
    public void saveProperties(AppConfig config) {
        // The register id and alias are taken as typed now, so the secrets are saved under the
        // current values even when those fields were just changed.
        String registerId = jTextFieldRegisterId.getText();
        config.setLocalProperty("fiscal.register_id", registerId);
        config.setLocalProperty("fiscal.at.signature_alg", (String) jComboSignatureAlg.getSelectedItem());
        config.setLocalProperty("fiscal.at.turnover_key", encrypt(jPasswordTurnoverKey.getPassword(), registerId));
        config.setLocalProperty("fiscal.at.tax_assignment", jTextFieldTaxAssignment.getText());
        config.setLocalProperty("fiscal.at.initial_turnover", jTextFieldInitialTurnover.getText());
        // Written as "true" or "false", the form that loadProperties compares against.
        config.setLocalProperty("fiscal.at.log_rounding_deltas", String.valueOf(jCheckLogRoundingDeltas.isSelected()));
        config.setLocalProperty("fiscal.at.jws_module", (String) jComboJWSModule.getSelectedItem());
        config.setLocalProperty("fiscal.at.pkcs11.cfgfile", jTextFieldPKCS11CfgFile.getText());
        String keyAlias = jTextFieldPKCS11Key.getText();
        config.setLocalProperty("fiscal.at.pkcs11.key", keyAlias);
        config.setLocalProperty("fiscal.at.pkcs11.pin", encrypt(jPasswordPKCS11Pin.getPassword(), keyAlias));
        config.setLocalProperty("fiscal.at.pcsc.pin", encrypt(jPasswordPCSCPin.getPassword(), registerId));
        config.setLocalProperty("fiscal.at.mobile.url", jTextFieldMobileURL.getText());
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }

    /**
     * @return the value as the signer reads it: a "crypt:" value decrypted with "drareria" and the
     *         key name, others as they are
     */
    private static String decrypt(String value, String keyName) {
        // substring(6) drops the six-character "crypt:" prefix. The key text is "drareria"
        // followed by the key name, built the same way as in encrypt, so a value needs the key
        // name it was saved with.
        return value.startsWith("crypt:") ? new AltEncrypter("drareria" + keyName).decrypt(value.substring(6)) : value;
    }

    private static String encrypt(char[] value, String keyName) {
        // The prefix is always added, even for an empty field, so every saved secret goes back
        // through decrypt when loaded.
        return "crypt:" + new AltEncrypter("drareria" + keyName).encrypt(new String(value));
    }
}
