/*
 * Reuses the credit-redeem form as a confirmation-only refund panel. The constructor hides every
 * entry field, the check button and the keypad, keeps Add off and OK on, and shows a please-check
 * prompt. Because resetState only sets the paid amount to the total, activate needs no card
 * reader, message interface or field reset, and getPaymentInfoMagcard returns a refund of that
 * full total.
 */
package org.drareria.tpv.payment;

import org.drareria.resources.AppLocal;

public class PaymentPanelCredit extends PaymentPanelCreditRedeem {

	private static final long serialVersionUID = -7517043400294015188L;

	/** Creates new form PaymentPanelCredit */
	public PaymentPanelCredit(JPaymentNotifier notifier) {
		super(notifier);
		jLabelAmount.setVisible(false);
		m_jAmount.setVisible(false);
		jLabelCreditId.setVisible(false);
		m_jCreditId.setVisible(false);
		jLabelCreditRemain.setVisible(false);
		m_jCreditRemain.setVisible(false);
		jLabelExpDate.setVisible(false);
		m_jExpirationDate.setVisible(false);
		jButtonCheck.setVisible(false);
		m_notifier.setAddEnabled(false); // Disable the Add Button
		m_notifier.setOKEnabled(true);
		m_jNumberKeys.setVisible(false);
		jLabelPrompt.setText(AppLocal.getInstance().getIntString("message.pleasecheck"));
	}

	/*
	 * (non-Javadoc)
	 * @see org.drareria.tpv.payment.PaymentPanelCreditRedeem#resetState()
	 */
	@Override
	protected void resetState() {
		// The inherited activate calls this after storing m_dTotal, so a total of 25.00 becomes a
		// refund of 25.00.
		m_dPaid = m_dTotal;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.drareria.tpv.payment.PaymentPanelCreditRedeem#getPaymentInfoMagcard
	 * ()
	 */
	@Override
	public PaymentInfoMagcard getPaymentInfoMagcard() {
		return new PaymentInfoMagcard(null, // hmno
				null, // card number
				null, // exp date
				m_sTransactionID, // trans.
				m_dPaid, // total
				TransactionType.REFUND, // type
				null // track
				);
	}
}
