/*
 * Stand-in for the receipt printer, which can't be had here. What the till prints is appended to
 * a text file instead, one text line per printed line, and each cut of the paper as a line
 * "-- cut --".
 */
package org.drareria.printer.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class ReceiptPrinterStub {

    public static final String CUT = "-- cut --";

    private final File m_file;

    /**
     * @param file the file the printed lines are appended to
     */
    public ReceiptPrinterStub(File file) {
        m_file = file;
    }

    /**
     * Prints the lines of one receipt and cuts the paper.
     */
    public synchronized void printReceipt(List<String> lines) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(m_file, true), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                out.write(line);
                out.write('\n');
            }
            out.write(CUT);
            out.write('\n');
        }
    }
}
