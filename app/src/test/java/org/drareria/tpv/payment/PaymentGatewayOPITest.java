/*
 * Tests PaymentGatewayOPI against OPITerminalStub on a free local port. The settings are a temp
 * copy of the current properties with payment.gateway=OPI, magcardURL and payment.commerceid,
 * installed with AppConfig.setPropFile and replaced by the test properties after the class. A
 * log4j appender on the stub's logger collects each rendered message in terminalLog. logged()
 * searches those messages, here and in JPaymentDialogTest. Before each test the stub is restarted
 * and the log cleared, so checks only see that test's traffic. Results are read from
 * PaymentInfoMagcard fields, the gateway's boolean requests and the stub log.
 */
package org.drareria.tpv.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.drareria.gui.dialog.JDialogAdminOPI;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Payment;
import org.drareria.hibernate.TestDb;
import org.drareria.hibernate.Ticket;
import org.drareria.opi.stub.OPITerminalStub;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.config.JPanelConfigPayment;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * PaymentGatewayOPI against the terminal stand-in, with payment.gateway=OPI.
 */
public class PaymentGatewayOPITest {

    /**
     * Written by append and read or cleared by logged and restartTerminal, all holding the
     * appender's monitor, because the stub logs from its own threads.
     */
    private static final List<String> terminalLog = new ArrayList<String>();
    /**
     * Package-visible so JPaymentDialogTest can attach the same appender and use logged().
     */
    static final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected synchronized void append(LoggingEvent event) {
            terminalLog.add(event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };

    private static int port;
    private static File settings;

    @BeforeAll
    static void setUp() throws Exception {
        TestDb.setUp();
        // The free port is picked once and reused by every restart and by the raw server socket in
        // unreadableRepliesAndTemplatesAreNoSuccess.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties props = new Properties();
        // Starts from the current properties, so every other setting stays as it was.
        props.putAll(AppConfig.getInstance().getProperties());
        props.setProperty("payment.gateway", "OPI");
        props.setProperty("magcardURL", "127.0.0.1:" + port);
        props.setProperty("payment.commerceid", "10");
        settings = File.createTempFile("opi", ".properties");
        try (OutputStream out = new FileOutputStream(settings)) {
            props.store(out, null);
        }
        AppConfig.setPropFile(settings);
        Logger.getLogger(OPITerminalStub.class.getName()).addAppender(appender);
    }

    @AfterAll
    static void tearDown() throws Exception {
        Logger.getLogger(OPITerminalStub.class.getName()).removeAppender(appender);
        // Switches back to the test properties from the classpath before the temp file is deleted.
        AppConfig.setPropFile(new File(TestDb.class.getResource("/drareria-test.properties").toURI()));
        settings.delete();
    }

    /** a fresh terminal, logged out, for every test */
    @BeforeEach
    void startTerminal() throws Exception {
        // 66.60 is the amount failedPaymentsSayWhy expects the stub to decline.
        restartTerminal("--decline=66.60");
    }

    @AfterEach
    void stopTerminal() throws Exception {
        OPITerminalStub.stop();
    }

    private static void restartTerminal(String... options) throws Exception {
        // Stopping first frees the port, and clearing the log after the start drops the previous
        // stub's messages and any logged while starting.
        OPITerminalStub.stop();
        OPITerminalStub.start(port, options);
        synchronized (appender) {
            terminalLog.clear();
        }
    }

    static boolean logged(String text) {
        synchronized (appender) {
            for (String line : terminalLog) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each call builds a new gateway from the current AppConfig.
     */
    private static PaymentGateway gateway() {
        return PaymentGatewayFac.getPaymentGateway(JPanelConfigPayment.Gateways.OPI, AppConfig.getInstance());
    }

    private static PaymentInfoMagcard pay(PaymentGateway gateway, double amount) {
        // Index 0 records the last Add state and index 1 the last OK state the panel reports
        // through the notifier.
        final boolean[] buttons = new boolean[2];
        PaymentPanel panel = gateway.getInfoMagcardFactory(new JPaymentNotifier() {
            @Override
            public void setAddEnabled(boolean value) {
                buttons[0] = value;
            }

            @Override
            public void setOKEnabled(boolean value) {
                buttons[1] = value;
            }
        });
        // After activation the panel must have disabled Add and enabled OK; the info it builds is
        // then executed, and the results are read from that same object.
        panel.activate("T-1", amount, gateway);
        assertFalse(buttons[0]);
        assertTrue(buttons[1]);
        PaymentInfoMagcard pinfo = panel.getPaymentInfoMagcard();
        gateway.execute(pinfo);
        return pinfo;
    }

    @Test
    void cardPaymentIsAuthorisedAndReversed() throws Exception {
        PaymentInfoMagcard pinfo = pay(gateway(), 12.50);

        assertTrue(pinfo.isPaymentOK());
        assertEquals("", pinfo.getMessage());
        // The first payment on a fresh stub gets STAN "000001", which the stub logs as "STAN 1".
        assertEquals("000001", pinfo.getStan());
        assertEquals("girocard", pinfo.getCardCircuit());
        assertEquals("1", pinfo.getTransactionID());
        assertEquals("99000001", pinfo.getTerminalId());
        assertEquals("672522******1234", pinfo.getCardNumber());
        assertNotNull(pinfo.getTimestamp());
        // the terminal was logged out: the gateway logged on and sent the payment again
        assertTrue(logged("answering Loggedout"));
        assertTrue(logged("ServiceRequest Login"));
        assertTrue(logged("Payment 12.50 EUR approved, STAN 1"));

        // the stored card payment: STAN as serial, "terminal;timestamp" as name
        String id = "test-opi-payment";
        // The payment row is written directly over JDBC, with the STAN parsed to the integer 1 as
        // serial, so that cancelCardPayment can find the transaction to reverse.
        try (Connection c = HibernateUtil.getInstance().getJdbcConnection();
                PreparedStatement st = c.prepareStatement(
                        "insert into payment (id, version, method, amount, name, serial) values (?, 0, 'magcard', ?, ?, ?)")) {
            st.setString(1, id);
            st.setDouble(2, 12.50);
            st.setString(3, pinfo.getTerminalId() + ";" + pinfo.getTimestamp());
            st.setInt(4, Integer.parseInt(pinfo.getStan()));
            st.executeUpdate();
        }
        try {
            Payment payment = HibernateUtil.getNewSession().get(Payment.class, id);
            new Ticket().cancelCardPayment(payment);
            assertTrue(logged("Reversal of STAN 1: 12.50 reversed"));
        } finally {
            // Runs even if the reversal check fails: the session is closed and the row deleted, so
            // JPaymentDialogTest's payment queries do not see it.
            HibernateUtil.closeSession();
            try (Connection c = HibernateUtil.getInstance().getJdbcConnection();
                    PreparedStatement st = c.prepareStatement("delete from payment where id = ?")) {
                st.setString(1, id);
                st.executeUpdate();
            }
        }
    }

    @Test
    void failedPaymentsSayWhy() throws Exception {
        PaymentInfoMagcard declined = pay(gateway(), 66.60);
        assertFalse(declined.isPaymentOK());
        assertEquals(AppLocal.getInstance().getIntString("message.opifailure", "05"), declined.getMessage());

        // A refund must fail, with a message that names the unsupported type REFUND.
        PaymentInfoMagcard refund = new PaymentInfoMagcard(null, null, null, "T-2", 5.0, TransactionType.REFUND, null);
        gateway().execute(refund);
        assertFalse(refund.isPaymentOK());
        assertEquals(AppLocal.getInstance().getIntString("message.paymenttypenotsupported", "REFUND"), refund.getMessage());

        // With the stub stopped, the connection fails and the message must be the I/O error one.
        OPITerminalStub.stop();
        PaymentInfoMagcard unreachable = pay(gateway(), 12.50);
        assertFalse(unreachable.isPaymentOK());
        assertEquals(AppLocal.getInstance().getIntString("message.opiioerror"), unreachable.getMessage());
    }

    @Test
    void unreadableRepliesAndTemplatesAreNoSuccess() throws Exception {
        // Prepending "#if(" makes the Terminal.OPI template invalid, and closing the session makes
        // the next load read the changed text. SQL substring is 1-based, so substring(text, 5)
        // drops exactly the four added characters.
        TestDb.sql("update resource set text = concat('#if(', text) where name = 'Terminal.OPI'");
        HibernateUtil.closeSession();
        try {
            PaymentInfoMagcard pinfo = new PaymentInfoMagcard(null, null, null, "T-4", 5.0, TransactionType.AUTH_CAPTURE, null);
            gateway().execute(pinfo);
            assertFalse(pinfo.isPaymentOK());
            assertEquals(AppLocal.getInstance().getIntString("message.opiconfigerror"), pinfo.getMessage());
        } finally {
            TestDb.sql("update resource set text = substring(text, 5) where name = 'Terminal.OPI'");
            HibernateUtil.closeSession();
        }

        OPITerminalStub.stop();
        // A plain server socket on the stub's port answers three requests in turn: text that is
        // not XML gives "unknown", a complete Success element makes reconciliate true, and an
        // unclosed element makes the next one false.
        try (ServerSocket terminal = new ServerSocket(port)) {
            answer(terminal, "no reply", "<ServiceResponse OverallResult=\"Success\"/>", "<ServiceResponse OverallResult=\"Success\">");
            PaymentInfoMagcard pinfo = new PaymentInfoMagcard(null, null, null, "T-3", 5.0, TransactionType.AUTH_CAPTURE, null);
            gateway().execute(pinfo);
            assertFalse(pinfo.isPaymentOK());
            assertEquals(AppLocal.getInstance().getIntString("message.opiunknown"), pinfo.getMessage());
            PaymentGatewayOPI gateway = (PaymentGatewayOPI) gateway();
            assertTrue(gateway.reconciliate());
            // a reply cut short after a good one
            assertFalse(gateway.reconciliate());
        }
    }

    /** answers the requests on the terminal's socket with the replies given, in turn */
    private static void answer(ServerSocket terminal, String... replies) {
        // One connection per reply. Each request is read as a 4-byte length and that many bytes,
        // and the reply is written the same way. Any exception ends the thread; it is also ended
        // when closing the server socket makes accept fail.
        Thread t = new Thread(() -> {
            for (String reply : replies) {
                try (Socket s = terminal.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    in.readFully(new byte[in.readInt()]);
                    byte[] b = reply.getBytes(StandardCharsets.UTF_8);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeInt(b.length);
                    out.write(b);
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon, so a thread still waiting in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @Test
    void aClosedReversalQuestionKeepsThePayment() throws Exception {
        // The stub knows no payment with serial 999.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Payment payment = new Payment();
        payment.setName("99000001;2026-01-01T12:00:00");
        payment.setSerial(999);
        // cancelPayment runs on its own thread because it shows a question dialog and waits for
        // it; closing that window must make it return false within 10 seconds.
        FutureTask<Boolean> cancel = new FutureTask<Boolean>(() -> gateway().cancelPayment(payment));
        new Thread(cancel).start();
        JDialog question = TillDriver.waitFor(JDialog.class);
        TillDriver.onEdt(() -> {
            question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertFalse(cancel.get(10, TimeUnit.SECONDS));
        assertTrue(logged("Reversal of STAN 999: no such payment"));
    }

    @Test
    void terminalRequestsAnswerTrue() {
        PaymentGatewayOPI gateway = (PaymentGatewayOPI) gateway();
        // Initialise, reconciliate with closure and Logoff are checked through their log lines:
        // Diagnosis POPinit, Batch closed and ServiceRequest Logoff.
        assertTrue(gateway.Initialise());
        assertTrue(gateway.Diagnosis());
        assertTrue(gateway.reconciliate());
        assertTrue(gateway.reconciliateWithClosure());
        assertTrue(gateway.Logoff());
        assertTrue(logged("Diagnosis POPinit"));
        assertTrue(logged("Diagnosis Online"));
        assertTrue(logged("ServiceRequest Reconciliation "));
        assertTrue(logged("Batch closed"));
        assertTrue(logged("ServiceRequest Logoff"));
    }

    @Test
    void terminalRequestsAnswerFalseWhenDeclined() throws Exception {
        // Initialise is not declined by name, yet it returns false: per the log checked in
        // terminalRequestsAnswerTrue, it sends a Diagnosis request, which is declined here.
        restartTerminal("--decline=Diagnosis", "--decline=Reconciliation", "--decline=ReconciliationWithClosure",
                "--decline=Logoff");
        PaymentGatewayOPI gateway = (PaymentGatewayOPI) gateway();
        assertFalse(gateway.Initialise());
        assertFalse(gateway.Diagnosis());
        assertFalse(gateway.reconciliate());
        assertFalse(gateway.reconciliateWithClosure());
        assertFalse(gateway.Logoff());

        // a terminal that refuses the log-on answers nothing else
        restartTerminal("--decline=Login");
        // After a refused log-on no reconciliation batch is logged, so the gateway sends no
        // further request.
        assertFalse(((PaymentGatewayOPI) gateway()).reconciliate());
        assertFalse(logged("Batch:"));
    }

    @Test
    void adminDialogButtonsSendTheirRequests() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Each pair is a button label key and the stub log line its click must produce.
        String[][] buttons = { { "JPanelConfigPayment.jButtonOPIInit.text", "Diagnosis POPinit" },
                { "JPanelConfigPayment.jButtonOPIDiag.text", "Diagnosis Online" },
                { "JPanelConfigPayment.jButtonOPILogoff.text", "ServiceRequest Logoff" } };
        for (String[] button : buttons) {
            // The dialog is shown from a later event-thread task, so the test thread can wait for
            // it and then click the button with invokeAndWait.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JDialogAdminOPI.showDialog();
                }
            });
            final Window dialog = TillDriver.waitFor(JDialogAdminOPI.class);
            final AbstractButton b = TillDriver.button(dialog, button[0]);
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    b.doClick();
                }
            });
            // A click must close the dialog (no longer displayable) and send the request to the
            // stub.
            assertFalse(dialog.isDisplayable());
            assertTrue(logged(button[1]), button[1]);
        }
    }
}
