/*
 * Redeems a stored credit against a sale. Keystrokes received by the hidden, zero-size
 * m_jKeyFactory area feed a card reader, and a complete card number fills m_jCreditId; the keypad
 * can also type the ID there, after which the check button appears. check() asks the gateway for
 * that credit's total and expiry, splits the sale into the part taken from the credit and any
 * remainder, and enables Add for a partial payment or OK for a full one. getPaymentInfoMagcard
 * builds the capture from that state. The four-argument activate must run first, since it supplies
 * the message interface, gateway, transaction and total.
 */
package org.drareria.tpv.payment;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.drareria.beans.JNumberKeys;
import org.drareria.beans.NumberListener;
import org.drareria.format.Formats;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.util.CurrencyUtils;

public class PaymentPanelCreditRedeem extends javax.swing.JPanel implements PaymentPanel {

	private static final long serialVersionUID = -32689386304285994L;

	/**
	 * Set on each activate; check() sends the lookup through it, so check() must not run before
	 * activate.
	 */
	private PaymentGateway m_gateway;

	protected JPaymentNotifier m_notifier;
	protected String m_sTransactionID;
	protected double m_dTotal;
	private NumberListener m_numberListener;

	/**
	 * Amount this panel takes from the credit, which is the sale total, or the whole credit when
	 * the credit is smaller; it becomes the capture total.
	 */
	protected Double m_dPaid;
	/**
	 * isPartial means the credit is below the sale total; hasRemain means it is above, and
	 * m_dRemain is then what stays on the credit after this payment.
	 */
	private boolean isPartial;
	private boolean hasRemain;
	private double m_dRemain;
	private final Color m_colorHasRemain = new Color(177, 248, 172);

	/**
	 * m_numberOK comes from the document listener on m_jCreditId and m_expdateOK from check();
	 * check() enables Add or OK only when both hold.
	 */
	private boolean m_numberOK;
	protected boolean m_expdateOK;

	private JPaymentCreditRedeem m_paymentInterface;
	private MagCardReader m_cardreader;
	private String m_creditId;

	/** Creates new form PaymentPanelCreditRedeem */
	public PaymentPanelCreditRedeem(JPaymentNotifier notifier) {
		m_notifier = notifier;
		initComponents();
		// The keypad types whole digits only, with no decimal point, into m_jCreditId, whose text
		// check_number parses as an int.
		m_jNumberKeys.setNumbersOnly(true);
		m_numberListener = new NumberListener(m_jNumberKeys);
		m_jInput.setVisible(false);
		isPartial = false;
		m_jNumberKeys.showDot(false);
		m_numberListener.setListenField(m_jCreditId);
		// Card reader input arrives as typed keys in the invisible m_jKeyFactory, while the
		// document listener re-validates m_jCreditId on each edit, whether the reader or the
		// keypad filled it.
		m_jKeyFactory.addKeyListener(new KeyBarsListener());
		m_jCreditId.getDocument().addDocumentListener(new DocumentListenerImpl());
		m_cardreader = MagCardReaderFac.getMagCardReader("LINE");
	}

	private void check() {
		// Looks up the credit whose ID is in m_jCreditId with an authorize-only request of total
		// 0.0; the gateway's answer (status, total, expiry, message) is read back from this same
		// object.
		PaymentInfoMagcard pinfo = new PaymentInfoMagcard(null, // hmno
				null, // cardnumber
				null, // expdate
				m_sTransactionID, // transaction
				0.0, // total
				TransactionType.AUTH_ONLY, // type
				null // track2
				);

		pinfo.setAuthorization(m_jCreditId.getText());
		m_gateway.execute(pinfo);
		if (pinfo.isPaymentOK()) {
			// Date.valueOf expects the yyyy-[m]m-[d]d form and throws IllegalArgumentException
			// otherwise; a date already past turns the field white on red and keeps Add and OK
			// off.
			Date exp_date = Date.valueOf(pinfo.getExpirationDate());
			String s_exp_date = Formats.DATE.formatValue(exp_date);
			if (exp_date.before(new java.util.Date())) {
				m_jExpirationDate.setBackground(Color.RED);
				m_jExpirationDate.setForeground(Color.WHITE);
				m_expdateOK = false;
			} else {
				m_expdateOK = true;
			}
			m_jExpirationDate.setText(s_exp_date);
			m_jAmount.setText(Formats.CURRENCY.formatValue(pinfo.getTotal()));
		} else {
			m_expdateOK = false;
			m_paymentInterface.setMsg(pinfo.getMessage());
		}
		// The credit's total is compared with the sale total whether or not the lookup succeeded.
		// Example: a sale of 50.00 with a credit of 30.00 gives isPartial, m_dPaid 30.00 and no
		// remainder; a credit of 80.00 gives m_dPaid 50.00 and m_dRemain 30.00; a credit of
		// exactly 50.00 gives m_dPaid 50.00 and remainder 0.
		Double credit = pinfo.getTotal();
		isPartial = CurrencyUtils.compare(credit, m_dTotal) < 0;
		hasRemain = CurrencyUtils.compare(credit, m_dTotal) > 0;
		m_dPaid = isPartial ? credit : m_dTotal;
		m_jAmount.setText(isPartial ? Formats.CURRENCY.formatValue(m_dPaid) : Formats.CURRENCY.formatValue(m_dTotal));
		if (hasRemain) {
			m_dRemain = credit - m_dPaid;
			m_jCreditRemain.setText(Formats.CURRENCY.formatValue(m_dRemain));
			m_jCreditRemain.setBackground(m_colorHasRemain);
		} else {
			m_dRemain = 0d;
			m_jCreditRemain.setText(null);
		}
		// A partial payment enables only Add, so another method can cover the rest; a full one
		// enables only OK.
		if (m_numberOK && m_expdateOK) {
			m_notifier.setAddEnabled(isPartial);
			m_notifier.setOKEnabled(!isPartial);
		} else {
			m_notifier.setAddEnabled(false); // Disable the Add Button
			m_notifier.setOKEnabled(false);
		}
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	/**
	 * Returns the panel to its empty, waiting state. Focus goes back to m_jKeyFactory on a later
	 * event-queue turn so the card reader's keystrokes land there. Clearing m_jCreditId fires the
	 * document listener, which finds the field empty and calls resetState once more; clearing an
	 * already empty field makes no document change, so that nesting goes no deeper.
	 */
	protected void resetState() {
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				m_jKeyFactory.requestFocusInWindow();
			}
		});
		m_dPaid = m_dTotal;
		m_jCreditRemain.setText(null);
		m_jAmount.setText(null);
		m_notifier.setAddEnabled(false);
		m_notifier.setOKEnabled(false);
		m_jCreditId.setText(null);
		m_jExpirationDate.setText(null);
		m_numberOK = false;
		m_expdateOK = false;
		jButtonCheck.setEnabled(false);
		m_jKeyFactory.setText(null);
		m_paymentInterface.clearMsg();
		m_cardreader.reset();
		jButtonCheck.setVisible(false);
		m_jExpirationDate.setBackground(Color.WHITE);
		m_jExpirationDate.setForeground(Color.BLACK);
		m_jCreditRemain.setBackground(Color.WHITE);
	}

	@Override
	public PaymentInfoMagcard getPaymentInfoMagcard() {
		// Builds the capture-only request for the amount check() fixed, with m_dPaid as total, the
		// credit ID as authorization and m_dRemain as the credit's new total. A 50.00 sale on an
		// 80.00 credit captures 50.00 with a new total of 30.00; on a 30.00 credit it captures
		// 30.00 with a new total of 0.
		PaymentInfoMagcard pinfo = new PaymentInfoMagcard(null, // hmno
				null, // card number
				m_jExpirationDate.getText(), // exp date
				m_sTransactionID, // trans.
				m_dPaid, // total
				TransactionType.CAPTURE_ONLY, // type
				null // track
				);
		pinfo.setAuthorization(m_jCreditId.getText());
		pinfo.setNewTotal(m_dRemain);
		return pinfo;
	}

	@Override
	public PaymentInfoMembercard getPaymentInfoMembercard() {
		return null;
	}

	/**
	 * Feeds one key from the hidden field into the card reader; nothing else happens until the
	 * reader reports a complete read.
	 */
	private void stateTransition(char cTrans) {
		m_cardreader.appendChar(cTrans);
		if (m_cardreader.isComplete()) {
			// Check if cardnumber starts with 297
			if (!m_cardreader.getCardNumber().startsWith("297")) {
				// A card number without that prefix only shows an error, leaving the ID field and
				// the buttons as they were.
				m_paymentInterface.setErrorMsg("Keine Gutschrift");
				return;
			}
			String card = m_cardreader.getCardNumber();
			// Remove the 297 from CreditId
			String cid = card.substring(3, Math.min(card.length(), 12));
			// The ID is what follows the prefix up to index 12, at most nine characters, so card
			// 2971234567890123 gives 123456789, which still fits in an int for check_number.
			// Setting it fires check_number, which may show the check button; the button is hidden
			// again because check() runs right away.
			m_jCreditId.setText(cid);
			jButtonCheck.setVisible(false);
			check();
		}
	}

	/**
	 * Empties m_jKeyFactory on each typed key and passes the key's character to stateTransition,
	 * so the card number is assembled in the reader rather than in the text area.
	 */
	private class KeyBarsListener extends KeyAdapter {

		@Override
		public void keyTyped(KeyEvent e) {
			m_jKeyFactory.setText(null);
			stateTransition(e.getKeyChar());
		}
	}

	@Override
	public void activate(String sTransaction, double dTotal, PaymentGateway oGateway) {
		m_gateway = oGateway;
		m_sTransactionID = sTransaction;
		m_dTotal = dTotal;
		isPartial = false;
		resetState();
	}

	/**
	 * Entry point for this panel; the message interface is stored before delegating because the
	 * base resetState, reached through the other activate, calls clearMsg on it.
	 */
	public void activate(String sTransaction, double dTotal, PaymentGateway oGateway, JPaymentCreditRedeem oPaymentInterface) {
		m_paymentInterface = oPaymentInterface;
		activate(sTransaction, dTotal, oGateway);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		jPanel2 = new JPanel();
		jLabelPrompt = new JLabel();
		m_jInput = new JTextField();
		jPanel1 = new JPanel();
		m_jKeyFactory = new JTextArea();
		jLabelCreditId = new JLabel();
		jLabelExpDate = new JLabel();
		jLabelAmount = new JLabel();
		m_jAmount = new JTextField();
		m_jCreditId = new JTextField();
		m_jExpirationDate = new JTextField();
		jLabelCreditRemain = new JLabel();
		m_jCreditRemain = new JTextField();
		jButtonCheck = new JButton();
		m_jNumberKeys = new JNumberKeys();

		jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

		jLabelPrompt.setText(AppLocal.getInstance().getIntString("PaymentPanelCreditRedeem.jLabelPrompt.text"));
		jLabelPrompt.setAlignmentX(0.5F);
		jLabelPrompt.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 1));
		jLabelPrompt.setHorizontalTextPosition(SwingConstants.RIGHT);
		jPanel2.add(jLabelPrompt);

		jPanel2.add(m_jInput);

		jPanel1.setAlignmentX(0.8F);
		jPanel1.setOpaque(false);
		jPanel1.setPreferredSize(new Dimension(250, 357));

		// Zero size in every direction keeps this area out of sight while it can still take focus
		// and receive the card reader's keystrokes.
		m_jKeyFactory.setMaximumSize(new Dimension(0, 0));
		m_jKeyFactory.setMinimumSize(new Dimension(0, 0));
		m_jKeyFactory.setPreferredSize(new Dimension(0, 0));

		jLabelCreditId.setText(AppLocal.getInstance().getIntString("PaymentPanelCreditRedeem.jLabelCreditId.text")); // NOI18N
		jLabelExpDate.setText(AppLocal.getInstance().getIntString("label.cardexpdate"));

		// Some labels are read from this bundle directly and others through AppLocal; getString
		// throws MissingResourceException if a key is absent.
		ResourceBundle bundle = ResourceBundle.getBundle("org/drareria/tpv/i18n/messages");
		jLabelAmount.setText(bundle.getString("PaymentPanelCreditRedeem.jLabelAmount.text")); // NOI18N

		m_jAmount.setBackground(new Color(153, 153, 255));
		m_jAmount.setHorizontalAlignment(JTextField.TRAILING);
		m_jAmount.setFocusable(false);
		m_jAmount.setMinimumSize(new Dimension(40, 19));
		m_jAmount.setPreferredSize(new Dimension(80, 20));

		m_jCreditId.setHorizontalAlignment(JTextField.TRAILING);
		m_jCreditId.setMinimumSize(new Dimension(40, 19));
		m_jCreditId.setPreferredSize(new Dimension(80, 20));

		m_jExpirationDate.setBackground(new Color(255, 138, 123));
		m_jExpirationDate.setFocusable(false);
		m_jExpirationDate.setMinimumSize(new Dimension(40, 19));
		m_jExpirationDate.setPreferredSize(new Dimension(80, 20));

		jLabelCreditRemain.setText(bundle.getString("PaymentPanelCreditRedeem.jLabelCreditRemain.text")); // NOI18N

		m_jCreditRemain.setHorizontalAlignment(JTextField.TRAILING);
		m_jCreditRemain.setText(bundle.getString("PaymentPanelCreditRedeem.m_jCreditRemain.text")); // NOI18N
		m_jCreditRemain.setFocusable(false);
		m_jCreditRemain.setMinimumSize(new Dimension(40, 19));
		m_jCreditRemain.setPreferredSize(new Dimension(80, 20));

		jButtonCheck.setText(bundle.getString("PaymentPanelCreditRedeem.jButtonCheck.text")); // NOI18N
		jButtonCheck.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				jButtonCheckActionPerformed(evt);
			}
		});

		m_jNumberKeys.setBorder(BorderFactory.createEmptyBorder(0, 1, 1, 10));
		m_jNumberKeys.setAlignmentY(0.6F);
		m_jNumberKeys.setMinimumSize(new Dimension(237, 250));
		m_jNumberKeys.setPreferredSize(new Dimension(237, 250));

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel1Layout.createSequentialGroup().addContainerGap()
						.add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING, false)
								.add(m_jKeyFactory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(jLabelCreditId, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(jLabelAmount, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(jLabelExpDate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.add(jLabelCreditRemain, GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.UNRELATED).add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING, false).add(jButtonCheck, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(m_jCreditRemain, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
								.add(m_jExpirationDate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(m_jCreditId, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(m_jAmount, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.add(18, 18, 18).add(m_jNumberKeys, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
		        .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
		                .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
		                        .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup().add(2, 2, 2).add(m_jNumberKeys, GroupLayout.PREFERRED_SIZE, 230, GroupLayout.PREFERRED_SIZE))
		                        .add(jPanel1Layout.createSequentialGroup().add(m_jKeyFactory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
		                                .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup().add(6, 6, 6).add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE).add(jLabelAmount).add(m_jAmount, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)).add(51, 51, 51))
		                                .add(jPanel1Layout.createSequentialGroup().add(46, 46, 46).add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE).add(jLabelCreditId, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).add(m_jCreditId, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)).add(12, 12, 12)))
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE).add(m_jExpirationDate, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE).add(jLabelExpDate)).add(20, 20, 20)
		                        .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE).add(jLabelCreditRemain).add(m_jCreditRemain, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)).add(26, 26, 26).add(jButtonCheck, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE))).add(48, 48, 48)));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(jPanel1, GroupLayout.DEFAULT_SIZE, 474, Short.MAX_VALUE)
				.add(jPanel2, GroupLayout.DEFAULT_SIZE, 474, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup().add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED)
						.add(jPanel1, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE).addContainerGap()));
	}

	/**
	 * Runs the lookup for a typed ID, then disables the button until the next edit of m_jCreditId
	 * re-enables it through check_number.
	 */
	private void jButtonCheckActionPerformed(ActionEvent evt) {
		check();
		jButtonCheck.setEnabled(false);
	}

	private class DocumentListenerImpl implements DocumentListener {

		public DocumentListenerImpl() {
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			check_number();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			check_number();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
		}

		/**
		 * Re-validates m_jCreditId on every insert or removal. A positive int such as 123 sets
		 * m_numberOK and shows and enables the check button, while 0 or a negative number leaves
		 * it disabled. Text that is not an int, including an empty field or a value above
		 * 2147483647, resets the whole panel.
		 */
		private void check_number() {
			int creditId = 0;
			try {
				creditId = Integer.parseInt(m_jCreditId.getText());
				m_numberOK = creditId > 0;
				if (m_numberOK) {
					jButtonCheck.setVisible(true);
				}
			} catch (NumberFormatException ex) {
				m_numberOK = false;
				// Clearing an empty field makes no document change, so resetState can run at once
				// here.
				if (m_jCreditId.getText().isEmpty()) {
					resetState();
				} else {
					// the field can't be emptied while it notifies its listeners: reset right after
					EventQueue.invokeLater(PaymentPanelCreditRedeem.this::resetState);
				}
			}
			jButtonCheck.setEnabled(m_numberOK);
		}
	}

	// Variables declaration - do not modify
	protected JButton jButtonCheck;
	protected JLabel jLabelAmount;
	protected JLabel jLabelCreditId;
	protected JLabel jLabelCreditRemain;
	protected JLabel jLabelExpDate;
	protected JLabel jLabelPrompt;
	private JPanel jPanel1;
	private JPanel jPanel2;
	protected JTextField m_jAmount;
	protected JTextField m_jCreditId;
	protected JTextField m_jCreditRemain;
	protected JTextField m_jExpirationDate;
	private JTextField m_jInput;
	private JTextArea m_jKeyFactory;
	protected JNumberKeys m_jNumberKeys;
}
