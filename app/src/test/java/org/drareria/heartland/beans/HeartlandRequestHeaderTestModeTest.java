/*
 * Checks that a header built in test mode takes its license, device and username from the test
 * section of the seeded resource, while the shared instance from getInstance supplies the card
 * data and endpoint and holds none of the per-transaction values.
 */
package org.drareria.heartland.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.drareria.hibernate.TestDb;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The test-mode header reads the test section of the seeded Terminal.Heartland resource.
 */
public class HeartlandRequestHeaderTestModeTest {

    @BeforeEach
    void setUp() throws Exception {
        TestDb.setUp();
        // The static shared header is cleared before and after each test, so getInstance builds it
        // again from the newly seeded resource and no other test gets this one.
        HeartlandRequestHeader.instance = null;
    }

    @AfterEach
    void forgetSharedHeader() {
        HeartlandRequestHeader.instance = null;
    }

    @Test
    void testHeaderReadsTheTestSection() {
        HeartlandRequestHeader header = new HeartlandRequestHeaderTest("trace-1", "clerk-1", "till-1", 7L);
        assertEquals(Integer.valueOf(1002), header.getLicenseID());
        assertEquals(Integer.valueOf(3002), header.getDeviceID());
        assertEquals("test", header.getUsername());
        assertEquals("trace-1", header.getSiteTrace());
        assertEquals("clerk-1", header.getClerkID());

        HeartlandRequestHeader shared = HeartlandRequestHeaderTest.getInstance();
        assertEquals("4111111111111111", shared.getCardNumber());
        assertEquals("%B4111111111111111^TEST/CARD^2912101000?", shared.getTrack1Data());
        assertEquals("http://127.0.0.1:8766/PosGateway", shared.getEndpointURL());
        // the transaction's values stay on its own header
        assertNull(shared.getSiteTrace());
    }
}
