/*
 * Checks PaymentsModel, the totals the close-cash report is built from, on rows of the test
 * database. Two taxes, a user and a product with an accounting level are inserted once with
 * "insert ignore". Before each test a new CashRegister is saved and made activeCash, which ties
 * that test's tickets and payments to it. ticket() and pay() build the data, model() reads the
 * register back through a new session, and each test's properties and session are cleared
 * afterwards.
 */
package org.drareria.tpv.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.drareria.format.Formats;
import org.drareria.hibernate.CashRegister;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Payment;
import org.drareria.hibernate.Product;
import org.drareria.hibernate.Tax;
import org.drareria.hibernate.TestDb;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.TicketLine;
import org.drareria.hibernate.formatters.CloseCashFormatter;
import org.drareria.hibernate.formatters.DiscountLineFormatter;
import org.drareria.hibernate.formatters.PaymentsLineFormatter;
import org.drareria.resources.AppConfig;
import org.drareria.scripting.ScriptEngine;
import org.drareria.scripting.ScriptFactory;
import org.drareria.tpv.printer.DeviceTicket;
import org.drareria.tpv.printer.TicketParser;
import org.drareria.tpv.util.ResourceLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PaymentsModelTest {

    private static Tax vat20;
    private static Tax vat10;
    private CashRegister m_cash;

    @BeforeAll
    static void data() throws Exception {
        TestDb.setUp();
        try (Connection c = HibernateUtil.getInstance().getJdbcConnection(); Statement st = c.createStatement()) {
            // "insert ignore" keeps existing rows, so reruns against the same database do not fail
            // on duplicate ids.
            st.execute("insert ignore into tax (id, version, visibleId, name, rate) values ('close-vat20', 0, 21, 'VAT 20%', 0.2)");
            st.execute("insert ignore into tax (id, version, visibleId, name, rate) values ('close-vat10', 0, 22, 'VAT 10%', 0.1)");
            st.execute("insert ignore into drareria_user (id, version, name, permissions) values ('close-u1', 0, 'Carla', '')");
            st.execute("insert ignore into product (id, version, name, tax_id, accountingLevel) values ('close-p1', 0, 'Cake', 'close-vat10', 6)");
        }
        vat20 = HibDAOFactory.getTaxDAO().get("close-vat20");
        vat10 = HibDAOFactory.getTaxDAO().get("close-vat10");
    }

    @BeforeEach
    void newSession() throws Exception {
        m_cash = register();
        AppConfig.getInstance().getProperties().setProperty("activeCash", m_cash.getId());
    }

    @AfterEach
    void restore() {
        AppConfig.getInstance().getProperties().remove("activeCash");
        AppConfig.getInstance().getProperties().remove("paymentsByComment");
        HibernateUtil.closeSession();
    }

    private static CashRegister register() throws Exception {
        CashRegister cash = new CashRegister();
        // The visible id is the clock in milliseconds modulo 100000, so a register made later
        // normally gets a different one.
        cash.setVisibleId((int) (System.currentTimeMillis() % 100000));
        cash.save();
        return cash;
    }

    /**
     * The varargs are triples of tax, quantity and price: (vat20, 2.0, 10.0, vat10, 1.0, 5.0)
     * gives two lines. Only numbered tickets are closed and validated; the others stay open.
     */
    private Ticket ticket(String host, boolean numbered, Object... lineTaxAmountPrice) throws Exception {
        Ticket t = new Ticket();
        t.setDateOpen(new Date());
        t.setHost(host);
        t.setParent(m_cash);
        t.setUser(HibernateUtil.getSession().get(org.drareria.hibernate.User.class, "close-u1"));
        for (int i = 0; i < lineTaxAmountPrice.length; i += 3) {
            t.addLine(new TicketLine((Tax) lineTaxAmountPrice[i], (Double) lineTaxAmountPrice[i + 1], (Double) lineTaxAmountPrice[i + 2]));
        }
        t.setVisibleId(t.newVisibleId());
        if (numbered) {
            t.setDateClose(new Date());
            t.validate();
        }
        return t;
    }

    private static Payment pay(Ticket t, String method, double amount, String comment) {
        Payment p = new Payment();
        p.setMethod(method);
        p.setAmount(amount);
        p.setComment(comment);
        // Assigns the payment to the register that is activeCash when it is made, which the second
        // test changes midway.
        p.setActiveCash();
        t.addPayment(p);
        return p;
    }

    private PaymentsModel model(CashRegister cash) {
        // The model is built on a new session, and the register is loaded from it by id.
        HibernateUtil.getNewSession();
        return new PaymentsModel(HibDAOFactory.getCashRegisterDAO().get(cash.getId()));
    }

    private static String cur(double value) {
        return Formats.CURRENCY.formatValue(value);
    }

    @Test
    void closeCashReportShowsTotalsByPaymentTypeAndTax() throws Exception {
        Ticket first = ticket("CLOSE01", true, vat20, 2.0, 10.0, vat10, 1.0, 5.0);
        pay(first, "cash", 29.5, null);
        first.save();
        Ticket second = ticket("CLOSE01", true, vat20, 1.0, 20.0);
        pay(second, "magcard", 24.0, "VISA");
        second.save();
        // an open ticket is no sale yet
        ticket("CLOSE01", false, vat20, 1.0, 99.0).save();

        File file = File.createTempFile("closecash", ".txt");
        AppConfig.getInstance().getProperties().setProperty("printer.file", file.getPath());
        try {
            // Renders the Printer.CloseCash template with velocity, with the model exposed as
            // "cash", and prints the result to the printer.file set just above.
            ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
            script.put("cash", new CloseCashFormatter(model(m_cash)));
            new TicketParser(new DeviceTicket(AppConfig.getInstance()))
                    .printTicket(script.eval(ResourceLoader.get("Printer.CloseCash").getText()).toString());
            List<String> printed = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            String[] expected = {
                String.format("%-30s%12s", "Sales", "2"),
                String.format("%-18s%12s%12s", "VAT 20% 20%", cur(8.0), cur(48.0)),
                String.format("%-18s%12s%12s", "VAT 10% 10%", cur(0.5), cur(5.5)),
                String.format("%-30s%12s", "Net", cur(45.0)),
                String.format("%-30s%12s", "Tax", cur(8.5)),
                String.format("%-30s%12s", "Total", cur(53.5)),
                String.format("%-30s%12s", "Card", cur(24.0)),
                String.format("%-30s%12s", "Cash", cur(29.5)),
                "Receipts " + first.getNumber() + " to " + second.getNumber(),
                "Till: CLOSE01",
            };
            for (String line : expected) {
                assertTrue(printed.contains(line), line + " not in " + printed);
            }
        } finally {
            AppConfig.getInstance().getProperties().remove("printer.file");
            file.delete();
        }
    }

    @Test
    void paymentsAreTheSessionsOwnAndGroupedAsSet() throws Exception {
        Ticket t = ticket("CLOSE01", true, vat20, 1.0, 10.0);
        pay(t, "magcard", 4.0, "VISA");
        pay(t, "magcard", 5.0, "AMEX");
        pay(t, "cash", 3.0, null);
        t.save();
        Ticket other = ticket("CLOSE02", true, vat20, 1.0, 1.0);
        pay(other, "cash", 1.2, null);
        other.save();
        // the next session's payment is not in this one
        CashRegister cash = m_cash;
        m_cash = register();
        AppConfig.getInstance().getProperties().setProperty("activeCash", m_cash.getId());
        Ticket late = ticket("CLOSE01", true, vat20, 1.0, 7.0);
        pay(late, "cash", 8.4, null);
        late.save();

        PaymentsModel model = model(cash);
        assertEquals(4, model.getPayments());
        assertEquals(13.2, model.getTotal(), 1e-9);
        // The current register of host CLOSE01 is the new one, not the register being reported.
        assertEquals(m_cash.getVisibleId(), model.getCurrentRegister("CLOSE01"));
        assertEquals("[Cash 4.2, Card 9.0]", types(model.getPaymentLines()));
        assertEquals("[Cash 1.2]", types(model.getPaymentLinesByHosts("CLOSE02")));
        // With paymentsByComment the card payments split by comment (AMEX 5, VISA 4); cash has no
        // comment, which leaves a double space in "Cash  4.2".
        AppConfig.getInstance().getProperties().setProperty("paymentsByComment", "true");
        assertEquals("[Cash  4.2, Card AMEX 5.0, Card VISA 4.0]", types(model.getPaymentLines()));
    }

    private static String types(List<PaymentsLineFormatter> lines) {
        List<String> s = new ArrayList<String>();
        for (PaymentsLineFormatter l : lines) {
            // Rounding to cents removes floating-point noise, so sums such as 3 + 1.2 print as
            // 4.2.
            s.add(l.printType() + " " + Math.round(l.getValue() * 100) / 100.0);
        }
        return s.toString();
    }

    @Test
    void discountsAndAccountingLevelsCountTheirLinesOnly() throws Exception {
        // The cake line lists 2 × 5 but sells at 4: discount (5 - 4) × 2 = 2 plus 10% tax = 2.2,
        // and total 2 × 4 × 1.1 = 8.8. The sales total is 12 (10 at 20%) + 8.8 = 20.8.
        Ticket t = ticket("CLOSE01", false, vat20, 1.0, 10.0);
        TicketLine cake = new TicketLine(vat10, 2.0, 5.0);
        cake.setProduct(HibernateUtil.getSession().get(Product.class, "close-p1"));
        cake.setPriceSell(4.0);
        t.addLine(cake);
        t.setDateClose(new Date());
        t.validate();
        t.save();

        PaymentsModel model = model(m_cash);
        List<DiscountLineFormatter> discounts = model.getDiscountLines();
        assertEquals(1, discounts.size());
        assertEquals(2.2, discounts.get(0).getTotaldiscount(), 1e-9);
        assertEquals(8.8, discounts.get(0).getTotal(), 1e-9);
        // The results expected for accounting levels: 2 gives the one product line, 1 gives none,
        // and 4 counts the cake's quantity of 2.
        assertEquals(1, model.getAccountingLines(2).size());
        assertEquals(0, model.getAccountingLines(1).size());
        assertEquals(2.0, model.getSalesByAccountingLevel(4).getQuantity(), 1e-9);
        assertEquals(20.8, model.getSalesTotal(), 1e-9);
    }
}
