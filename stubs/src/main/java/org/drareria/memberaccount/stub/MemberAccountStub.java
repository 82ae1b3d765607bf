/*
 * Stand-in for the member account service, which can't be had here. It listens on 127.0.0.1 and
 * holds the accounts of the member cards given after the port as CARD=CUSTOMER_ID:
 * java -cp "app/target/lib/*" org.drareria.memberaccount.stub.MemberAccountStub 8092 4000123=c1
 * POST .../<card> (form fields amount, trans_type, optional transaction_id) books on the card's
 * account: a record with the new balance, made now. GET .../<card> answers the card's records as
 * a JSON array, newest first (only the newest without ?report=true), each with amount, balance,
 * created_at and updated_at ("yyyy/MM/dd HH:mm:ss Z"), customer_id, trans_type, transaction_id.
 * An unknown card gets 404.
 */
package org.drareria.memberaccount.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MemberAccountStub {

    private static final Logger LOG = Logger.getLogger(MemberAccountStub.class.getName());

    private static MemberAccountStub instance;

    private final HttpServer server;
    /** card number to customer id */
    private final Map<String, String> customers = new HashMap<String, String>();
    /** card number to its records (JSON objects), oldest first */
    private final Map<String, List<String>> records = new HashMap<String, List<String>>();
    private final Map<String, Double> balances = new HashMap<String, Double>();
    private int lastTransaction;

    private MemberAccountStub(int port, String[] cards) throws IOException {
        for (String card : cards) {
            String[] parts = card.split("=", 2);
            customers.put(parts[0], parts[1]);
            records.put(parts[0], new ArrayList<String>());
            balances.put(parts[0], 0.0);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * Starts the stand-in on the port (0: any free one) with the given cards (CARD=CUSTOMER_ID).
     *
     * @return the port it listens on
     */
    public static synchronized int start(int port, String... cards) throws IOException {
        stop();
        instance = new MemberAccountStub(port, cards);
        return instance.server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String card = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
        int status = 200;
        String reply;
        synchronized (this) {
            if (!customers.containsKey(card)) {
                status = 404;
                reply = "unknown card";
            } else if ("POST".equals(exchange.getRequestMethod())) {
                reply = book(card, parseForm(readAll(exchange.getRequestBody())));
            } else {
                List<String> list = records.get(card);
                boolean report = "report=true".equals(exchange.getRequestURI().getQuery());
                StringBuilder json = new StringBuilder("[");
                for (int i = list.size() - 1; i >= 0 && (report || i == list.size() - 1); i--) {
                    json.append(json.length() > 1 ? "," : "").append(list.get(i));
                }
                reply = json.append("]").toString();
            }
        }
        LOG.info(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + status);
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * @return the new record
     */
    private String book(String card, Map<String, String> form) {
        double amount = Double.parseDouble(form.get("amount"));
        double balance = Math.round((balances.get(card) + amount) * 100) / 100.0;
        balances.put(card, balance);
        String transaction = form.get("transaction_id");
        if (transaction == null) {
            transaction = String.valueOf(++lastTransaction);
        }
        String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z").format(new Date());
        String record = "{\"amount\":" + amount + ",\"balance\":" + balance + ",\"created_at\":" + quote(now)
                + ",\"updated_at\":" + quote(now) + ",\"customer_id\":" + quote(customers.get(card))
                + ",\"trans_type\":" + quote(form.get("trans_type")) + ",\"transaction_id\":" + quote(transaction) + "}";
        records.get(card).add(record);
        return record;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        BasicConfigurator.configure();
        if (args.length < 1) {
            System.err.println("usage: MemberAccountStub <port> [CARD=CUSTOMER_ID ...]");
            System.exit(2);
        }
        String[] cards = Arrays.copyOfRange(args, 1, args.length);
        int port = start(Integer.parseInt(args[0]), cards);
        LOG.info("Member account stand-in on http://127.0.0.1:" + port + "/memberaccount holding cards " + Arrays.toString(cards));
    }
}
