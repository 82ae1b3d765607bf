/*
 * Runs the modifiers of the Ticket.Modifiers resource over lines of tickets in the test database
 * and checks the resulting price, tax, product and modifier bits. setUp seeds taxes, users,
 * customers and products once, and each product's actMod value picks the modifier under test.
 * newLine builds a line from a product, line saves it on a ticket, and a Modifiers made for a user
 * changes it. Tests that edit the resource text read it first and write it back in finally. After
 * each test the dialog answer is cleared and the session closed.
 */
package org.drareria.tpv.modifier;

import static org.drareria.hibernate.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Product;
import org.drareria.hibernate.Reservation;
import org.drareria.hibernate.Tax;
import org.drareria.hibernate.TestDb;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.TicketLine;
import org.drareria.hibernate.User;
import org.drareria.hibernate.formatters.TicketLineFormatter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The modifiers of the seeded Ticket.Modifiers resource on lines of saved tickets.
 */
public class ModifiersTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestDb.setUp();
        // Shared start of the product inserts: id, version, name, priceSell, priceSell_1,
        // priceBuy, tax, actMod, then the availability time, replacement date and replacement,
        // which only the locked products fill.
        String p = "insert ignore into product (id, version, name, priceSell, priceSell_1, priceBuy, tax_id, actMod, "
                + "timed_availability_to, repl_date, replacement_id) values ";
        // insert ignore leaves existing rows alone, so reruns on a kept database do not fail. The
        // actMod values 1, 2, 4, 8, 16, 32, 256 and 1024 are distinct single bits. Dan's modifiers
        // value 1 is the same bit as mod-disc's, and the tests expect him to get no discount.
        sql("insert ignore into tax (id, version, visibleId, name, rate) values ('mod-t20', 0, 20, 'VAT 20%', 0.2)",
                "insert ignore into tax (id, version, visibleId, name, rate) values ('mod-t10', 0, 2, 'VAT 10%', 0.1)",
                "insert ignore into drareria_user (id, version, name, modifiers) values ('mod-u', 0, 'Carla', 0)",
                "insert ignore into drareria_user (id, version, name, modifiers) values ('mod-u-nodisc', 0, 'Dan', 1)",
                p + "('mod-disc', 0, 'Tea', 10, null, 4, 'mod-t20', 1, null, null, null)",
                p + "('mod-price', 0, 'Tea', 10, 8, 4, 'mod-t20', 2, null, null, null)",
                p + "('mod-tax', 0, 'Tea', 10, null, 4, 'mod-t20', 4, null, null, null)",
                p + "('mod-cust', 0, 'Tea', 10, null, 4, 'mod-t20', 8, null, null, null)",
                p + "('mod-special', 0, 'Tea', 10, null, 4, 'mod-t20', 16, null, null, null)",
                p + "('mod-special-old', 0, 'Tea', 10, null, 4, 'mod-t20', 16, null, null, null)",
                p + "('mod-3for2', 0, 'Tea', 10, null, 4, 'mod-t20', 32, null, null, null)",
                "insert ignore into product (id, version, name, priceSell, priceBuy, tax_id, actMod, units, unitType) "
                + "values ('mod-slot', 0, 'Jump', 10, 4, 'mod-t20', 1024, 1, 'slot')",
                p + "('mod-new', 0, 'Tea new', 12, null, 6, 'mod-t10', 0, null, null, null)",
                p + "('mod-locked', 0, 'Tea', 10, null, 4, 'mod-t20', 256, now() - interval 1 day, now() - interval 1 day, 'mod-new')",
                p + "('mod-locked-later', 0, 'Tea', 10, null, 4, 'mod-t20', 256, now() - interval 1 day, now() + interval 1 day, 'mod-new')",
                "insert ignore into customergroup (id, version, name, modifiers) values ('mod-g', 0, 'Staff', 0)",
                "insert ignore into customer (id, version, name, modifiers, credit) values ('mod-c1', 0, 'Eva', 0, 0)",
                "insert ignore into customer (id, version, name, modifiers, credit, customergroup_id) values ('mod-c2', 0, 'Finn', 0, 0, 'mod-g')",
                "insert ignore into customerdiscounts (id, version, customer_id, product_id, discount) values ('mod-d1', 0, 'mod-c1', 'mod-cust', 0.1)",
                "insert ignore into customerdiscounts (id, version, customergroup_id, product_id, discount) values ('mod-d2', 0, 'mod-g', 'mod-cust', 0.2)",
                "insert ignore into specialprice (id, version, product_id, date_from, date_to, priceSell, priceBuy) "
                + "values ('mod-s1', 0, 'mod-special', now() - interval 1 day, now() + interval 1 day, 7, 5)",
                "insert ignore into specialprice (id, version, product_id, date_from, date_to, priceSell, priceBuy) "
                + "values ('mod-s2', 0, 'mod-special-old', '2020-01-01 10:00', '2020-01-31 10:00', 7, 5)");
    }

    @AfterEach
    void closeSession() {
        // A preset answer for the locked-product dialog would otherwise carry into the next test.
        LockedProductDialog.setAnswer(null);
        HibernateUtil.closeSession();
    }

    private static Modifiers modifiers(String userId) {
        return new Modifiers(HibernateUtil.getSession().get(User.class, userId));
    }

    private static Ticket ticket(String customerId) throws Exception {
        Ticket t = new Ticket();
        t.setDateOpen(new Date());
        t.setHost("TEST01");
        if (customerId != null) {
            t.setCustomer(HibDAOFactory.getCustomerDAO().get(customerId));
        }
        t.setVisibleId(t.newVisibleId());
        return t;
    }

    private static TicketLine newLine(String productId, double amount) {
        Product p = HibernateUtil.getSession().get(Product.class, productId);
        // The line starts at the product's own price and tax; nothing changes until
        // modifyTicketline is called.
        TicketLine l = new TicketLine(p.getTax(), amount, p.getPriceSell());
        l.setProduct(p);
        l.setDescription(p.getName());
        return l;
    }

    /** a line of a saved ticket */
    private static TicketLine line(String productId, String customerId) throws Exception {
        // Saving gives the line a stored ticket to belong to, with the given customer or none.
        Ticket t = ticket(customerId);
        TicketLine l = newLine(productId, 1);
        t.addLine(l);
        t.save();
        return l;
    }

    private static Date today(int hour, int minute) {
        // Only hour and minute change; the date, seconds and milliseconds stay those of now.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTime();
    }

    private static String modifiersResource() throws Exception {
        try (Connection c = HibernateUtil.getInstance().getJdbcConnection();
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("select text from resource where name = 'Ticket.Modifiers'")) {
            // Expects the seeded row to exist; with no row, getString throws SQLException.
            rs.next();
            return rs.getString(1);
        }
    }

    private static void setModifiersResource(String text) throws Exception {
        try (Connection c = HibernateUtil.getInstance().getJdbcConnection();
                PreparedStatement st = c.prepareStatement("update resource set text = ? where name = 'Ticket.Modifiers'")) {
            st.setString(1, text);
            st.executeUpdate();
        }
        // Closing the session after the update keeps anything loaded before the edit from being
        // reused by the next Modifiers.
        HibernateUtil.closeSession();
    }

    @Test
    void discountOfTheProductsMaskIsPrintedWithItsName() throws Exception {
        TicketLine l = line("mod-disc", null);
        modifiers("mod-u").modifyTicketline(l);
        // mod-disc's bit selects the 10% discount: 10 becomes 9, and the formatter prints it as
        // -10%.
        assertEquals(9.0, l.getPriceSell(), 1e-9);
        assertEquals("-10%", new TicketLineFormatter(l).getModifiers());
    }

    @Test
    void discountOutsideItsCronWindowOrExcludedByTheUserDoesNothing() throws Exception {
        TicketLine l = line("mod-disc", null);
        modifiers("mod-u-nodisc").modifyTicketline(l);
        assertEquals(10.0, l.getPriceSell(), 1e-9);
        assertEquals(0, l.getModifiers());

        String seeded = modifiersResource();
        try {
            // The replace needs the exact text discount(10.0) in the seeded resource. The added
            // window takes 9:30 in but leaves 14:00 out, as the two asserts expect. One Modifiers
            // handles both calls, so only created_at differs between them.
            setModifiersResource(seeded.replace("function=\"discount(10.0)\"", "function=\"discount(10.0)\" cron=\"x;* * 8-11 ? * *\""));
            Modifiers mods = modifiers("mod-u");
            l.setCreated_at(today(14, 0));
            mods.modifyTicketline(l);
            assertEquals(10.0, l.getPriceSell(), 1e-9);
            l.setCreated_at(today(9, 30));
            mods.modifyTicketline(l);
            assertEquals(9.0, l.getPriceSell(), 1e-9);
        } finally {
            setModifiersResource(seeded);
        }
    }

    @Test
    void modifierWithoutFunctionIsCarriedAndTheOthersRun() throws Exception {
        String seeded = modifiersResource();
        try {
            // Adds a modifier with no function and mask 4096. Made active by setActive, it only
            // sets its bit, so the line carries 4096 | 1 = 4097 while mod-disc's discount still
            // brings 10 to 9.
            setModifiersResource(seeded.replace("</modifiers>", "<modifier id=\"12\" name=\"Label\" display=\"L\" mask=\"4096\"/></modifiers>"));
            Modifiers mods = modifiers("mod-u");
            mods.setActive(4096);
            TicketLine l = line("mod-disc", null);
            mods.modifyTicketline(l);
            assertEquals(4097, l.getModifiers());
            assertEquals(9.0, l.getPriceSell(), 1e-9);
        } finally {
            setModifiersResource(seeded);
        }
    }

    @Test
    void taxAndPriceShift() throws Exception {
        Modifiers mods = modifiers("mod-u");
        TicketLine l = line("mod-tax", null);
        mods.modifyTicketline(l);
        // mod-tax moves the line to the 10% tax while its price stays 10. mod-price then takes the
        // product's priceSell_1 of 8 as both sell and original price.
        assertEquals("mod-t10", l.getTax().getId());
        assertEquals(0.1, l.getTaxRate(), 1e-9);
        assertEquals(10.0, l.getPriceSell(), 1e-9);

        l = line("mod-price", null);
        mods.modifyTicketline(l);
        assertEquals(8.0, l.getPriceSell(), 1e-9);
        assertEquals(8.0, l.getPriceOrig(), 1e-9);
    }

    @Test
    void customerDiscountComesFromTheCustomerThenItsGroup() throws Exception {
        Modifiers mods = modifiers("mod-u");
        TicketLine own = line("mod-cust", "mod-c1");
        TicketLine group = line("mod-cust", "mod-c2");
        TicketLine none = line("mod-cust", null);
        mods.modifyTicketline(own);
        mods.modifyTicketline(group);
        mods.modifyTicketline(none);
        // Eva's own 10% gives 9. Finn has no discount of his own, so his group's 20% gives 8. With
        // no customer the price stays 10.
        assertEquals(9.0, own.getPriceSell(), 1e-9);
        assertEquals(8.0, group.getPriceSell(), 1e-9);
        assertEquals(10.0, none.getPriceSell(), 1e-9);
    }

    @Test
    void specialPriceOnlyInItsDateRange() throws Exception {
        Modifiers mods = modifiers("mod-u");
        TicketLine l = line("mod-special", null);
        mods.modifyTicketline(l);
        // Inside the range around now, the special price 7 replaces 10 and the line carries bit
        // 16. The range of mod-s2 is long past, so that line keeps 10 and no bits.
        assertEquals(7.0, l.getPriceSell(), 1e-9);
        assertEquals(16, l.getModifiers());

        l = line("mod-special-old", null);
        mods.modifyTicketline(l);
        assertEquals(10.0, l.getPriceSell(), 1e-9);
        assertEquals(0, l.getModifiers());
    }

    @Test
    void buyTwoGetTheThirdFreeButNotALineBelowOne() throws Exception {
        Modifiers mods = modifiers("mod-u");
        Ticket t = ticket(null);
        for (int i = 0; i < 3; i++) {
            // as the till adds a line: modified before it joins the ticket
            TicketLine l = newLine("mod-3for2", 1);
            l.setParent(t);
            mods.modifyTicketline(l);
            t.addLine(l);
        }
        t.save();
        assertEquals(10.0, t.getLines().get(0).getPriceSell(), 1e-9);
        assertEquals(10.0, t.getLines().get(1).getPriceSell(), 1e-9);
        assertEquals(0.0, t.getLines().get(2).getPriceSell(), 1e-9);

        // a line without a product is not counted
        t = ticket(null);
        t.addLine(new TicketLine(HibernateUtil.getSession().get(Tax.class, "mod-t20"), 1, 5));
        for (int i = 0; i < 3; i++) {
            TicketLine l = newLine("mod-3for2", 1);
            l.setParent(t);
            mods.modifyTicketline(l);
            t.addLine(l);
        }
        // The productless line at index 0 is not counted, so the third tea, at index 3, is the
        // free one.
        assertEquals(0.0, t.getLines().get(3).getPriceSell(), 1e-9);

        // The half line stands alone on an empty ticket and is expected to keep its price of 10.
        TicketLine half = newLine("mod-3for2", 0.5);
        half.setParent(ticket(null));
        mods.modifyTicketline(half);
        assertEquals(10.0, half.getPriceSell(), 1e-9);
    }

    @Test
    void lockedProductIsReplacedOrItsLineRemoved() throws Exception {
        Modifiers mods = modifiers("mod-u");
        // With the answer true, a product whose replacement date has passed is swapped for
        // mod-new. Its name, price 12 and 10% tax come with it, and the line stays, keeping its
        // created_at.
        LockedProductDialog.setAnswer(true);
        TicketLine l = line("mod-locked", null);
        mods.modifyTicketline(l);
        assertEquals("mod-new", l.getProduct().getId());
        assertEquals("Tea new", l.getDescription());
        assertEquals(12.0, l.getPriceSell(), 1e-9);
        assertEquals(0.1, l.getTaxRate(), 1e-9);
        assertNotNull(l.getCreated_at());

        // no replacement before its date: the line is removed whatever the answer
        l = line("mod-locked-later", null);
        mods.modifyTicketline(l);
        // The test reads a null created_at as the line having been removed.
        assertNull(l.getCreated_at());

        // Answering false keeps the locked product on the line, but the line is still removed.
        LockedProductDialog.setAnswer(false);
        l = line("mod-locked", null);
        mods.modifyTicketline(l);
        assertEquals("mod-locked", l.getProduct().getId());
        assertNull(l.getCreated_at());
    }

    @Test
    void slotReservationWithoutASlotLengthKeepsTheLineAndMovesTheDueDate() throws Exception {
        Ticket t = ticket(null);
        TicketLine booked = newLine("mod-disc", 1);
        Reservation r = new Reservation();
        r.setReservationDate(today(15, 0));
        booked.setReservation(r);
        t.addLine(booked);
        t.setDateDueDelivery(today(9, 0));
        // mod-slot has units 1 and unitType slot but no slot length. The test expects the line to
        // be kept but not reserved, and the due date to move from 9:00 to the 15:00 of the booked
        // line's reservation.
        TicketLine l = newLine("mod-slot", 1);
        l.setParent(t);
        modifiers("mod-u").modifyTicketline(l);
        assertFalse(l.getReserved());
        assertNotNull(l.getCreated_at());
        assertEquals(r.getReservationDate(), t.getDateDueDelivery());
    }
}
