/*
 * Stand-in for the OPI card payment terminal, which can't be had here. It listens on 127.0.0.1
 * and answers the framed XML requests of PaymentGatewayOPI (4-byte big-endian length, then the
 * bytes) the way the gateway's response handler reads them. It starts logged out, so the first
 * request other than a Login is answered "Loggedout". Amounts named with --decline=<amount> are
 * declined, and so are the request types named with --decline=<RequestType> (e.g. Reconciliation).
 * It pays with one simulated card.
 */
package org.drareria.opi.stub;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class OPITerminalStub {

    private static final Logger LOG = Logger.getLogger(OPITerminalStub.class.getName());

    private static final String NAMESPACE = "http://www.nrf-arts.org/IXRetail/namespace";
    /**
     * Every response carries this one fixed TerminalID and AcquirerID, whatever the request says,
     * whereas a real terminal reports the identifiers it was set up with.
     */
    private static final String TERMINAL_ID = "99000001";
    private static final String ACQUIRER_ID = "STUB";
    private static final String CARD_CIRCUIT = "girocard";
    /** The simulated card held to the terminal; only its masked form is sent. */
    private static final String CARD_PAN = "6725220000001234";
    private static final String APPROVED = "0";
    private static final String DO_NOT_HONOUR = "05";
    private static final String NO_SUCH_TRANSACTION = "25";

    private static OPITerminalStub instance;

    private final ServerSocket serverSocket;
    private final Thread thread;
    private final Set<BigDecimal> declinedAmounts = new HashSet<BigDecimal>();
    private final Set<String> declinedRequests = new HashSet<String>();
    private final Random random = new Random();
    private final Set<Socket> clients = new HashSet<Socket>();

    private boolean loggedIn;
    private int stan;
    private int receiptNumber;
    /** Approved payments of the open batch, by STAN. */
    private final Map<Integer, BigDecimal> batch = new LinkedHashMap<Integer, BigDecimal>();

    private OPITerminalStub(int port, String[] options) throws IOException {
        for (String option : options) {
            if (option.startsWith("--decline=")) {
                String value = option.substring("--decline=".length());
                if (value.matches("[A-Za-z]+")) {
                    declinedRequests.add(value);
                } else {
                    declinedAmounts.add(cents(value));
                }
            } else {
                throw new IllegalArgumentException("Unknown option: " + option);
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "OPITerminalStub");
        thread.start();
        LOG.info("OPI terminal stand-in listening on 127.0.0.1:" + port + ", declining " + declinedAmounts + " " + declinedRequests);
    }

    /**
     * Starts the terminal on 127.0.0.1:port.
     *
     * @param port
     *            the port to listen on
     * @param options
     *            --decline=&lt;amount&gt; or --decline=&lt;RequestType&gt;, repeatable
     */
    public static synchronized void start(int port, String... options) throws IOException {
        if (instance != null) {
            throw new IllegalStateException("OPI terminal stand-in already running");
        }
        instance = new OPITerminalStub(port, options);
    }

    public static synchronized void stop() throws InterruptedException {
        if (instance == null) {
            return;
        }
        try {
            instance.serverSocket.close();
            synchronized (instance.clients) {
                for (Socket s : instance.clients) {
                    s.close();
                }
            }
        } catch (IOException e) {
            LOG.warn("Closing failed: " + e.getMessage());
        }
        instance.thread.join();
        instance = null;
        LOG.info("OPI terminal stand-in stopped");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: OPITerminalStub <port> [--decline=<amount>|<RequestType>]...");
            System.exit(1);
        }
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Serves each connection in a thread of its own: the gateway opens a second connection to log
     * on while the one answered "Loggedout" is still open.
     */
    private void serve() {
        while (!serverSocket.isClosed()) {
            final Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    LOG.error("Accept failed: " + e.getMessage());
                }
                return;
            }
            synchronized (clients) {
                clients.add(client);
            }
            Thread talk = new Thread(new Runnable() {
                @Override
                public void run() {
                    talk(client);
                }
            }, "OPITerminalStub-client");
            talk.setDaemon(true);
            talk.start();
        }
    }

    /** Answers the framed requests of one connection until the gateway closes it. */
    private void talk(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                int len;
                try {
                    len = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                if (len < 0) {
                    throw new IOException("Invalid request length: " + len);
                }
                byte[] request = new byte[len];
                in.readFully(request);
                byte[] answer = answer(request).getBytes("UTF-8");
                out.writeInt(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
            if (!serverSocket.isClosed()) {
                LOG.warn("Connection dropped: " + e.getMessage());
            }
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
            synchronized (clients) {
                clients.remove(client);
            }
        }
    }

    private synchronized String answer(byte[] request) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Unreadable request: " + e.getMessage());
        }
        String kind = root.getNodeName();
        String type = root.getAttribute("RequestType");
        LOG.info(kind + " " + type + " (workstation " + root.getAttribute("WorkstationID") + ", request "
                + root.getAttribute("RequestID") + ")");

        boolean card = "CardServiceRequest".equals(kind);
        boolean login = "ServiceRequest".equals(kind) && "Login".equals(type);
        StringBuilder body = new StringBuilder();
        String result;
        if (!card && !"ServiceRequest".equals(kind)) {
            LOG.warn("Unknown request " + kind);
            result = "Failure";
        } else if (!loggedIn && !login) {
            LOG.info("Not logged on, answering Loggedout");
            result = "Loggedout";
        } else if (declinedRequests.contains(type)) {
            LOG.info(type + " declined");
            result = "Failure";
        } else if (card) {
            result = cardService(type, root, body);
        } else {
            result = service(type, root);
        }
        String name = card ? "CardServiceResponse" : "ServiceResponse";
        return "<" + name + " xmlns=\"" + NAMESPACE + "\" RequestType=\"" + escape(type) + "\" WorkstationID=\""
                + escape(root.getAttribute("WorkstationID")) + "\" RequestID=\"" + escape(root.getAttribute("RequestID"))
                + "\" OverallResult=\"" + result + "\">" + body + "</" + name + ">";
    }

    private String service(String type, Element root) {
        if ("Login".equals(type)) {
            loggedIn = true;
        } else if ("Logoff".equals(type)) {
            loggedIn = false;
        } else if ("Reconciliation".equals(type) || "ReconciliationWithClosure".equals(type)) {
            BigDecimal total = BigDecimal.ZERO.setScale(2);
            for (BigDecimal amount : batch.values()) {
                total = total.add(amount);
            }
            LOG.info("Batch: " + batch.size() + " payments, total " + total);
            if ("ReconciliationWithClosure".equals(type)) {
                batch.clear();
                LOG.info("Batch closed");
            }
        } else if ("Diagnosis".equals(type)) {
            LOG.info("Diagnosis " + text(root, "DiagnosisMethod") + ": terminal " + TERMINAL_ID + " ready");
        } else {
            LOG.warn("Unsupported service request " + type);
            return "Failure";
        }
        return "Success";
    }

    private String cardService(String type, Element root, StringBuilder body) {
        if ("CardPayment".equals(type)) {
            String amountText = text(root, "TotalAmount");
            BigDecimal amount;
            try {
                amount = cents(amountText);
            } catch (RuntimeException e) {
                LOG.warn("No usable TotalAmount: " + amountText);
                return "Failure";
            }
            Element total = (Element) root.getElementsByTagName("TotalAmount").item(0);
            String currency = total.getAttribute("Currency");
            boolean approved = !declinedAmounts.contains(amount);
            int thisStan = transaction(body, "<TotalAmount Currency=\"" + escape(currency) + "\">" + amount + "</TotalAmount>",
                    approved ? APPROVED : DO_NOT_HONOUR, approved);
            if (approved) {
                batch.put(thisStan, amount);
            }
            LOG.info("Payment " + amount + " " + currency + (approved ? " approved" : " declined") + ", STAN " + thisStan);
            return approved ? "Success" : "Failure";
        } else if ("CardSwipe".equals(type)) {
            body.append("<Terminal TerminalID=\"").append(TERMINAL_ID).append("\"/><Tender><Authorisation AcquirerID=\"")
                    .append(ACQUIRER_ID).append("\" CardCircuit=\"").append(CARD_CIRCUIT).append("\" CardPAN=\"")
                    .append(maskedPan()).append("\"/></Tender>");
            LOG.info("Card read: " + CARD_CIRCUIT + " " + maskedPan());
            return "Success";
        } else if ("PaymentReversal".equals(type)) {
            Element original = (Element) root.getElementsByTagName("OriginalTransaction").item(0);
            BigDecimal amount = null;
            String originalStan = original == null ? null : original.getAttribute("STAN");
            try {
                amount = batch.remove(Integer.valueOf(originalStan.trim()));
            } catch (RuntimeException e) {
                // no usable STAN: nothing to reverse
            }
            boolean reversed = amount != null;
            int thisStan = transaction(body, "", reversed ? APPROVED : NO_SUCH_TRANSACTION, reversed);
            LOG.info("Reversal of STAN " + originalStan + (reversed ? ": " + amount + " reversed" : ": no such payment in the open batch")
                    + ", STAN " + thisStan);
            return reversed ? "Success" : "Failure";
        }
        LOG.warn("Unsupported card service request " + type);
        return "Failure";
    }

    /** Writes Terminal and Tender of a card transaction, which takes the next STAN. */
    private int transaction(StringBuilder body, String totalAmount, String actionCode, boolean approved) {
        stan++;
        body.append("<Terminal TerminalID=\"").append(TERMINAL_ID).append("\" STAN=\"").append(String.format("%06d", stan))
                .append("\"/><Tender>").append(totalAmount).append("<Authorisation AcquirerID=\"").append(ACQUIRER_ID)
                .append("\" CardCircuit=\"").append(CARD_CIRCUIT).append("\" CardPAN=\"").append(maskedPan()).append("\"");
        if (approved) {
            receiptNumber++;
            // The ApprovalCode here is a random six-digit number made up on the spot, unlike a
            // real card payment, where the authorisation code comes from the card issuer's
            // authorisation. Only the STAN and ReceiptNumber counters follow a sequence that can
            // be traced back.
            body.append(" ReceiptNumber=\"").append(receiptNumber).append("\" ApprovalCode=\"")
                    .append(String.format("%06d", random.nextInt(1000000))).append("\"");
        }
        body.append(" ActionCode=\"").append(actionCode).append("\" TimeStamp=\"")
                .append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date())).append("\"/></Tender>");
        return stan;
    }

    private static String maskedPan() {
        StringBuilder masked = new StringBuilder(CARD_PAN.substring(0, 6));
        for (int i = 6; i < CARD_PAN.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(CARD_PAN.substring(CARD_PAN.length() - 4)).toString();
    }

    private static BigDecimal cents(String amount) {
        return new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
    }

    private static String text(Element root, String name) {
        Element e = (Element) root.getElementsByTagName(name).item(0);
        return e == null ? null : e.getTextContent();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
