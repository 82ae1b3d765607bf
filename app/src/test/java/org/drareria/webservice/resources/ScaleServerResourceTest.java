/*
 * Exercises the scale endpoints of the mobile server. A GET on scale answers with a weight and
 * prints a barcoded label into a file. scale_server/<command> answers with the text for that
 * command. Setup finds a free local port, reserves a temp file name for the printer output and
 * sets the barcode format and the three print templates before the server starts; teardown removes
 * every key it set.
 */
package org.drareria.webservice.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.StringUtils;
import org.drareria.webservice.MobileServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ScaleServerResourceTest {

    private static final String[] KEYS = {"barcodeFormat", "scalePrintTemplate", "scaleLogTemplate",
        "printerInitTemplate", "printer.file"};

    private static String uri;
    private static File printed;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            uri = "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
        printed = File.createTempFile("printer", ".txt");
        // Only the name is kept; the file is deleted so that its appearance shows the label was
        // written.
        printed.delete();
        Properties props = AppConfig.getInstance().getProperties();
        props.setProperty("barcodeFormat", "2000001%05d");
        props.setProperty("scalePrintTemplate", "scale/Printer.Scale.xml");
        props.setProperty("scaleLogTemplate", "scale/Printer.ScaleLog.xml");
        props.setProperty("printerInitTemplate", "scale/Printer.Init.xml");
        props.setProperty("printer.file", printed.getPath());
        MobileServer.start(uri);
    }

    @AfterAll
    static void stop() {
        MobileServer.stop();
        for (String key : KEYS) {
            AppConfig.getInstance().getProperties().remove(key);
        }
        printed.delete();
    }

    private static String get(String path) throws Exception {
        try (Scanner s = new Scanner(new URL(uri + path).openStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    @Test
    void testLabelIsPrintedWithTheWeightItAnswers() throws Exception {
        // The answer must carry the weight with exactly three decimals, such as 1.234 kg.
        Matcher answer = Pattern.compile("Printed scale ticket with value: (\\d+\\.\\d{3}) kg\\.").matcher(get("scale"));
        assertTrue(answer.matches());
        String weight = answer.group(1);

        // the label is printed after the answer
        List<String> lines = null;
        // Polls every 50 ms for up to 10 s until the second-to-last line holds the barcode. If it
        // never does, lines keeps the last read and the asserts below fail.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            lines = printed.exists() ? Files.readAllLines(printed.toPath(), StandardCharsets.UTF_8) : null;
            if (lines != null && lines.get(lines.size() - 2).startsWith("[EAN13] ")) {
                break;
            }
        }
        // The weight line sits just above the barcode line, with the value right-aligned in 12
        // columns.
        assertEquals("Weight:" + String.format("%12s", weight + " kg"), lines.get(lines.size() - 3));
        String ean = lines.get(lines.size() - 2).substring("[EAN13] ".length());
        // For 1.234 kg the digits 1234 are padded to 01234 by the barcode format, giving
        // 200000101234 as the first 12 barcode digits.
        assertEquals(String.format("2000001%05d", Integer.parseInt(weight.replace(".", ""))),
                ean.substring(0, 12));
        // The 13th character must be the EAN check digit of the first 12; subtracting '0' turns it
        // into its number.
        assertEquals(StringUtils.calcEANCheckDigit(ean.substring(0, 12)), ean.charAt(12) - '0');
    }

    @Test
    void scaleServerCommands() throws Exception {
        assertEquals("        help: lists these commands\n"
                + "     restart: restarts the scale server\n"
                + "      reboot: restarts the device\n"
                + "         log: shows the scale server's log\n"
                + "    poweroff: switches the device off\n", get("scale_server/help"));
        // the commands run scripts/<command>.sh in the working folder (stand-ins)
        assertEquals("Would show the scale server's log.\n", get("scale_server/log"));
        // An unknown command answers with its name and no trailing newline.
        assertEquals("Unknown command: nosuch", get("scale_server/nosuch"));
    }
}
