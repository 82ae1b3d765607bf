/*
 * Checks that a POST to the scale resource prints a stored ticket through a named template into a
 * file, and that each failing request answers its own return code. Setup inserts two taxes, points
 * printer.file at a temp file, sets the fiscal country and starts the server on a free port.
 * Teardown removes those two properties, closes the Hibernate session and deletes the file. Each
 * test first saves a fresh ticket, and both tests share the printer file and the properties.
 */
package org.drareria.webservice.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.drareria.format.Formats;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Payment;
import org.drareria.hibernate.Tax;
import org.drareria.hibernate.TestDb;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.TicketLine;
import org.drareria.resources.AppConfig;
import org.drareria.webservice.MobileServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class PrintScaleTicketTest {

    private static String uri;
    private static File file;

    @BeforeAll
    static void start() throws Exception {
        TestDb.setUp();
        try (Connection c = HibernateUtil.getInstance().getJdbcConnection(); Statement st = c.createStatement()) {
            // insert ignore lets a rerun against the same database pass over the fixed tax ids
            // instead of failing.
            st.execute("insert ignore into tax (id, version, visibleId, name, rate) values ('print-vat20', 0, 31, 'VAT 20%', 0.2)");
            st.execute("insert ignore into tax (id, version, visibleId, name, rate) values ('print-vat10', 0, 32, 'VAT 10%', 0.1)");
        }
        file = File.createTempFile("printer", ".txt");
        AppConfig.getInstance().getProperties().setProperty("printer.file", file.getPath());
        AppConfig.getInstance().getProperties().setProperty("fiscal.country", "AT");
        int port;
        // Port 0 makes the system pick a free port; the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        uri = "http://127.0.0.1:" + port + "/";
        MobileServer.start(uri);
    }

    @AfterAll
    static void stop() {
        MobileServer.stop();
        Properties props = AppConfig.getInstance().getProperties();
        props.remove("printer.file");
        props.remove("fiscal.country");
        HibernateUtil.closeSession();
        file.delete();
    }

    private static String post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(uri + "scale").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    private static Ticket savedTicket() throws Exception {
        Tax vat20 = HibDAOFactory.getTaxDAO().get("print-vat20");
        Tax vat10 = HibDAOFactory.getTaxDAO().get("print-vat10");
        Ticket t = new Ticket();
        t.setDateOpen(new Date());
        t.setHost("PRINT01");
        TicketLine tea = new TicketLine(vat20, 2.0, 10.0);
        tea.setDescription("Tea & cake");
        t.addLine(tea);
        TicketLine bread = new TicketLine(vat10, 1.0, 5.0);
        bread.setDescription("Bread");
        t.addLine(bread);
        Payment cash = new Payment();
        cash.setMethod("cash");
        // 29.5 equals the ticket total: tea 2 × 10.0 = 20.0 plus 20% tax 4.0 gives 24.0, bread 1 ×
        // 5.0 plus 10% tax 0.5 gives 5.5.
        cash.setAmount(29.5);
        t.addPayment(cash);
        // Whatever text is set here must come back as a line of its own in the printout.
        t.setSignature("eyJhbGciOiJFUzI1NiJ9.AT.sig");
        t.setVisibleId(t.newVisibleId());
        t.setDateClose(new Date());
        t.validate();
        t.save();
        HibernateUtil.closeSession();
        return t;
    }

    @Test
    void postScalePrintsTheSavedTicket() throws Exception {
        Ticket t = savedTicket();
        // ok is the answer for a ticket that was printed.
        assertEquals("ok", post("id=" + t.getId() + "&template=Printer.Ticket"));
        List<String> printed = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The first printed line, trimmed of its padding, holds the ticket number.
        assertEquals("Receipt " + t.getNumber(), printed.get(0).trim());
        // Rows are checked by membership, not position. Item rows pad the quantity to 6 columns
        // and the description to 24, then right-align the amount in 12. Other rows pad the label
        // to 30, so every row is 42 characters wide.
        String[] expected = {
            String.format("%-6s%-24s%12s", "2.0", "Tea & cake", Formats.CURRENCY.formatValue(24.0)),
            String.format("%-6s%-24s%12s", "1.0", "Bread", Formats.CURRENCY.formatValue(5.5)),
            String.format("%-30s%12s", "VAT 20% 20%", Formats.CURRENCY.formatValue(4.0)),
            String.format("%-30s%12s", "VAT 10% 10%", Formats.CURRENCY.formatValue(0.5)),
            String.format("%-30s%12s", "Total", Formats.CURRENCY.formatValue(29.5)),
            String.format("%-30s%12s", "Cash", Formats.CURRENCY.formatValue(29.5)),
            "eyJhbGciOiJFUzI1NiJ9.AT.sig",
        };
        for (String line : expected) {
            assertTrue(printed.contains(line), line + " not in " + printed);
        }
    }

    @Test
    void failuresAnswerTheirReturnCode() throws Exception {
        Ticket t = savedTicket();
        // Each request lacks or spoils one input: the template, the ticket id, then the template
        // name.
        assertEquals(ReturnCode.NO_TEMPLATE_ERROR, post("id=" + t.getId()));
        assertEquals(ReturnCode.NO_TICKET_ERROR, post("id=no-such-ticket&template=Printer.Ticket"));
        assertEquals(ReturnCode.INVALID_TEMPLATE_ERROR, post("id=" + t.getId() + "&template=Printer.Nothing"));
        // Pointing printer.file at the temp file's folder makes the write fail, which must answer
        // TICKET_PRINTER_ERROR. The finally block puts the file path back, so the other test can
        // still print.
        AppConfig.getInstance().getProperties().setProperty("printer.file", file.getParent());
        try {
            assertEquals(ReturnCode.TICKET_PRINTER_ERROR, post("id=" + t.getId() + "&template=Printer.Ticket"));
        } finally {
            AppConfig.getInstance().getProperties().setProperty("printer.file", file.getPath());
        }
    }
}
