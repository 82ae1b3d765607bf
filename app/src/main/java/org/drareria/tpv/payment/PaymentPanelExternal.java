package org.drareria.tpv.payment;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.drareria.resources.AppLocal;

/**
 * A payment made outside the till (e.g. on a card terminal not joined to it), which the panel
 * only records: a message (jLabel1) and, for card payments, the card type the cashier enters
 * (jPanel1, kept in m_cardType).
 */
@SuppressWarnings("serial")
public abstract class PaymentPanelExternal extends JPanel {

    protected JPaymentNotifier m_notifier;
    protected String m_sTransactionID;
    protected double m_dTotal;
    protected String m_cardType;

    protected JLabel jLabel1;
    protected JPanel jPanel1;

    public PaymentPanelExternal(JPaymentNotifier notifier) {
        m_notifier = notifier;
        setLayout(new BorderLayout());
        jLabel1 = new JLabel();
        jLabel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(jLabel1, BorderLayout.NORTH);

        jPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JTextField cardType = new JTextField(15);
        cardType.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                m_cardType = cardType.getText();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                m_cardType = cardType.getText();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        jPanel1.add(new JLabel(AppLocal.getInstance().getIntString("label.cardtype")));
        jPanel1.add(cardType);
        add(jPanel1, BorderLayout.CENTER);
    }
}
