package org.drareria.tpv.payment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.drareria.basic.BasicException;
import org.drareria.data.gui.MessageInf;
import org.drareria.format.Formats;
import org.drareria.hibernate.Payment;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.config.JPanelConfigPayment;
import org.drareria.tpv.util.CurrencyUtils;

/**
 * Pays an amount: by clearing (the whole amount), by issuing a credit of it, by redeeming
 * stored credits (gateway CREDIT), or by card through the gateway payment.gateway names (OPI).
 * OK makes and saves the payment and closes the dialog; Add saves a payment of part of the
 * amount and leaves the rest to pay.
 */
@SuppressWarnings("serial")
public class JPaymentDialog extends JDialog implements JPaymentNotifier, JPaymentCreditRedeem {

    private final String m_sTransactionID = UUID.randomUUID().toString();
    private final PaymentGateway m_gateway = PaymentGatewayFac.getPaymentGateway(JPanelConfigPayment.Gateways.CREDIT,
            AppConfig.getInstance());
    /** the card gateway of the setting payment.gateway (OPI), or null */
    private final PaymentGateway m_cardGateway = PaymentGatewayOPI.getInstance();
    private PaymentPanel m_cardPanel;
    private double m_dRemaining;

    private final JLabel m_jRemaining = new JLabel();
    private final JLabel m_jMessage = new JLabel(" ");
    private final JButton m_jButtonAdd = new JButton(AppLocal.getInstance().getIntString("button.add"));
    private final JButton m_jButtonOK = new JButton(AppLocal.getInstance().getIntString("Button.OK"));
    private final JTabbedPane m_jTabs = new JTabbedPane();

    public JPaymentDialog(Window owner, double dTotal) {
        super(owner, AppLocal.getInstance().getIntString("JPaymentDialog.title"), ModalityType.APPLICATION_MODAL);
        m_dRemaining = dTotal;

        m_jRemaining.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        getContentPane().add(m_jRemaining, BorderLayout.NORTH);

        // the panels already set the buttons as they are made
        m_jTabs.addTab(AppLocal.getInstance().getIntString("JPaymentDialog.clearing"), new PaymentPanelClearing(this, "cash"));
        m_jTabs.addTab(AppLocal.getInstance().getIntString("JPaymentDialog.credit"), new PaymentPanelCredit(this));
        m_jTabs.addTab(AppLocal.getInstance().getIntString("JPaymentDialog.creditredeem"), new PaymentPanelCreditRedeem(this));
        m_cardPanel = m_cardGateway == null ? null : m_cardGateway.getInfoMagcardFactory(this);
        if (m_cardPanel != null) {
            m_jTabs.addTab(AppLocal.getInstance().getIntString("JPaymentDialog.card"), m_cardPanel.getComponent());
        }
        m_jTabs.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                activateSelected();
            }
        });
        getContentPane().add(m_jTabs, BorderLayout.CENTER);

        m_jButtonAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pay(false);
            }
        });
        m_jButtonOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pay(true);
            }
        });
        JButton cancel = new JButton(AppLocal.getInstance().getIntString("Button.Cancel"));
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        m_jMessage.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_jButtonAdd);
        buttons.add(m_jButtonOK);
        buttons.add(cancel);
        JPanel south = new JPanel(new BorderLayout());
        south.add(m_jMessage, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(south, BorderLayout.SOUTH);

        activateSelected();
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Asks for the amount to pay, then pays it with the dialog.
     */
    public static void showDialog(Window owner) {
        String input = JOptionPane.showInputDialog(owner, AppLocal.getInstance().getIntString("message.amounttopay"));
        if (input == null) {
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(input.trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            amount = 0.0;
        }
        if (CurrencyUtils.compare(amount, 0.0) <= 0) {
            JOptionPane.showMessageDialog(owner, AppLocal.getInstance().getIntString("message.invalidamount", input));
            return;
        }
        new JPaymentDialog(owner, CurrencyUtils.round(amount, 1)).setVisible(true);
    }

    /**
     * Prepares the panel shown for the amount still to pay. The buttons start as OK on, Add off;
     * the panel changes them as it needs.
     */
    private void activateSelected() {
        m_jRemaining.setText(AppLocal.getInstance().getIntString("JPaymentDialog.remaining", Formats.CURRENCY.formatValue(m_dRemaining)));
        clearMsg();
        setOKEnabled(true);
        setAddEnabled(false);
        Component panel = m_jTabs.getSelectedComponent();
        if (panel instanceof JPaymentInterface) {
            ((JPaymentInterface) panel).activate(m_sTransactionID, m_dRemaining);
        } else if (panel == m_cardPanel) {
            m_cardPanel.activate(m_sTransactionID, m_dRemaining, m_cardGateway);
        } else {
            ((PaymentPanelCreditRedeem) panel).activate(m_sTransactionID, m_dRemaining, m_gateway, this);
        }
    }

    /**
     * Makes the payment through the panel shown (through the gateway, if it is a gateway's
     * panel) and saves it.
     *
     * @param bClose
     *            true: the payment settles the amount, the dialog closes; false: the rest is
     *            left to pay
     */
    private void pay(boolean bClose) {
        Component panel = m_jTabs.getSelectedComponent();
        Payment payment;
        if (panel instanceof JPaymentInterface) {
            payment = ((JPaymentInterface) panel).executePayment();
        } else {
            PaymentInfoMagcard pinfo = ((PaymentPanel) panel).getPaymentInfoMagcard();
            boolean card = panel == m_cardPanel;
            (card ? m_cardGateway : m_gateway).execute(pinfo);
            if (!pinfo.isPaymentOK()) {
                setErrorMsg(pinfo.getMessage());
                return;
            }
            boolean refund = pinfo.getTransactionType() == TransactionType.REFUND;
            payment = new Payment();
            payment.setActiveCash();
            payment.setMethod(card ? "magcard" : refund ? "magcardrefund" : "creditredeem");
            payment.setAmount(refund ? -pinfo.getTotal() : pinfo.getTotal());
            // a card terminal authorises with its receipt number
            payment.setAuth_code(card ? pinfo.getTransactionID() : pinfo.getAuthorization());
            if (card) {
                // what the gateway needs to reverse it, and the card for the audit
                payment.setName(pinfo.getTerminalId() + ";" + pinfo.getTimestamp());
                payment.setSerial(Integer.valueOf(pinfo.getStan()));
                payment.setCard_number(pinfo.printCardNumber());
                payment.setComment(pinfo.getCardCircuit());
            }
            payment.setPaymentInfo(pinfo);
        }
        try {
            payment.save();
        } catch (BasicException ex) {
            new MessageInf(-33554432, AppLocal.getInstance().getIntString("message.cannotsavepayment"), ex).show(this);
            return;
        }
        if (bClose) {
            dispose();
        } else {
            m_dRemaining = CurrencyUtils.round(m_dRemaining - payment.getAmount(), 1);
            activateSelected();
        }
    }

    @Override
    public void setAddEnabled(boolean value) {
        m_jButtonAdd.setEnabled(value);
    }

    @Override
    public void setOKEnabled(boolean value) {
        m_jButtonOK.setEnabled(value);
    }

    @Override
    public void setMsg(String sMessage) {
        m_jMessage.setForeground(Color.BLACK);
        m_jMessage.setText(sMessage);
    }

    @Override
    public void setErrorMsg(String sMessage) {
        m_jMessage.setForeground(Color.RED);
        m_jMessage.setText(sMessage);
    }

    @Override
    public void clearMsg() {
        m_jMessage.setText(" ");
    }
}
