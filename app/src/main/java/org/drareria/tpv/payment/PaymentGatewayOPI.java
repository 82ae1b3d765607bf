package org.drareria.tpv.payment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.EnumMap;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.hibernate.Payment;
import org.drareria.hibernate.Resource;
import org.drareria.scripting.ScriptEngine;
import org.drareria.scripting.ScriptException;
import org.drareria.scripting.ScriptFactory;
import org.drareria.tpv.config.JPanelConfigPayment;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.forms.AppProperties;
import org.drareria.tpv.util.ResourceLoader;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class to communicate with a Payment server via OPI based XML/socket
 */
public class PaymentGatewayOPI implements PaymentGateway {

    /**
     * These are static, so all instances share them and every construction overwrites them.
     */
    private static String m_gatewayAddress;
    private static int m_port;
    private Socket m_client_socket;
    private OPIResponseHandler m_responseHandler;
    /**
     * The request ID starts at 1000 and is only incremented on a Loggedout reply. It is never
     * reset, so this instance allows at most three logon-and-replay rounds (1001, 1002, 1003).
     * After that, every Loggedout reply ends in false.
     */
    private int m_requestId = 1000;

    // XML tags content for checking responses
    private static final String RESULT = "OverallResult";
    private static final String SUCCESS = "Success";
    private static final String NOLOGIN = "Loggedout";
    private static final String ABORTED = "Aborted";
    private static final String TIMEOUT = "TimedOut";
    private Result m_result;

    /**
     * Return values for execute()
     */
    private enum Result {
        OK, NOLOGIN, FAILURE, ABORTED, TIMEOUT, CONFERR, IOERR, RTEST
    };

    private String m_sMagCardReader;
    private static String m_sCommerceID;
    private static boolean m_bTestMode;
    private String m_hostname;
    private static int client_timeout = 180000;

    // some variables for registering state-related XML fields
    private String stan, terminalId, pan, action_code, timestamp, receipt_nr;

    /**
     * Holding XML attributes from the OPI response
     */
    private HashMap<String, String> m_opiElements = new HashMap<String, String>();

    /**
     * Enum for handling different Transaction types
     */
    private EnumMap<TransactionType, String> m_taTypes = new EnumMap<TransactionType, String>(TransactionType.class);

    /**
     * Simple flag to enable or disable actual server connection for regression
     * testing
     */
    private final boolean regressionTest = "true".equals(AppConfig.getInstance().getProperty("opiOfflineTest"));

    /**
     * Sample gateway response, kept for reference in regression testing.
     */
    private String xml_test_response = "<CardServiceResponse xmlns=\"http://www.nrf-arts.org/IXRetail/namespace\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:schemaLocation=\"http://www.nrf-arts.org/IXRetail/namespace file:///C:/Windows/O.P.I.Schema/CardResponse.xsd\" RequestType=\"CardPayment\" WorkstationID=\"1\" RequestID=\"1000\" OverallResult=\"Success\">\n"
            + "  <Terminal TerminalID=\"68201284\" STAN=\"069026\"/>\n" + "  <Tender>\n"
            + "    <TotalAmount Currency=\"EUR\">75.00</TotalAmount>\n"
            + "    <Authorisation AuthorisationType=\"Online\" CardCircuit=\"girocard\" CardPAN=\"6725223100330044517\" Merchant=\"0000201284     \" ReceiptNumber=\"1218\" ActionCode=\"0\" TimeStamp=\"2016-03-07T15:33:29-00:00\" AcquirerID=\"undefined\"/></Tender>\n"
            + "  <PrivateData>\n" + "    <CardTechnologyType>Chip</CardTechnologyType>\n" + "    <ErrorCode>1002700</ErrorCode>\n"
            + "    <ErrorText>Zahlung erfolgt</ErrorText></PrivateData>\n" + "  <CardValue>\n"
            + "    <ExpiryDate>1219</ExpiryDate></CardValue></CardServiceResponse>";

    private String card_circuit;

    /**
     * Constructor based on parameter map
     * 
     * @param app
     *            the Application Properties, used for all available
     *            configuration within the POS
     */
    public PaymentGatewayOPI(AppProperties app) {
        m_sMagCardReader = app.getProperty("payment.magcardreader");
        // The value is expected as "host:port", for example "localhost:4100". A missing port
        // throws IndexOutOfBoundsException and a non-numeric one throws NumberFormatException;
        // both are only logged. The two static fields then keep whatever an earlier instance
        // stored.
        String[] gw = app.getProperty("magcardURL").split(":");
        try {
            m_gatewayAddress = gw[0];
            m_port = Integer.parseInt(gw[1]);
        } catch (NumberFormatException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARN, "Port number invalid / " + e.getMessage());
        } catch (IndexOutOfBoundsException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARN, "OPI configuration uncomplete, ports missing - " + e.getMessage());
        }
        m_sCommerceID = app.getProperty("payment.commerceid");
        // timeout to determine client connection timeoutin seconds, we convert
        // to ms, exception generates default value of 3 minutes
        try {
            client_timeout = Integer.parseInt(m_sCommerceID);
        } catch (NumberFormatException numberFormatException) {
            client_timeout = 180;
        }
        // The value above is in seconds and becomes milliseconds here. An unparsable value gives
        // 180 * 1000 = 180000 ms, which is the same as the field's initial value. cardRequest uses
        // it as the socket read timeout.
        client_timeout *= 1000;
        m_bTestMode = Boolean.valueOf(app.getProperty("payment.testmode"));
        m_hostname = app.getHost();

        m_responseHandler = new OPIResponseHandler();

        // supported transaction types; unmapped types are rejected in execute()
        m_taTypes.put(TransactionType.AUTH_CAPTURE, "CREDIT_SALE");
    }

    /**
     * Reusable method to fetch a new instance, based on AppConfig.
     * 
     * @return <code>null</code> if payment gateway 'OPI' was not selected among
     *         payments in general or new class instance of
     *         PaymentGatewayOPI
     */
    public static synchronized PaymentGatewayOPI getInstance() {
        String gateway = AppConfig.getInstance().getProperty("payment.gateway");
        PaymentGatewayOPI pg = null;
        // This returns null when another payment gateway is configured.
        if (JPanelConfigPayment.Gateways.OPI.name().equals(gateway)) {
            pg = new PaymentGatewayOPI(AppConfig.getInstance());
        }
        return pg;
    }

    /**
     * Factory method for creating and parsing XML request template.
     * 
     * @param oParams
     *            the parameter object instance per transaction type
     * @return returns parsed OPI message or <code>null</code>
     */
    private String getTemplate(OPIParams oParams) {
        String sXMLResource = null;
        Resource rXMLResource = ResourceLoader.get("Terminal.OPI");
        if (rXMLResource != null) {
            sXMLResource = rXMLResource.getText();
        } else {
            Logger.getLogger(getClass().getName()).log(Level.ERROR, "Resource Terminal.OPI not available.");
        }
        String xml;
        try {
            ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
            script.put("gateway", oParams);
            xml = script.eval(sXMLResource).toString();
        } catch (ScriptException e) {
            xml = null;
            Logger.getLogger(getClass().getName()).log(Level.WARN, "Error while parsing Terminal.OPI: " + e.getMessage());
        }
        return xml;
    }

    /**
     * Executes a 'logon' action on the OPI gateway, which is supposed to
     * register the POS with the gateway
     * 
     * @return <code>true</code> if a SUCCESS response from the gateway is
     *         receveived, else <code>false</code>
     */
    private boolean logon() {
        OPIParams params = new OPIParams("ServiceRequest", "Login");
        params.setRequestId(m_requestId);
        return cardRequest(getTemplate(params));
    }

    /**
     * Executes a 'reconciliation' action on the OPI gateway, which is supposed
     * to transmit all locally performed Transactions and clear the gateway-side
     * buffer. Notice: The batch will not be closed.
     * 
     * @return <code>true</code> if a SUCCESS response from the gateway is
     *         receveived, else <code>false</code>
     */
    @Override
    public Boolean reconciliate() {
        OPIParams params = new OPIParams("ServiceRequest", "Reconciliation");
        params.setRequestId(m_requestId);
        return cardRequest(getTemplate(params));
    }

    /**
     * Executes a 'reconciliationWithClosure' action on the OPI gateway, which
     * is supposed to transmit all locally performed Transactions and clear the
     * gateway-side buffer. Notice: The batch will be closed.
     * 
     * @return <code>true</code> if a SUCCESS response from the gateway is
     *         receveived, else <code>false</code>
     */
    @Override
    public Boolean reconciliateWithClosure() {
        OPIParams params = new OPIParams("ServiceRequest", "ReconciliationWithClosure");
        params.setRequestId(m_requestId);
        return cardRequest(getTemplate(params));
    }

    /**
     * Executes a 'paymentReversal' action - intended to cancel a payment
     * previously authorised in a POS
     * 
     * @param payment
     *            the payment object on which to execute this action
     * @return <code>false</code> if the gateway request failed and the user
     *         declined to cancel the payment locally, else <code>true</code>
     */
    @Override
    public Boolean cancelPayment(Payment payment) {
        OPIParams params = new OPIParams("CardServiceRequest", "PaymentReversal");
        // The name is split at ';'. The first part is the original terminal ID and the second the
        // original timestamp. A name without ';' throws ArrayIndexOutOfBoundsException.
        String[] name = payment.getName().split(";");
        params.setOriginalTerminalID(name[0]);
        params.setOriginalTimestamp(name[1]);
        // The payment serial is sent as the original STAN.
        params.setOriginalStan(payment.getSerial().toString());
        params.setRequestId(m_requestId);

        if (!cardRequest(getTemplate(params))) {
            // When the gateway request fails, the cashier decides. YES cancels the payment locally
            // even though the gateway did not; NO or a closed question keeps it.
            if (JOptionPane.showConfirmDialog(null, AppLocal.getInstance().getIntString("message.opigatewaycancel"), null,
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return false;
            } else {
                // yes - this is intended to cancel a local payment in our
                // database
                return true;
            }
        }
        return true;

    }

    /**
     * Executes a 'logoff' action - this is intended to unregister the POS (aka
     * 'workstation' in the context of OPI) with the gateway.
     * 
     * @return <code>true</code> if a SUCCESS response from the gateway is
     *         receveived, else <code>false</code>
     */
    public Boolean Logoff() {
        OPIParams params = new OPIParams("ServiceRequest", "Logoff");
        params.setRequestId(m_requestId);
        return cardRequest(getTemplate(params));
    }

    /**
     * Executes a 'POPinit' diagnosis action - this is intended to 'initialise'
     * the gateway
     * 
     * @return <code>true</code> if a SUCCESS response from the gateway is
     *         receveived, else <code>false</code>
     */
    public Boolean Initialise() {
        OPIParams params = new OPIParams("ServiceRequest", "Diagnosis");
        params.setRequestId(m_requestId);
        params.setDiagmethod("POPinit");
        return cardRequest(getTemplate(params));
    }

    /**
     * Executes an 'Online' diagnosis action
     * 
     * @return <code>true</code> if a SUCCESS response from the gateway is
     *         receveived, else <code>false</code>
     */
    public Boolean Diagnosis() {
        OPIParams params = new OPIParams("ServiceRequest", "Diagnosis");
        params.setRequestId(m_requestId);
        params.setDiagmethod("Online");
        return cardRequest(getTemplate(params));
    }

    /**
     * Method for calling a card swipe process
     * 
     * @return <code>true</code> or <code>false</code> on OK or NOK respectively
     */
    public Boolean cardSwipe() {
        OPIParams params = new OPIParams("CardServiceRequest", "CardSwipe");
        params.setRequestId(m_requestId);
        return cardRequest(getTemplate(params));
    }

    /**
     * Initiate a 'payment' request
     * 
     * @param amount
     * @return <code>true</code> or <code>false</code> on OK or NOK respectively
     */
    private Boolean performPayment(Double amount) {
        OPIParams params = new OPIParams("CardServiceRequest", "CardPayment");
        params.setAmount(amount);
        params.setRequestId(m_requestId);
        return cardRequest(getTemplate(params));
    }

    /**
     * Use this one to regression test all getters without
     * OPI-Client/OPI-Gateway running. Necessary params for the execute() method
     * will be set separately.
     * 
     * @return <code>true</code>
     */
    private Boolean testCardRequest(String sRequest) {
        System.out.println(sRequest);
        stan = "12345";
        m_opiElements.put("CardCircuit", "Testcard");
        card_circuit = "Testcard";
        pan = "1234567898765432";
        receipt_nr = "23232323";
        terminalId = "TERM01";
        timestamp = "2013-06-20T12:00:56-00:00;377";
        return true;
    }

    /**
     * Requests something from the OPI terminal client. All parameters to be
     * used within this request are encoded within the sRequest attribute, which
     * will be sent via a socket connection to the OPI gateway.
     * 
     * @param sRequest
     *            a string containing a parsable XML code
     * @return <code>true if the perceived result was {@link Result.OK} or
     * {@link Result.NOLOGIN} (in which case an <code>OPIParams.ServiceRequest
     * </code> 'logon' request will be written and the original
     * <code>OPIParams.CardServiceRequest</code> will be replayed a second time,
     * <code>false</code> otherwise.
     */
    private Boolean cardRequest(String sRequest) {
        DataOutputStream output = null;
        DataInputStream input = null;

        // Regression test mode opens no socket. It fills the response fields with fixed values and
        // reports success, so execute() runs its full success path.
        if (regressionTest) {
            m_result = Result.RTEST;
            return testCardRequest(sRequest);
        }
        // no request: the template Terminal.OPI is missing or could not be rendered
        if (sRequest == null) {
            m_result = Result.CONFERR;
            return false;
        }

        try {
            m_client_socket = new Socket(m_gatewayAddress, m_port);
            m_client_socket.setSoTimeout(client_timeout);
            output = new DataOutputStream(m_client_socket.getOutputStream());

            // first, indicate length of the encoded string
            byte[] request = sRequest.getBytes();
            output.writeInt(request.length);
            // ... then write byte array containing string
            output.write(request, 0, request.length);
            output.flush();

            input = new DataInputStream(m_client_socket.getInputStream());
            // The reply uses the same framing: a 4-byte big-endian length, then that many bytes. A
            // negative length is treated as an I/O error.
            int len = input.readInt();
            if (len < 0) {
                throw new IOException("Invalid response length: " + len);
            }
            // read the announced number of bytes as they arrive
            ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(Math.min(len, 8192));
            byte[] chunk = new byte[8192];
            int remaining = len;
            while (remaining > 0) {
                int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
                // The stream ended before the announced length was reached. The bytes read so far
                // are kept, and the parser then sees truncated XML.
                if (n < 0) {
                    break;
                }
                responseBuffer.write(chunk, 0, n);
                remaining -= n;
            }
            // The reply is decoded with the platform default charset.
            String response = new String(responseBuffer.toByteArray());
            m_responseHandler.readOPIResponse(response);

            // m_result is only set by the response handler when it meets a CardServiceResponse
            // or ServiceResponse element in a reply that parses. Otherwise it is null.
            if (m_result == Result.OK) {
                return true;
            } else if (m_result == Result.NOLOGIN) {
                // register at gateway
                m_requestId++;
                // Example: the first Loggedout reply makes this 1001 and a logon is tried. A
                // fourth consecutive one makes it 1004 and stops the recursion.
                if (m_requestId <= 1003) {
                    if (logon()) {
                        // The replay sends the identical string. It still carries the request ID
                        // that was rendered before the increment; only the logon request used the
                        // new ID.
                        return cardRequest(sRequest);
                    }
                }
                return false;
            }
        } catch (UnknownHostException ex) {
            m_result = Result.CONFERR;
        } catch (IOException ex) {
            // A read that exceeds setSoTimeout surfaces as an IOException with this message. That
            // is how a gateway timeout is told apart from other I/O errors.
            if ("Read timed out".equals(ex.getMessage())) {
                m_result = Result.TIMEOUT;
            } else {
                m_result = Result.IOERR;
            }
        } finally {
            // If the connection never opened, some of these are still null. The streams are then
            // skipped, and a socket that was never made throws a NullPointerException, swallowed
            // together with IOException.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
                m_client_socket.close();
            } catch (IOException iOException) {
                // let's not even try to catch this one
            } catch (NullPointerException npe) {
                // let's not even try to catch this one
            }
        }
        return false;
    }

    /**
     * Implementation for interface
     * 
     * @param notifier
     *            Notifier object to use.
     * @return PaymentPanel for OPI
     */
    @Override
    public PaymentPanel getInfoMagcardFactory(JPaymentNotifier notifier) {
        return new PaymentPanelOPI(notifier);
    }

    /**
     * Method needed by interface - not implemented here
     * 
     * @param payinfo
     *            a membercard payment profile
     */
    @Override
    public void transmit(PaymentInfoMembercard payinfo) {
        // nop for now
    }

    /**
     * Mapping PaymentInfoMagcard transaction types
     * 
     * @param payinfo
     *            current magcard Payment profile
     */
    @Override
    public void execute(PaymentInfoMagcard payinfo) {
        // Only AUTH_CAPTURE is mapped in the constructor, so every other transaction type ends
        // here.
        if (m_taTypes.get(payinfo.getTransactionType()) == null) {
            payinfo.paymentError(AppLocal.getInstance().getIntString("message.paymenttypenotsupported", payinfo.getTransactionType().toString()));
        } else {
            // Test mode always requests 1.0 instead of the ticket total.
            if (m_bTestMode ? performPayment(1.0) : performPayment(payinfo.getTotal())) {
                // These fields hold values from the last parsed response and are not cleared
                // between requests.
                payinfo.paymentOK(stan);
                // The CardCircuit attribute of Authorisation is preferred. The map fallback holds
                // the text of an element named CardCircuit, which is not the same source.
                if (card_circuit != null) {
                    payinfo.setCardCircuit(card_circuit);
                } else {
                    payinfo.setCardCircuit(m_opiElements.get("CardCircuit"));
                }
                payinfo.setTransactionID(receipt_nr);
                payinfo.setTerminalId(terminalId);
                payinfo.setCardNumber(pan);
                payinfo.setTimestamp(timestamp);
            }
            payinfo.setMessage(getReturnMessage());
        }
    }

    /**
     * Wrapper method for setting user readable response message. This is set
     * via AppLocal parameter
     * 
     * @return a human readable response message from the external payment
     *         gateway, just in case something went wrong
     */
    private String getReturnMessage() {
        // no result: the reply could not be read
        if (m_result == null) {
            return AppLocal.getInstance().getIntString("message.opiunknown");
        }
        switch (m_result) {
            case OK:
                return "";
            case FAILURE:
                return AppLocal.getInstance().getIntString("message.opifailure", action_code);
            case ABORTED:
                return AppLocal.getInstance().getIntString("message.opiaborted");
            case TIMEOUT:
                return AppLocal.getInstance().getIntString("message.opitimeout");
            case CONFERR:
                return AppLocal.getInstance().getIntString("message.opiconfigerror");
            case IOERR:
                return AppLocal.getInstance().getIntString("message.opiioerror");
            case NOLOGIN:
                return "This should not happen";
            case RTEST:
                return "We are in regression test mode. Watch sysout."; // info
                                                                        // in
                                                                        // case
                                                                        // this
                                                                        // was
                                                                        // overlooked
                                                                        // /
                                                                        // ignored
            default:
                return AppLocal.getInstance().getIntString("message.opiunknown");
        }
    }

    /**
     * SAX Handler class explicitly to parse OPI responses. Values are stored in
     * a map and the request status is at the same time evaluated according
     * to {@link Result}.
     */
    private class OPIResponseHandler extends DefaultHandler {

        private SAXParser m_sp = null;
        private StringBuffer m_sText;

        /**
         * Parses an OPI response and stores its values
         * 
         * @param xmlResponse
         *            the XML response to be processed
         */
        private void readOPIResponse(String xmlResponse) {
            if (xmlResponse != null) {
                if ("true".equals(AppConfig.getInstance().getProperty("debugOPI"))) {
                    Logger.getLogger(getClass().getName()).info("OPI Response: \n" + xmlResponse);
                }
                try {
                    // no result until a reply parses
                    m_result = null;
                    // A new parser is built for every response.
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // do not resolve external entities from the response
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    m_sp = factory.newSAXParser();
                    m_sp.parse(new InputSource(new StringReader(xmlResponse)), this);
                } catch (ParserConfigurationException e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARN,
                            AppLocal.getInstance().getIntString("message.xmlanalyzeerror") + e.getMessage());
                } catch (SAXException e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARN,
                            AppLocal.getInstance().getIntString("message.xmlanalyzeerror") + e.getMessage());
                    m_result = null;
                } catch (IOException e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARN,
                            AppLocal.getInstance().getIntString("message.xmlreaderror") + e.getMessage());
                    m_result = null;
                } catch (Exception e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARN, "Parsing OPI message failed: " + e.getMessage());
                    m_result = null;
                }
            }
        }

        @Override
        public void startDocument() throws SAXException {
            m_sText = new StringBuffer();
        }

        @Override
        public void endDocument() throws SAXException {
            m_sText = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // OverallResult is mapped to Result. Any value other than the four known ones,
            // including a missing attribute, counts as FAILURE.
            if ("CardServiceResponse".equals(qName)) {
                if (SUCCESS.equals(atts.getValue(RESULT))) {
                    m_result = Result.OK;
                } else if (NOLOGIN.equals(atts.getValue(RESULT))) {
                    m_result = Result.NOLOGIN;
                } else if (ABORTED.equals(atts.getValue(RESULT))) {
                    m_result = Result.ABORTED;
                } else if (TIMEOUT.equals(atts.getValue(RESULT))) {
                    m_result = Result.TIMEOUT;
                } else {
                    m_result = Result.FAILURE;
                }
            } else if ("ServiceResponse".equals(qName)) {
                if (SUCCESS.equals(atts.getValue(RESULT))) {
                    m_result = Result.OK;
                } else if (NOLOGIN.equals(atts.getValue(RESULT))) {
                    m_result = Result.NOLOGIN;
                } else {
                    m_result = Result.FAILURE;
                }
            } else if ("Terminal".equals(qName)) {
                stan = atts.getValue("STAN");
                terminalId = atts.getValue("TerminalID");
            } else if ("Authorisation".equals(qName)) {
                action_code = atts.getValue("ActionCode");
                pan = atts.getValue("CardPAN");
                timestamp = atts.getValue("TimeStamp");
                receipt_nr = atts.getValue("ReceiptNumber");

                card_circuit = atts.getValue("CardCircuit");
            }
            // Each element starts a fresh buffer and endElement drops it. As a result, only leaf
            // elements keep their text, and an element with children maps to "".
            m_sText = new StringBuffer();
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // The map is keyed by qName, so a repeated element name keeps only its last text.
            m_opiElements.put(qName, m_sText != null ? m_sText.toString() : "");
            m_sText = null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (m_sText != null) {
                m_sText.append(ch, start, length);
            }
        }
    }

    @Override
    public boolean supportsReconciliation() {
        return true;
    }
}
