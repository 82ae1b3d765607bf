package org.drareria.tpv.payment;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.drareria.resources.AppLocal;

/**
 * The payment dialog's panel for the OPI card terminal. The card is read and the amount confirmed
 * on the terminal, so the panel only says so; the due total is paid at once.
 */
public class PaymentPanelOPI extends JPanel implements PaymentPanel {

    private static final long serialVersionUID = 1L;

    private final JPaymentNotifier m_notifier;
    private String m_sTransactionID;
    private double m_dTotal;

    public PaymentPanelOPI(JPaymentNotifier notifier) {
        m_notifier = notifier;
        setLayout(new BorderLayout());
        add(new JLabel(AppLocal.getInstance().getIntString("message.opiterminal"), SwingConstants.CENTER), BorderLayout.CENTER);
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void activate(String sTransaction, double dTotal, PaymentGateway oGateway) {
        m_sTransactionID = sTransaction;
        m_dTotal = dTotal;
        // the terminal takes the whole amount, so there is nothing to add
        m_notifier.setAddEnabled(false);
        m_notifier.setOKEnabled(true);
    }

    @Override
    public PaymentInfoMagcard getPaymentInfoMagcard() {
        return new PaymentInfoMagcard(null, null, null, m_sTransactionID, m_dTotal, TransactionType.AUTH_CAPTURE, null);
    }

    @Override
    public PaymentInfoMembercard getPaymentInfoMembercard() {
        return null;
    }
}
