/*
 * Saves tickets to the test database and reads them back, checking numbering, signing, line order,
 * cloning and access per user. setUp connects once and seeds a tax and two users. Before each test
 * the session is closed and the ticket rows and both generator tables are emptied, so numbers
 * restart at 1 in every test. Reads go through a new session, so values come from the database
 * rather than from objects still held. TestSigner swaps the signer kept in JSignatureGenerator's
 * static instance field for one that writes a readable signature.
 */
package org.drareria.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import org.drareria.basic.BasicException;
import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.resources.AppConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TicketTest {

    /**
     * Read once by setUp and put on every line newTicket builds; its rate of 0.2 gives the taxes,
     * totals and signature the tests expect.
     */
    private static Tax tax;

    @BeforeAll
    static void setUp() throws Exception {
        TestDb.setUp();
        // insert ignore skips rows whose key already exists, so a database kept from an earlier
        // run does not make setUp fail.
        sql("insert ignore into tax (id, version, visibleId, name, rate) values ('test-tax', 0, 1, 'VAT 20%', 0.2)",
                "insert ignore into drareria_user (id, version, name, permissions) values ('test-u1', 0, 'Anna', '')",
                "insert ignore into drareria_user (id, version, name, permissions) values ('test-u2', 0, 'Ben', '')");
        tax = HibDAOFactory.getTaxDAO().get("test-tax");
    }

    /** every test starts numbering at 1 */
    @BeforeEach
    void emptyTickets() throws Exception {
        // Closing the session first keeps anything the previous test loaded out of this one; rows
        // that refer to tickets are deleted before the tickets.
        HibernateUtil.closeSession();
        sql("delete from payment", "delete from ticketline_tax", "delete from ticketline", "delete from ticket",
                "truncate table ticketidgenerator", "truncate table ticketcreationgenerator");
    }

    @AfterEach
    void closeSession() {
        HibernateUtil.closeSession();
    }

    static void sql(String... statements) throws Exception {
        try (Connection c = HibernateUtil.getInstance().getJdbcConnection(); Statement st = c.createStatement()) {
            // fail rather than wait a day for a transaction left open elsewhere
            st.execute("set session lock_wait_timeout = 20");
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /**
     * Takes amounts and prices in pairs: newTicket(2, 10.0, 1, 5.0) makes a line of 2 at 10.0 and
     * one of 1 at 5.0. An odd count throws ArrayIndexOutOfBoundsException at the last amount.
     */
    static Ticket newTicket(double... amountAndPrice) throws BasicException {
        Ticket t = new Ticket();
        t.setDateOpen(new Date());
        t.setHost("TEST01");
        for (int i = 0; i < amountAndPrice.length; i += 2) {
            t.addLine(new TicketLine(tax, amountAndPrice[i], amountAndPrice[i + 1]));
        }
        t.setVisibleId(t.newVisibleId());
        return t;
    }

    @Test
    void linesMadeInTheSameInstantLoadInTheOrderTheyWereAdded() throws Exception {
        // All six lines share one created_at, so time cannot order them; the loop expects amounts
        // 1 to 6 back in the order of addLine.
        Ticket t = newTicket(1, 1.0, 2, 1.0, 3, 1.0, 4, 1.0, 5, 1.0, 6, 1.0);
        Date instant = new Date();
        for (TicketLine line : t.getLines()) {
            line.setCreated_at(instant);
        }
        t.save();
        HibernateUtil.closeSession();
        double amount = 0;
        for (TicketLine line : HibDAOFactory.getTicketDAO().get(t.getId()).getLines()) {
            assertEquals(++amount, line.getAmount());
        }
    }

    @Test
    void savedTicketsAreNumberedAndReadBack() throws Exception {
        // Subtotal is 2×10 + 1×5 = 25, tax at 20% is 5 and the total is 30, which the cash payment
        // of 30 covers.
        Ticket t = newTicket(2, 10.0, 1, 5.0);
        Payment cash = new Payment();
        cash.setMethod("cash");
        cash.setAmount(30.0);
        t.addPayment(cash);
        t.setDateClose(new Date());
        t.validate();
        t.save();
        // The first validate after the truncate gives number 1; the next ticket gets 2 and a
        // visible id one higher.
        assertEquals(1, (int) t.getNumber());

        Ticket next = newTicket(1, 1.0);
        next.validate();
        next.save();
        assertEquals(2, (int) next.getNumber());
        assertEquals(t.getVisibleId() + 1, (int) next.getVisibleId());

        // After a new session, newVisibleId on the read ticket must still continue after the
        // second ticket.
        HibernateUtil.getNewSession();
        Ticket read = Ticket.getTicketByNumber(1);
        assertEquals(t.getId(), read.getId());
        assertEquals(t.getVisibleId(), read.getVisibleId());
        assertEquals(2, read.getLines().size());
        assertEquals(25.0, read.calculateSubTotal(), 1e-9);
        assertEquals(5.0, read.calculateTaxes(), 1e-9);
        assertEquals(30.0, read.calculateTotal(), 1e-9);
        assertEquals(30.0, read.calculateTotalPayments(), 1e-9);
        assertEquals("cash", read.getPayments().get(0).getMethod());
        assertEquals(next.getVisibleId() + 1, read.newVisibleId());
        assertEquals(2, (int) Ticket.getTicketByVisibleID(next.getVisibleId()).getNumber());
    }

    @Test
    void validateNumbersAndSignsOnlyOnce() throws Exception {
        Ticket t = newTicket(1, 4.0);
        TestSigner.start();
        try {
            t.validate();
            // One line of 4.0 with 20% tax gives the turnover 4.80 that TestSigner writes after
            // number 1.
            assertEquals("signed 1 total 4.80", t.getSignature());
            // The second call must neither take a new number nor sign again.
            t.validate();
            assertEquals(1, (int) t.getNumber());
            assertEquals("signed 1 total 4.80", t.getSignature());
        } finally {
            TestSigner.stop();
        }
        // no signer: a number, no signature
        Ticket unsigned = newTicket(1, 4.0);
        unsigned.validate();
        // Number 2 follows the signed ticket, since the generators are only reset before each
        // test.
        assertEquals(2, (int) unsigned.getNumber());
        assertNull(unsigned.getSignature());
    }

    @Test
    void unnumberedTicketsAreNotFound() throws Exception {
        Ticket t = newTicket(1, 1.0);
        // Saved without validate, the ticket has no number; lookups by 0, by null and by its
        // visible id are all expected to return null.
        t.save();
        assertNull(Ticket.getTicketByNumber(0));
        assertNull(Ticket.getTicketByNumber(null));
        assertNull(Ticket.getTicketByVisibleID(t.getVisibleId()));
    }

    @Test
    void linesAreReadInCreationOrderAndRemovedLinesDeleted() throws Exception {
        Ticket t = newTicket(1, 1.0, 1, 2.0, 1, 3.0);
        // the last line was created first
        t.getLines().get(2).setCreated_at(new Date(System.currentTimeMillis() - 60000));
        t.save();

        HibernateUtil.getNewSession();
        Ticket read = HibDAOFactory.getTicketDAO().get(t.getId());
        // With the earlier time set on it, the line of price 3.0 loads first, and its parent is
        // the loaded ticket itself.
        assertEquals(3.0, read.getLines().get(0).getPriceSell(), 0);
        assertEquals(read, read.getLines().get(0).getParent());

        // Removing a line from the list and saving must delete its row: the query over all
        // TicketLine rows counts 2, which holds only because every test starts with the table
        // empty.
        read.getLines().remove(0);
        read.save();
        HibernateUtil.getNewSession();
        assertEquals(2, HibDAOFactory.getTicketDAO().get(t.getId()).getLines().size());
        assertEquals(2, HibernateUtil.getSession().createQuery("from TicketLine").list().size());
    }

    @Test
    void cloneIsANewTicketAndLeavesTheOriginal() throws Exception {
        Ticket t = newTicket(1, 1.0, 2, 2.0);
        t.validate();
        t.save();
        // The copy gets its own id, number 2 and the next visible id while the original keeps both
        // lines. The database then holds 2 + 2 = 4 lines, and the copy's subtotal is 1×1 + 2×2 =
        // 5.
        Ticket copy = t.cloneWithoutPayments();
        copy.validate();
        copy.save();

        assertNotEquals(t.getId(), copy.getId());
        assertEquals(2, (int) copy.getNumber());
        assertEquals(t.getVisibleId() + 1, (int) copy.getVisibleId());
        assertEquals(2, t.getLines().size());
        HibernateUtil.getNewSession();
        assertEquals(4, HibernateUtil.getSession().createQuery("from TicketLine").list().size());
        assertEquals(5.0, HibDAOFactory.getTicketDAO().get(copy.getId()).calculateSubTotal(), 1e-9);
    }

    @Test
    void ownTicketsStayAccessibleInALaterSession() throws Exception {
        Ticket t = newTicket(1, 1.0);
        // The users are read in a session closed before the ticket is loaded, so hasAccess
        // compares objects from different sessions.
        t.setUser(HibernateUtil.getSession().get(User.class, "test-u1"));
        t.save();
        HibernateUtil.getNewSession();
        User anna = HibernateUtil.getSession().get(User.class, "test-u1");
        User ben = HibernateUtil.getSession().get(User.class, "test-u2");
        HibernateUtil.getNewSession();
        Ticket read = HibDAOFactory.getTicketDAO().get(t.getId());

        // With restrictTicketAccess set, only Anna, the ticket's user, has access; finally removes
        // the property, and without it Ben has access too.
        AppConfig.getInstance().getProperties().setProperty("restrictTicketAccess", "true");
        try {
            assertTrue(read.hasAccess(anna));
            assertFalse(read.hasAccess(ben));
        } finally {
            AppConfig.getInstance().getProperties().remove("restrictTicketAccess");
        }
        assertTrue(read.hasAccess(ben));
    }

    /** signs with the ticket's number and total, as a fiscal signer sees them */
    static class TestSigner extends JSignatureGenerator {

        /**
         * The signer start replaced. stop puts it back, so every start needs a stop, as the test's
         * finally gives.
         */
        private static JSignatureGenerator previous;

        TestSigner() throws BasicException {
        }

        static void start() throws BasicException {
            previous = instance;
            instance = new TestSigner();
        }

        static void stop() {
            instance = previous;
        }

        @Override
        protected void makeSignature(Ticket oTicket, StringBuilder signature) {
            // Writes the number and calculateTurnoverForCounter, giving strings such as "signed 1
            // total 4.80" that the test compares exactly.
            signature.append("signed ").append(oTicket.getNumber()).append(" total ")
                    .append(calculateTurnoverForCounter(oTicket));
        }

        @Override
        public String getMaintenancePanel() {
            return null;
        }

        @Override
        public String getConfigPanel() {
            return null;
        }

        @Override
        public Double calculateTurnoverDouble(Ticket oTicket) {
            return calculateTurnoverForCounter(oTicket).doubleValue();
        }
    }
}
