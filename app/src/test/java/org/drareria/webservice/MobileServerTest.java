/*
 * Brings the test database up, checks that it exists and matches the expected schema, and only
 * then starts the mobile HTTP server on a fixed local port, shared by every test in the class.
 * Tests post URL-encoded form data and compare the whole answer text, and the server is stopped
 * once after all tests.
 */
package org.drareria.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.drareria.hibernate.TestDb;
import org.drareria.hibernate.setup.DatabaseValidator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MobileServerTest {

    private static final String URI = "http://127.0.0.1:18181/";

    @BeforeAll
    static void start() throws Exception {
        TestDb.setUp();
        assertTrue(DatabaseValidator.databaseExists());
        DatabaseValidator.updateBuild();
        // The comparison must give 0 after the build update, or the class fails before any server
        // is started.
        assertEquals(0, DatabaseValidator.compareDatabase());
        MobileServer.start(URI);
    }

    @AfterAll
    static void stop() {
        MobileServer.stop();
    }

    static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URI + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // With \A as delimiter the Scanner returns the whole stream as one token; an empty body
        // has no token, so the empty string is returned.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    @Test
    void validateEchoesItsParameter() throws Exception {
        assertEquals("Der Parameter war: abc", post("validate", "params=abc"));
        // A form without params gets no_template instead of an echo.
        assertEquals("no_template", post("validate", "other=1"));
    }
}
