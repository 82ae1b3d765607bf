/*
 * Stand-in for the payment gateway server, which can't be had here: answers the hand-built SOAP
 * credit sale envelope that HeartlandTransactionImpl.creditSale posts over HTTP. It listens on
 * 127.0.0.1 only, on the port given as the first argument (or to start(port); 0 picks a free
 * port), for POSTs to any path.
 *
 * The envelope's fields are found by plain string search and handed to the in-process stand-in
 * gateway PosGatewayStub, so approvals, declines and the open batch are the same as for the other
 * transactions. The reply is a SOAP envelope written on one line; it carries GatewayTxnId, GatewayRspCode and GatewayRspMsg in the header and,
 * unless the gateway refused the request, RspCode, RspText, AuthCode, RefNbr, CardType and AuthAmt
 * in Transaction/CreditSale. An envelope that is not a credit sale, or whose Amt or flags can't be
 * read, gets HTTP 500 with a SOAP fault.
 */
package org.drareria.heartland.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.log4j.Logger;
import org.drareria.heartland.PosGateway.Exchange.Hps.BooleanType;
import org.drareria.heartland.PosGateway.Exchange.Hps.CardDataType;
import org.drareria.heartland.PosGateway.Exchange.Hps.CardDataTypeTrackData;
import org.drareria.heartland.PosGateway.Exchange.Hps.CardDataTypeTrackDataMethod;
import org.drareria.heartland.PosGateway.Exchange.Hps.CreditSaleReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosCreditRspType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosCreditSaleReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosRequest;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosRequestVer10;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosRequestVer10Header;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosRequestVer10Transaction;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosResponse;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosResponseVer10Header;

public class HeartlandGatewayStub {

    private static final Logger logger = Logger.getLogger(HeartlandGatewayStub.class);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    private static final String ENVELOPE_END = "</soap:Body></soap:Envelope>";

    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: HeartlandGatewayStub <port>");
            System.exit(2);
        }
        int port = start(Integer.parseInt(args[0]));
        System.out.println("Stand-in gateway listening on http://127.0.0.1:" + port + "/");
    }

    /**
     * Starts the server on 127.0.0.1 and the given port (0 for any free port) and returns the port
     * it listens on.
     */
    public static synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("The stand-in gateway is already running");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new SoapHandler());
        server.start();
        logger.info("Stand-in gateway listening on 127.0.0.1:" + server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static class SoapHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                int status;
                String answer;
                if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                    answer = fault("Only POST is served");
                } else {
                    String body = readAll(exchange.getRequestBody());
                    try {
                        answer = answer(body);
                        status = 200;
                    } catch (RuntimeException e) {
                        logger.warn("Refused envelope: " + e);
                        answer = fault(String.valueOf(e.getMessage()));
                        status = 500;
                    }
                }
                byte[] bytes = answer.getBytes(UTF8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            } finally {
                exchange.close();
            }
        }
    }

    /** Reads the credit sale out of the envelope, runs it through the gateway and writes the reply. */
    private static String answer(String envelope) {
        if (element(envelope, "CreditSale") == null) {
            throw new IllegalArgumentException("Only a CreditSale envelope is served");
        }
        PosRequestVer10Header header = new PosRequestVer10Header();
        header.setLicenseId(toInteger(element(envelope, "LicenseId")));
        header.setSiteId(toInteger(element(envelope, "SiteId")));
        header.setDeviceId(toInteger(element(envelope, "DeviceId")));
        header.setUserName(element(envelope, "UserName"));
        header.setPassword(element(envelope, "Password"));
        header.setSiteTrace(element(envelope, "SiteTrace"));
        header.setDeveloperID(element(envelope, "DeveloperID"));
        header.setVersionNbr(element(envelope, "VersionNbr"));
        String clerk = element(envelope, "ClerkID");
        header.setClerkID(clerk == null || clerk.isEmpty() ? null : clerk);

        CardDataTypeTrackData trackData = new CardDataTypeTrackData();
        trackData.set_value(element(envelope, "TrackData"));
        String method = attribute(envelope, "TrackData", "method");
        if (method != null) {
            trackData.setMethod(CardDataTypeTrackDataMethod.fromString(method));
        }
        CardDataType cardData = new CardDataType();
        cardData.setTrackData(trackData);

        String amt = element(envelope, "Amt");
        if (amt == null) {
            throw new IllegalArgumentException("No Amt in the envelope");
        }
        CreditSaleReqBlock1Type block = new CreditSaleReqBlock1Type();
        block.setAmt(new BigDecimal(amt));
        block.setAllowDup(BooleanType.fromString(element(envelope, "AllowDup")));
        block.setAllowPartialAuth(BooleanType.fromString(element(envelope, "AllowPartialAuth")));
        block.setCardData(cardData);

        PosCreditSaleReqType sale = new PosCreditSaleReqType();
        sale.setBlock1(block);
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setCreditSale(sale);
        PosRequestVer10 ver10 = new PosRequestVer10();
        ver10.setHeader(header);
        ver10.setTransaction(transaction);
        PosRequest request = new PosRequest();
        request.setVer10(ver10);

        PosResponse response = PosGatewayStub.getInstance().doTransaction(request);

        PosResponseVer10Header rspHeader = response.getVer10().getHeader();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder(ENVELOPE_START);
        sb.append("<PosResponse xmlns=\"http://Hps.Exchange.PosGateway\"><Ver1.0><Header>");
        append(sb, "LicenseId", rspHeader.getLicenseId());
        append(sb, "SiteId", rspHeader.getSiteId());
        append(sb, "DeviceId", rspHeader.getDeviceId());
        append(sb, "SiteTrace", rspHeader.getSiteTrace());
        append(sb, "GatewayTxnId", rspHeader.getGatewayTxnId());
        append(sb, "GatewayRspCode", rspHeader.getGatewayRspCode());
        append(sb, "GatewayRspMsg", rspHeader.getGatewayRspMsg());
        append(sb, "RspDT", utc.format(rspHeader.getRspDT().getTime()));
        sb.append("</Header>");
        if (response.getVer10().getTransaction() != null) {
            PosCreditRspType rsp = response.getVer10().getTransaction().getCreditSale();
            sb.append("<Transaction><CreditSale>");
            append(sb, "RspCode", rsp.getRspCode());
            append(sb, "RspText", rsp.getRspText());
            append(sb, "AuthCode", rsp.getAuthCode());
            append(sb, "RefNbr", rsp.getRefNbr());
            append(sb, "CardType", rsp.getCardType());
            append(sb, "AuthAmt", rsp.getAuthAmt());
            sb.append("</CreditSale></Transaction>");
        }
        sb.append("</Ver1.0></PosResponse>");
        sb.append(ENVELOPE_END);
        return sb.toString();
    }

    private static String fault(String reason) {
        return ENVELOPE_START + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                + escape(reason) + "</faultstring></soap:Fault>" + ENVELOPE_END;
    }

    /** Appends the element unless the value is null. */
    private static void append(StringBuilder sb, String name, Object value) {
        if (value != null) {
            sb.append('<').append(name).append('>').append(escape(String.valueOf(value)))
                    .append("</").append(name).append('>');
        }
    }

    /**
     * The text content of the first element with the given name, entities decoded, or null when
     * there is no such element. The name must be followed by '>' or a space, so "SiteId" does not
     * match "SiteTrace" and "Amt" does not match "AmtX".
     */
    private static String element(String xml, String name) {
        int start = startTag(xml, name);
        if (start < 0) {
            return null;
        }
        int contentStart = xml.indexOf('>', start) + 1;
        int end = xml.indexOf("</" + name + ">", contentStart);
        if (contentStart <= 0 || end < 0) {
            return null;
        }
        return unescape(xml.substring(contentStart, end));
    }

    /** The value of a double-quoted attribute on the first element with the given name, or null. */
    private static String attribute(String xml, String name, String attribute) {
        int start = startTag(xml, name);
        if (start < 0) {
            return null;
        }
        String tag = xml.substring(start, xml.indexOf('>', start));
        int at = tag.indexOf(" " + attribute + "=\"");
        if (at < 0) {
            return null;
        }
        int valueStart = at + attribute.length() + 3;
        return unescape(tag.substring(valueStart, tag.indexOf('"', valueStart)));
    }

    private static int startTag(String xml, String name) {
        String open = "<" + name;
        int at = xml.indexOf(open);
        while (at >= 0) {
            int after = at + open.length();
            if (after < xml.length() && (xml.charAt(after) == '>' || xml.charAt(after) == ' ')) {
                return at;
            }
            at = xml.indexOf(open, after);
        }
        return -1;
    }

    private static Integer toInteger(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), UTF8);
    }
}
