/*
 * Runs the scale server against a scale played by stubs/scale/scale-sim.sh on socat
 * pseudo-terminal pairs, in both modes the factory makes. In wait mode the scale pushes a weight;
 * in poll mode the server sends the readout command and judges stability. The static settings go
 * once into the shared AppConfig and are removed after all tests. Each test adds its own
 * scalePort, starts its pty pair and checks the labels printed to a file, each a weight line
 * followed by an EAN-13 line. After each test its processes are destroyed and the printed file is
 * deleted, so label counts start from zero.
 */
package org.drareria.tpv.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scale server on a socat pty pair, with stubs/scale/scale-sim.sh as the scale.
 */
public class ScaleServerTest {

    /**
     * Every property these tests set, including scalePort and scaleType from the tests themselves;
     * restore removes them all.
     */
    private static final String[] KEYS = {"scalePort", "scaleType", "scaleReadoutCmd", "scalePollRate",
        "scaleStableZeros", "scaleStableValues", "scaleParseExpression", "scaleParseReplacement", "barcodeFormat",
        "scalePrintTemplate", "scaleLogTemplate", "printerInitTemplate", "printer.file"};

    private static Path dir;
    private static File waitPort;
    private static File pollPort;
    private static File printed;
    /**
     * Per test, since JUnit makes a new instance for each; stopProcesses ends them.
     */
    private final List<Process> processes = new ArrayList<Process>();

    @BeforeAll
    static void settings() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/socat").exists(), "socat is not installed");
        dir = Files.createTempDirectory("scale");
        // The serial library locks a port by its file name: the names are unique to this run, and
        // short (its native code crashes on long ones).
        String name = "tty" + Long.toString(System.nanoTime() % 1679616, 36);
        // nanoTime modulo 1679616 (36^4) gives at most four base-36 digits.
        waitPort = dir.resolve(name + "W").toFile();
        pollPort = dir.resolve(name + "P").toFile();
        // The serial library offers only the ports named here, so this must precede any server.
        System.setProperty("gnu.io.rxtx.SerialPorts", waitPort + File.pathSeparator + pollPort);
        printed = dir.resolve("printed.txt").toFile();
        Properties props = AppConfig.getInstance().getProperties();
        props.setProperty("scaleReadoutCmd", "570D");
        props.setProperty("scalePollRate", "100");
        // Stability thresholds for poll mode: two zero readings and three equal values. The poll
        // test's line sequence is built around these numbers.
        props.setProperty("scaleStableZeros", "2");
        props.setProperty("scaleStableValues", "3");
        // Group 1 captures the number from lines like "wt:   1.001 kg", and the replacement keeps
        // only that number.
        props.setProperty("scaleParseExpression", "\\s*wt:\\s*([-0-9.]+)\\s*kg\\s*");
        props.setProperty("scaleParseReplacement", "$1");
        // The weight in grams as five digits after the 2000001 prefix; the check digit is appended
        // to these 12 digits.
        props.setProperty("barcodeFormat", "2000001%05d");
        props.setProperty("scalePrintTemplate", "scale/Printer.Scale.xml");
        props.setProperty("scaleLogTemplate", "scale/Printer.ScaleLog.xml");
        props.setProperty("printerInitTemplate", "scale/Printer.Init.xml");
        props.setProperty("printer.file", printed.getPath());
    }

    @AfterAll
    static void restore() {
        // dir is null when the socat assumption skipped setup, so there is nothing to undo.
        if (dir != null) {
            for (String key : KEYS) {
                AppConfig.getInstance().getProperties().remove(key);
            }
            System.clearProperty("gnu.io.rxtx.SerialPorts");
            dir.toFile().delete();
        }
    }

    @AfterEach
    void stopProcesses() throws Exception {
        for (Process p : processes) {
            p.destroy();
            p.waitFor();
        }
        // Each test starts without a printed file.
        printed.delete();
    }

    private Process start(String... command) throws Exception {
        // Script and socat output go to the test's own console.
        Process p = new ProcessBuilder(command).inheritIO().start();
        processes.add(p);
        return p;
    }

    /** Starts the pty pair and returns the scale's end. */
    private String ptyPair(File port) throws Exception {
        // Returns the scale's end, the path plus "Sim"; the server opens the plain path.
        File scale = new File(port.getPath() + "Sim");
        start("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + scale);
        for (long end = System.currentTimeMillis() + 5000; !(port.exists() && scale.exists()); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "socat made no pty pair");
        }
        return scale.getPath();
    }

    /** Waits up to 10 s until the printer has printed the given number of labels; returns them. */
    private static List<List<String>> labels(int count) throws Exception {
        List<List<String>> labels = new ArrayList<List<String>>();
        // Rereads the whole file every 50 ms and pairs each "[EAN13] " line with the line before
        // it, until enough labels appear or 10 s pass. Finding more labels than count also fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            labels.clear();
            List<String> lines = printed.exists()
                    ? Files.readAllLines(printed.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith("[EAN13] ")) {
                    labels.add(Arrays.asList(lines.get(i - 1), lines.get(i)));
                }
            }
            if (labels.size() >= count) {
                break;
            }
        }
        assertEquals(count, labels.size(), "labels printed");
        return labels;
    }

    /** Asserts the label's weight and its EAN-13 of prefix 2000001, the grams and the check digit. */
    private static void assertLabel(List<String> label, String weight) {
        // For "0.128", the line is "Weight:" followed by "0.128 kg" right-aligned in 12 columns,
        // and the barcode starts with 200000100128, that is 128 g.
        assertEquals("Weight:" + String.format("%12s", weight + " kg"), label.get(0));
        String ean = label.get(1).substring("[EAN13] ".length());
        assertEquals(String.format("2000001%05d", Math.round(Double.parseDouble(weight) * 1000)), ean.substring(0, 12));
        // The 13th digit must equal the check digit computed over the first 12.
        assertEquals(StringUtils.calcEANCheckDigit(ean.substring(0, 12)), ean.charAt(12) - '0');
    }

    @Test
    void pushModePrintsALabelForEachWeighing() throws Exception {
        AppConfig.getInstance().getProperties().setProperty("scalePort", waitPort.getPath());
        String scale = ptyPair(waitPort);
        // Factory key "wait" gives the push mode.
        ScaleServer server = ScaleServerFactory.createInstance("wait");
        assertEquals(ScaleServer.Type.WAIT, server.getType());
        // The server loop blocks, so it runs on a daemon thread that cannot keep the JVM alive;
        // the 500 ms pause lets it open the port before the script writes.
        Thread loop = new Thread(server::start);
        loop.setDaemon(true);
        loop.start();
        Thread.sleep(500);

        // A default push sends 0.128 kg.
        start("bash", "stubs/scale/scale-sim.sh", scale, "push").waitFor();
        assertLabel(labels(1).get(0), "0.128");
        // the server opens the port again after each weighing
        Thread.sleep(500);
        // 1.001 kg is 1000.9999999999999 g as a double: the barcode must still say 1001 g
        start("bash", "stubs/scale/scale-sim.sh", scale, "push", "wt:   1.001 kg").waitFor();
        List<List<String>> labels = labels(2);
        assertLabel(labels.get(1), "1.001");
        // The file also holds the line printed when the server started.
        assertTrue(Files.readAllLines(printed.toPath(), StandardCharsets.UTF_8).contains("Scale server started"));

        Thread.sleep(300);
        synchronized (server) {
            ((ScaleServerWait) server).close();
        }
    }

    @Test
    void aWaitingServerAskedForTheWeightOpensItsPort() throws Exception {
        AppConfig.getInstance().getProperties().setProperty("scalePort", waitPort.getPath());
        String scale = ptyPair(waitPort);
        ScaleServerWait server = (ScaleServerWait) ScaleServerFactory.createInstance("wait");
        // readWeight blocks until a weight arrives, so it runs on another thread while the script
        // pushes 0.128.
        CompletableFuture<Double> weight = CompletableFuture.supplyAsync(server::readWeight);
        Thread.sleep(500);
        start("bash", "stubs/scale/scale-sim.sh", scale, "push").waitFor();
        assertEquals(0.128, weight.get(5, TimeUnit.SECONDS));
        // Reading the weight this way also prints a label.
        labels(1);
        server.close();
    }

    @Test
    void withoutItsPortTareAndReadingFailQuietly() throws Exception {
        // A port path that does not exist.
        AppConfig.getInstance().getProperties().setProperty("scalePort", dir.resolve("ttyNone").toString());
        ScaleServerWait server = (ScaleServerWait) ScaleServerFactory.createInstance("wait");
        // Neither call throws; the reading is null.
        server.tare();
        assertNull(server.readWeight());

        // a generic scale closed, then its port taken by another program
        ptyPair(pollPort);
        ScaleGeneric generic = new ScaleGeneric(pollPort.getPath());
        generic.close();
        // Another owner holds the port, opened with a 100 ms timeout, while the closed scale
        // tares; tare must not throw.
        CommPort other = CommPortIdentifier.getPortIdentifier(pollPort.getPath()).open("other", 100);
        try {
            generic.tare();
        } finally {
            other.close();
        }
    }

    @SuppressWarnings("deprecation")
    @Test
    void pollModePrintsOneLabelOnceTheWeightIsStable() throws Exception {
        AppConfig.getInstance().getProperties().setProperty("scalePort", pollPort.getPath());
        AppConfig.getInstance().getProperties().setProperty("scaleType", "generic");
        String scale = ptyPair(pollPort);
        // the scale answers each readout command with the next line: empty, an unsteady weight, a stable one
        start("bash", "stubs/scale/scale-sim.sh", scale, "poll", "wt:   0.000 kg", "wt:   0.000 kg",
                "wt:   0.500 kg", "wt:   1.001 kg", "wt:   1.001 kg", "wt:   1.001 kg", "wt:   1.001 kg");
        // Factory key "poll" gives the poll mode.
        ScaleServer server = ScaleServerFactory.createInstance("poll");
        assertEquals(ScaleServer.Type.POLL, server.getType());
        Thread loop = new Thread(server::start);
        loop.setDaemon(true);
        loop.start();

        // Exactly one label, at the stable 1.001 kg, from two zeros, an unsteady 0.5 and four
        // readings of 1.001.
        assertLabel(labels(1).get(0), "1.001");

        // The poll loop never ends: without its scale the generic scale closes its port (and lock)
        // after one unanswered readout; then the loop is stopped.
        for (Process p : processes) {
            p.destroy();
        }
        // The port's lock file under /var/lock. Its removal, awaited for up to 5 s, shows the
        // scale has closed the port.
        File lock = new File("/var/lock/LCK.." + pollPort.getName());
        for (long end = System.currentTimeMillis() + 5000; lock.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Thread.stop is deprecated, hence the annotation; afterwards no further label may have
        // appeared.
        loop.stop();
        assertEquals(1, labels(1).size());
    }
}
