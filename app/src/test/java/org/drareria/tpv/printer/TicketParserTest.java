/*
 * Checks TicketParser with a DeviceTicket whose printer writes text to the file named by
 * printer.file. It covers the layout of text, alignment, barcodes and cuts, and checks that bad
 * input throws TicketPrinterException before anything is written. parser sets or removes
 * printer.file in the shared AppConfig and builds a parser on it, so it must be called before each
 * printTicket.
 */
package org.drareria.tpv.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.drareria.resources.AppConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class TicketParserTest {

    /**
     * Printer file of the last parser(true); it must exist before restore runs, since restore
     * deletes it unconditionally.
     */
    private File m_file;

    private TicketParser parser(boolean withPrinter) throws Exception {
        if (withPrinter) {
            m_file = File.createTempFile("printer", ".txt");
            // Only the unique name is kept; the file must not exist yet, so its absence later
            // shows that nothing was printed.
            m_file.delete();
            AppConfig.getInstance().getProperties().setProperty("printer.file", m_file.getPath());
        } else {
            AppConfig.getInstance().getProperties().remove("printer.file");
        }
        return new TicketParser(new DeviceTicket(AppConfig.getInstance()));
    }

    @AfterEach
    void restore() {
        // Removes the setting from the shared AppConfig so other tests do not print to this file.
        AppConfig.getInstance().getProperties().remove("printer.file");
        m_file.delete();
    }

    @Test
    void printsTheLinesOfEachTicket() throws Exception {
        parser(true).printTicket("\n\n<?xml version=\"1.0\"?><output>"
                + "<ticket><line><text length=\"6\">Tea &amp; cake</text><text align=\"right\" length=\"7\">3.50</text></line>"
                + "<line/><line><text align=\"center\" length=\"6\">ab</text><text>!</text></line>"
                + "<barcode type=\"EAN13\"> 2000001012348 </barcode></ticket>"
                + "<line><text>outside</text></line><ticket><line><text>second</text></line></ticket></output>");
        // Worked layout: length 6 cuts "Tea & cake" to "Tea & ", and "3.50" right-aligned in 7 is
        // "   3.50". "ab" centered in 6 is "  ab  " followed by "!", and the barcode is trimmed.
        // The line outside any ticket is not printed, and each ticket ends with a cut.
        assertEquals(Arrays.asList("Tea &    3.50", "", "  ab  !", "[EAN13] 2000001012348", "-- cut --",
                "second", "-- cut --"), Files.readAllLines(m_file.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    void failsWithoutPrintingOnBadInput() throws Exception {
        TicketParser parser = parser(true);
        // An unclosed line and a non-numeric length both fail, and the file is never created.
        assertThrows(TicketPrinterException.class, () -> parser.printTicket("<output><ticket><line></ticket></output>"));
        assertThrows(TicketPrinterException.class,
                () -> parser.printTicket("<output><ticket><line><text length=\"x\">a</text></line></ticket></output>"));
        assertFalse(m_file.exists());
        TicketParser noPrinter = parser(false);
        // Without printer.file, even an empty output fails.
        assertThrows(TicketPrinterException.class, () -> noPrinter.printTicket("<output/>"));
    }
}
