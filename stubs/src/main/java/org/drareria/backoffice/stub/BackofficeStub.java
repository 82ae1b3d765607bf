/*
 * Stand-in for the backoffice server, which can't be had here: the voucher part of it. It listens
 * on 127.0.0.1 and answers POST .../activate (form fields code and user) with "OK" for a voucher
 * it holds that is not yet activated, "used" for one activated before and "unknown" for any other
 * code. The vouchers it holds are the codes given after the port:
 * java -cp "app/target/lib/*" org.drareria.backoffice.stub.BackofficeStub 8091 V100 V200
 */
package org.drareria.backoffice.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BackofficeStub {

    private static final Logger LOG = Logger.getLogger(BackofficeStub.class.getName());

    private static BackofficeStub instance;

    private final HttpServer server;
    private final Set<String> vouchers = new HashSet<String>();
    /** Activated vouchers and the user who activated each. */
    private final Map<String, String> activated = new HashMap<String, String>();

    private BackofficeStub(int port, String[] vouchers) throws IOException {
        this.vouchers.addAll(Arrays.asList(vouchers));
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
     * Starts the stand-in on the port (0: any free one) holding the given voucher codes.
     *
     * @return the port it listens on
     */
    public static synchronized int start(int port, String... vouchers) throws IOException {
        stop();
        instance = new BackofficeStub(port, vouchers);
        return instance.server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/activate")) {
            status = 404;
            reply = "no such request";
        } else {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            String code = form.get("code");
            synchronized (this) {
                if (code == null || !vouchers.contains(code)) {
                    reply = "unknown";
                } else if (activated.containsKey(code)) {
                    reply = "used";
                } else {
                    activated.put(code, form.get("user"));
                    reply = "OK";
                }
            }
            LOG.info("Activate voucher " + code + " for user " + form.get("user") + ": " + reply);
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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
            System.err.println("usage: BackofficeStub <port> [voucher code ...]");
            System.exit(2);
        }
        int port = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        LOG.info("Backoffice stand-in on http://127.0.0.1:" + port + "/ holding vouchers " + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
    }
}
