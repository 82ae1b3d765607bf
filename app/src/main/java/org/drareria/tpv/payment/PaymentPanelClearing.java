/*
 * Presents a payment that needs no entry and always settles the whole sale total. The constructor
 * fixes the method and turns Add off, activate stores the transaction and total and turns OK on,
 * and executePayment turns those two values into a Payment. That Payment's info carries the
 * transaction ID, and its comment is the inherited card type only for the magcard method.
 */
package org.drareria.tpv.payment;

import javax.swing.JComponent;

import org.drareria.hibernate.Payment;
import org.drareria.resources.AppLocal;

public class PaymentPanelClearing extends PaymentPanelExternal implements JPaymentInterface {

	private static final long serialVersionUID = 2230427294324837272L;
	private String m_method;

	/** Creates new form PaymentPanelClearing */
	public PaymentPanelClearing(JPaymentNotifier notifier, String sMethod) {
		super(notifier);
		m_notifier.setAddEnabled(false); // Disable the Add Button
		m_method = sMethod;
		// The inherited jPanel1 stays visible only for the magcard method; any other method, null
		// included, hides it.
		if (!"magcard".equals(sMethod)) {
			jPanel1.setVisible(false);
		}
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void activate(String sTransaction, double dTotal) {
		m_sTransactionID = sTransaction;
		m_dTotal = dTotal;
		jLabel1.setText(AppLocal.getInstance().getIntString("message.clearingpanel"));
		m_notifier.setOKEnabled(true);
	}

	@Override
	public PaymentInfoMagcard getPaymentInfoMagcard() {
		return null;
	}

	@Override
	public PaymentInfoMembercard getPaymentInfoMembercard() {
		return null;
	}

	@Override
	public Payment executePayment() {
		Payment payment = new Payment();
		payment.setActiveCash();
		payment.setMethod(m_method);
		payment.setAmount(m_dTotal);
		payment.setPaymentInfo(new PaymentInfoMagcard(null, null, null, m_sTransactionID, m_dTotal));
		payment.setComment("magcard".equals(m_method) ? m_cardType : null);
		return payment;
	}

	@Override
	public boolean exceededTendered() {
		return false;
	}
}
