package org.drareria.tpv.printer;

import java.io.File;

import org.drareria.printer.stub.ReceiptPrinterStub;
import org.drareria.resources.AppConfig;

/**
 * The receipt printer of this till, as set by "printer.file" (the file the printer stand-in
 * writes to).
 */
public class DeviceTicket {

    private final ReceiptPrinterStub m_printer;

    public DeviceTicket(AppConfig props) {
        String file = props.getProperty("printer.file");
        m_printer = file.isEmpty() ? null : new ReceiptPrinterStub(new File(file));
    }

    /**
     * @return the printer, or null if none is set
     */
    public ReceiptPrinterStub getPrinter() {
        return m_printer;
    }
}
