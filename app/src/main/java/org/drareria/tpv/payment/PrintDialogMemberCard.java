/*
 * A modal dialog that reads a member card, asks the payment gateway for that member's account, and
 * shows the holder name, balance, credit and number of account records. Card input arrives in one
 * of two ways, chosen from the reader type. A card reader that types keys is captured by a hidden
 * text area. A tag reader raises events instead. Both paths feed stateTransition, which builds up
 * the card number and then sends the enquiry. Once an enquiry succeeds, the parsed account data is
 * shown and is also what the Print button hands to a velocity ticket template before the dialog
 * closes.
 */
package org.drareria.tpv.payment;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.drareria.data.gui.MessageInf;
import org.drareria.format.Formats;
import org.drareria.gui.AppView;
import org.drareria.hibernate.Resource;
import org.drareria.hibernate.formatters.MemberaccountFormatter;
import org.drareria.scripting.ScriptEngine;
import org.drareria.scripting.ScriptException;
import org.drareria.scripting.ScriptFactory;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.panelsales.TagReaderListener;
import org.drareria.tpv.printer.TicketParser;
import org.drareria.tpv.printer.TicketPrinterException;
import org.drareria.tpv.util.ResourceLoader;
import org.drareria.tpv.util.TagReader;
import org.drareria.tpv.util.TagReaderFac;

public class PrintDialogMemberCard extends JDialog {

	private static final long serialVersionUID = -2849814631721034577L;

	/**
	 * Chosen by the "payment.membercardreader" property; when null, no listener is attached, so
	 * stateTransition is never reached and only the no-reader message shows.
	 */
	private MagCardReader m_cardreader;

	/**
	 * Built from the same property but used only when the card reader is a MagCardReaderTag.
	 */
	private TagReader m_tagreader;

	private PaymentInfoMembercard m_payinfo;

	private PaymentGateway m_paymentGateway;

	private TicketParser m_ticketParser;

	/**
	 * Null until the first successful enquiry; printTicket binds it into the template as
	 * "memberaccount".
	 */
	private MemberaccountFormatter m_memberaccount;

	private TagReaderListener m_listenTag;

	private JButton jButtonOK;
	private JButton jButtonPrint;
	private JLabel jLabel1;
	private JLabel jLabelBalance;
	private JLabel m_jLabelName;
	private JLabel jLabelTransactions;
	private JScrollPane m_jScrollPane;
	private JTextArea m_jlblMsg;
	private JTextField m_jBalance;
	private JTextField m_jCredit;
	private JTextField m_jHolderName;
	/**
	 * Zero-sized text area placed at the origin, so a reader that types keystrokes has a focusable
	 * target that shows nothing on screen.
	 */
	private JTextArea m_jKeyFactory;
	private JTextField m_jNumberTransactions;

	public PrintDialogMemberCard(AppView oApp) {

		initComponents();

		pack();

		// Starts with no card number; stateTransition and the gateway fill it in later.
		m_payinfo = new PaymentInfoMembercard(null, null, "", "", 0.0);
		m_paymentGateway = new PaymentGatewayMemberCard(oApp);
		
		String sCardreader = oApp.getProperty("payment.membercardreader");
		m_cardreader = MagCardReaderFac.getMagCardReader(sCardreader);
		m_tagreader = TagReaderFac.getTagReader(sCardreader);
		
		m_ticketParser = new TicketParser(oApp.getDeviceTicket());

		if (m_cardreader != null){
			m_jlblMsg.setText(AppLocal.getInstance().getIntString("message.swipecard"));

			// A tag reader signals by event rather than by typed characters, so it gets a listener
			// instead of the key path.
			if (m_cardreader instanceof MagCardReaderTag) {
				m_listenTag = new TagListener();
				m_tagreader.addTagReaderListener(m_listenTag);
			} else {
				m_jKeyFactory.addKeyListener(new KeyBarsListener());
			}

		} else {
			m_jlblMsg.setText(AppLocal.getInstance().getIntString("message.nocardreader"));
		}
	}

	/**
	 * Feeds one character to the card reader; once the reader reports a full card, it runs the
	 * enquiry exactly once. The early return stops later keystrokes or tag events from replacing a
	 * successful result.
	 */
	private void stateTransition(char cTrans) {

		if (m_payinfo.isEnquiryOK()){
			return;
		}

		m_cardreader.appendChar(cTrans);
		if (m_cardreader.isComplete()) {
			m_payinfo.setCardNumber(m_cardreader.getCardNumber());
			m_payinfo.setPrintReport(true);

			// Reset before transmitting, so a failed enquiry leaves the reader empty and ready for
			// the next swipe.
			m_cardreader.reset();

			// The gateway writes the outcome back into m_payinfo, which is why isEnquiryOK is
			// checked again right after this call.
			m_paymentGateway.transmit(m_payinfo);

			if (m_payinfo.isEnquiryOK()) { 
				m_jHolderName.setText(m_payinfo.printHolderName());

				m_memberaccount = new MemberaccountFormatter(m_payinfo.getJsonString());
				// Balance and customer credit come from the first record alone, so the JSON must
				// hold at least one account record.
				MemberaccountFormatter.Memberaccount firstRecord = m_memberaccount.getAccountRecords().get(0);

				m_jBalance.setText(firstRecord.printBalance());
				m_jCredit.setText(Formats.CURRENCY.formatValue(firstRecord.getCustomer().getCredit()));
				// Shows how many records were parsed, for example 3 records display as 3.
				m_jNumberTransactions.setText(Formats.INT.formatValue(m_memberaccount.getAccountRecords().size()));

				jButtonPrint.setEnabled(true);
				m_jlblMsg.setText("");
			} else {
				// On failure the gateway's message replaces the prompt and printing is turned off
				// until a later read succeeds.
				jButtonPrint.setEnabled(false);
				m_jlblMsg.setText(m_payinfo.getMessage());
			}
		}
	}

	public PaymentInfoMembercard getPaymentInfo() {
		return m_payinfo;
	}

	/**
	 * Loads the named template, evaluates it with velocity using the account data, and prints the
	 * result through the device ticket parser. A missing resource and each caught exception all
	 * end in the same "cannot print" message, with the exception attached when there is one.
	 */
	private void printTicket(String sResourcename) {
		Resource resource = ResourceLoader.get(sResourcename);

		if (resource == null) {
			MessageInf msg = new MessageInf(-33554432, AppLocal
					.getInstance().getIntString("message.cannotprintticket"));
			msg.show(this);
		} else {
			try {
				ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
				script.put("memberaccount", m_memberaccount);
				m_ticketParser.printTicket(script.eval(resource.getText()).toString());
			} catch (ScriptException e) {
				MessageInf msg = new MessageInf(-33554432, AppLocal
						.getInstance().getIntString("message.cannotprintticket"), e);
				msg.show(this);
			} catch (TicketPrinterException e) {
				MessageInf msg = new MessageInf(-33554432, AppLocal
						.getInstance().getIntString("message.cannotprintticket"), e);
				msg.show(this);
			} catch (ClassCastException e) {
				MessageInf msg = new MessageInf(-33554432, AppLocal
						.getInstance().getIntString("message.cannotprintticket"), e);
				msg.show(this);
			}
		}
	}

	/**
	 * Clears the hidden area after each key so typed characters never build up there; the card
	 * reader itself keeps the partial input.
	 */
	private class KeyBarsListener extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent e) {
			m_jKeyFactory.setText(null);
			PrintDialogMemberCard.this.stateTransition(e.getKeyChar());
		}
	}

	/**
	 * A tag event carries no characters, so a fixed '?' is fed in; whether that counts as a
	 * complete read is up to the tag-backed card reader.
	 */
	private class TagListener implements TagReaderListener {

		public void readTagReceived(ActionEvent evt) {
			PrintDialogMemberCard.this.stateTransition('?');
		}
	}

	/**
	 * Uses a null layout, so every component is placed by its setBounds call and the sizes are
	 * fixed pixel values.
	 */
	private void initComponents() {

		m_jKeyFactory = new JTextArea();
		m_jLabelName = new JLabel();
		m_jScrollPane = new JScrollPane();
		m_jlblMsg = new JTextArea();
		jLabelTransactions = new JLabel();
		jButtonPrint = new JButton();
		jLabelBalance = new JLabel();
		jButtonOK = new JButton();
		m_jCredit = new JTextField();
		m_jHolderName = new JTextField();
		m_jBalance = new JTextField();
		m_jNumberTransactions = new JTextField();
		jLabel1 = new JLabel();

		// The window's close button does nothing, so the dialog closes only through OK or Print,
		// both of which call dispose.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("org/drareria/tpv/i18n/messages");
		setTitle(bundle.getString("PrintDialogMemberCard.title")); 
		setAlwaysOnTop(true);
		setMinimumSize(new Dimension(540, 230));
		// Modal, so code that shows the dialog waits until it is disposed before reading
		// getPaymentInfo.
		setModal(true);
		getContentPane().setLayout(null);

		m_jKeyFactory.setBorder(null);
		m_jKeyFactory.setFocusCycleRoot(true);
		m_jKeyFactory.setMaximumSize(new Dimension(0, 0));
		m_jKeyFactory.setMinimumSize(new Dimension(0, 0));
		m_jKeyFactory.setPreferredSize(new Dimension(0, 0));
		getContentPane().add(m_jKeyFactory);
		m_jKeyFactory.setBounds(0, 0, 0, 0);

		m_jLabelName.setText(AppLocal.getInstance().getIntString("label.cardholder"));
		getContentPane().add(m_jLabelName);
		m_jLabelName.setBounds(20, 20, 150, 17);

		m_jScrollPane.setBorder(null);
		m_jScrollPane.setHorizontalScrollBarPolicy(
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_jScrollPane.setVerticalScrollBarPolicy(
			ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

		m_jlblMsg.setBackground(UIManager.getDefaults().getColor("Label.background"));
		m_jlblMsg.setColumns(20);
		m_jlblMsg.setEditable(false);
		m_jlblMsg.setFont(new Font("Tahoma", Font.BOLD, 11));
		m_jlblMsg.setLineWrap(true);
		m_jlblMsg.setRows(5);
		m_jlblMsg.setWrapStyleWord(true);
		m_jlblMsg.setBorder(null);
		m_jScrollPane.setViewportView(m_jlblMsg);

		getContentPane().add(m_jScrollPane);
		m_jScrollPane.setBounds(20, 150, 320, 30);

		jLabelTransactions.setText(bundle.getString("PrintDialogMemberCard.jLabelTransactions.text"));
		getContentPane().add(jLabelTransactions);
		jLabelTransactions.setBounds(20, 110, 150, 17);

		jButtonPrint.setText(bundle.getString("PrintDialogMemberCard.jButtonPrint.text")); 
		jButtonPrint.setMargin(new Insets(2, 2, 2, 2));
		jButtonPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonPrintActionPerformed(evt);
			}
		});
		getContentPane().add(jButtonPrint);
		jButtonPrint.setBounds(380, 30, 90, 40);

		jLabelBalance.setText(bundle.getString("PrintDialogMemberCard.jLabelBalance.text"));
		getContentPane().add(jLabelBalance);
		jLabelBalance.setBounds(20, 50, 150, 17);

		jButtonOK.setText(bundle.getString("PrintDialogMemberCard.jButtonOK.text"));
		jButtonOK.setMargin(new Insets(2, 2, 2, 2));
		jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});
		// The ancestor removal of the OK button is used as the hook to detach the tag listener
		// when the dialog goes away.
		jButtonOK.addAncestorListener(new AncestorListener() {
			public void ancestorMoved(AncestorEvent evt) {
			}

			public void ancestorAdded(AncestorEvent evt) {
			}

			public void ancestorRemoved(AncestorEvent evt) {
				jButtonOKAncestorRemoved(evt);
			}
		});
		getContentPane().add(jButtonOK);
		jButtonOK.setBounds(380, 90, 90, 40);

		getContentPane().add(m_jCredit);
		m_jCredit.setBounds(170, 80, 170, 30);

		getContentPane().add(m_jHolderName);
		m_jHolderName.setBounds(170, 20, 170, 27);

		getContentPane().add(m_jBalance);
		m_jBalance.setBounds(170, 50, 170, 27);

		getContentPane().add(m_jNumberTransactions);
		m_jNumberTransactions.setBounds(170, 110, 170, 27);

		jLabel1.setText(bundle.getString("PrintDialogMemberCard.jLabel1.text")); 
		getContentPane().add(jLabel1);
		jLabel1.setBounds(20, 80, 150, 17);
		// Packs with the absolute layout in place; the constructor packs once more after this
		// method returns.
		pack();

	}

	private void jButtonOKActionPerformed(ActionEvent evt) {
		dispose();
	}

	/**
	 * Closes the dialog after the print attempt whether printing succeeded or showed an error.
	 */
	private void jButtonPrintActionPerformed(ActionEvent evt) {
		printTicket("Printer.AccountRecords");
		dispose();
	}

	private void jButtonOKAncestorRemoved(AncestorEvent evt) {
		// Only a configured tag reader holds a listener, so the null check skips setups that have
		// no tag reader.
		if (m_tagreader != null) {
			m_tagreader.removeTagReaderListener(m_listenTag);
		}
	}

}
