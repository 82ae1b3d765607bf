package org.drareria.tpv.scale;

import com.google.common.io.Files;

import de.arcasys.drareria_lib.scale.Exceptions.ScaleFatalException;
import de.arcasys.drareria_lib.scale.Scale;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.texen.util.FileUtil;
import org.drareria.hibernate.formatters.DateFormatter;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.scripting.ScriptEngine;
import org.drareria.scripting.ScriptException;
import org.drareria.scripting.ScriptFactory;
import org.drareria.tpv.printer.DeviceTicket;
import org.drareria.tpv.printer.TicketParser;
import org.drareria.tpv.printer.TicketPrinterException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ScaleServerWait implements Scale, ScaleServer, SerialPortEventListener {

    private CommPortIdentifier m_PortIdScale;  // Identifier of the scale serial port
    private SerialPort m_CommPortScale;        // The opened scale serial port

    private String m_sPortScale;   // Name of the scale serial port
    private OutputStream m_out;    // Output stream to write to scale
    private InputStream m_in;      // Input stream for reading the scale output

    /**
     * Read once when the class loads, so changing the tare command in the configuration needs a
     * restart.
     */
    private static final byte[] m_tareCmd = AppConfig.getInstance().getTareCmd(); // Command to tare

    private String parseReplacement;
    private String parseRegexp;
    private int dataLine;
    private final Map<String, String> m_printerVars = new HashMap<>(); // content of printer fields

    private boolean isAlive;
    private static final byte[] readoutCmd = AppConfig.getInstance().getReadoutCmd();    // command for display readout

    private static int maxLines;  // set in private methods, if longer output is needed
    private int m_flowControl;  // Flow control used to communicate
    private int m_speed;       // Port speed
    private long m_waitTime;      // Wait time to read
    private final TicketParser m_tp;   // Parser for the TicketTemplate

    private final Map<Integer, Map<String, String[]>> m_lineRules = new HashMap<>(); //searching string in input, key is the tag for the value

    private String m_barcodeFormat;  // template for the 12 digit barcode (Type EAN 13=12 digits + Prüfsumme)
    private String m_printTemplate;
    private String m_logTemplate;
    private String m_initTemplate; // optional a template to send a setup to printer
    private String m_shutdownString; // the string send by pressing shutdown button
    private Map<String, String[]> m_rules;  // return values for parsing

    private static final int SCALE_READY = 0;
    private int m_iStatusScale;  // Scale status, mostly not used
    private String m_readout; // complete string from last request
    private int m_newlines;   // Number of received LFs in the serial data

    private final String PRINTER_TEMPLATE = "/boot/posvendor/Printer.Scale.xml";
    private final String LOG_TEMPLATE = "/boot/posvendor/Printer.ScaleLog.xml";
    private final String INIT_TEMPLATE = "/boot/posvendor/Printer.Init.xml";
    private final String SCALE_PORT = "/dev/ttyUSB0";

    /**
     * Creates a new instance of ScaleServer
     *
     */
    public ScaleServerWait() {
        DeviceTicket deviceTicket = new DeviceTicket(AppConfig.getInstance());
        m_tp = new TicketParser(deviceTicket);  // Init Ticket Parser

        initialize();
    }

    /**
     * Initialize properties from the configuration, called by Constructor, no parameter
     */
    private void initialize() {
        // printTemplate for scale output (scale value + barcode for stock)
        m_printTemplate = AppConfig.getInstance().getProperty("scalePrintTemplate");
        // The properties must not be null. An empty value falls back to the built-in default path.
        if (m_printTemplate.isEmpty()) {
            m_printTemplate = PRINTER_TEMPLATE;
        }
        // printTemplate for log messages
        m_logTemplate = AppConfig.getInstance().getProperty("scaleLogTemplate");
        if (m_logTemplate.isEmpty()) {
            m_logTemplate = LOG_TEMPLATE;
        }
        // template to setup e.g. printer width
        m_initTemplate = AppConfig.getInstance().getProperty("printerInitTemplate");
        if (m_initTemplate.isEmpty()) {
            m_initTemplate = INIT_TEMPLATE;
        }
        // "none" in any letter case turns the printer setup off. Any other value is read as a
        // template path.
        if (!"NONE".equals(m_initTemplate.toUpperCase())) {
            sendInitTemplate(m_initTemplate);
        }

        // rules for getting the weight
        parseReplacement = AppConfig.getInstance().getProperty("scaleParseReplacement");
        parseRegexp = AppConfig.getInstance().getProperty("scaleParseExpression");
        // The format string for the barcode, will be filled by calculated weight
        m_barcodeFormat = AppConfig.getInstance().getProperty("barcodeFormat");
        
        // If the scale data is in one line eg. "wt:   0.128 kg" then the 2nd LF in an \r\n structure will be catched.
        String line = AppConfig.getInstance().getProperty("scaleDataLine");
        // Where within line data is
        try {
            // A missing or non-numeric scaleDataLine falls back to 1, so the first LF completes a
            // reading.
            dataLine = Integer.parseInt(line);
        } catch (NumberFormatException nfEx) {
            dataLine = 1;
        }
        String format = "";
        Map<String, String[]> params = new HashMap<>();
        // expression, replacement, format
        String[] values = {parseRegexp, parseReplacement, format};
        params.put("weight", values);
        
        // Only one rule is set up here: on line 1 the "weight" variable is produced by applying
        // scaleParseExpression with scaleParseReplacement to the received text.
        m_lineRules.put(1, params);
        printLogTicket(AppLocal.getInstance().getIntString("message.scaleserverstarted"), m_logTemplate);

        // serial port name like on MAC:  /dev/cu.usbserial or /dev/ttyUSB0 on Raspi
        m_sPortScale = AppConfig.getInstance().getProperty("scalePort");
        if (m_sPortScale.isEmpty()) {
            m_sPortScale = SCALE_PORT;
        }
        // modes initialized from resources
        String flowControl = AppConfig.getInstance().getProperty("scalePortFlowControl");
        // Only the exact value "XONXOFF" turns on software flow control in both directions.
        // Anything else means no flow control.
        if ("XONXOFF".equals(flowControl)) {
            m_flowControl = SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT;
        } else {
            m_flowControl = SerialPort.FLOWCONTROL_NONE;
        }
        String speed = AppConfig.getInstance().getProperty("scalePortSpeed");
        try {
            // A non-numeric speed falls back to 9600 baud.
            m_speed = Integer.parseInt(speed);
        } catch(NumberFormatException eNF) {
            m_speed = 9600;
        }
        
        String wait = AppConfig.getInstance().getProperty("scaleWaitTime");
        try {
            // Milliseconds serialEvent sleeps before draining input. A non-numeric value falls
            // back to 100.
            m_waitTime = Integer.parseInt(wait);
        } catch(NumberFormatException eNF) {
            m_waitTime = 100;
        }

        // string sent by the shutdown button
        m_shutdownString = AppConfig.getInstance().getProperty("shutdownString");
    }

    /**
     * Synchronous reading in data from serial port, no parameter
     *
     * @return the weight read, or null if no valid value was received
     */
    @Override
    public Double readPrecWeight() {
        synchronized (this) {
            m_readout = "";
            if (m_in == null) {
                // A port never opened (still null) is opened like one whose stream fails.
                try {
                    m_in = m_CommPortScale.getInputStream();
                } catch (IOException | NullPointerException ex) {
                    try {
                        open_port();
                    } catch (ScaleFatalException fatalEx) {
                        return null;
                    }
                }
            }
            
            if (m_iStatusScale != SCALE_READY) {
                try {
                    this.wait(2000);
                } catch (InterruptedException eEx) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARN,
                            "wait for scale ready interrupted" + eEx.getMessage());
                }
                if (m_iStatusScale != SCALE_READY) {
                    m_iStatusScale = SCALE_READY;
                }
            }
            
            write(readoutCmd);
            m_newlines = 0;
            flush();
            
            try {
                // wait releases the monitor so serialEvent can enter its synchronized block and
                // notify. Without a notify this returns after 2000 ms with whatever m_newlines and
                // m_readout hold.
                this.wait(2000);
            } catch (InterruptedException eEx) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARN,
                        "wait for value interrupted" + eEx.getMessage());
            }
            
            // A value is returned only when exactly dataLine newlines were counted. More or fewer
            // lines give null.
            if (m_iStatusScale == SCALE_READY && m_newlines == dataLine) {
                try {
                    return parseInput();
                } catch (ParseException pEx) {
                    Logger.getLogger(this.getClass().getName()).trace("Cannot parse scale input: " + m_readout);
                    return null;
                } catch (ClassCastException ccEx) {
                    return null;
                }
            } else {
                // Receiving nothing at all closes the port. The nulled m_out makes the next write
                // call reset_port and reopen it.
                if (m_iStatusScale == SCALE_READY && m_readout.isEmpty()) {
                    Logger.getLogger(this.getClass().getName()).trace("Scale not ready.");
                    close();
                    return null; // Scale may have not anwered or port does not exist
                } else {
                    // Partial output is thrown away. The status is set back to ready so the next
                    // request is not delayed by the 2000 ms readiness wait.
                    m_iStatusScale = SCALE_READY;
                    return null; // Scale gave something but newline not received or scalereaction missing
                }
            }
        }
    }

    /**
     * Periodicly loop
     *
     */
    @Override
    public void start() {
        // The "fake" property must be exactly "true". Any other value, including "TRUE", opens the
        // serial port and blocks in doLoop.
        if (!"true".equals(AppConfig.getInstance().getProperty("fake"))) {
            doLoop();
        }
    }

    /**
     * Interface Scale
     *
     * @return weight in 0,000 precision Kilogram
     */
    @Override
    public Double readWeight() {
        Double w = readPrecWeight();

        // Rounds to whole grams. For example 1.23456 becomes 1234.56, rint gives 1235.0, and the
        // result is 1.235.
        return w != null ? Math.rint((w) * 1000.0) / 1000 : null;
    }

    /**
     * Interface Scale, no parameter
     *
     * @return true, part of Scale interface
     */
    public boolean isKilogram() {
        return true;
    }

    /**
     * Sends call for taring, no parameter
     */
    public void tare() {
        write(m_tareCmd);
        flush();
    }

    /**
     * Flushes the serial port, no parameter
     *
     */
    private void flush() {
        try {
            // Nothing was written when the port could not be opened.
            if (m_out != null) {
                m_out.flush();
            }
        } catch (IOException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN,
                    "Flush failed: " + e.getMessage());
        }
    }

    /**
     * Closes the serial port, no parameter
     *
     */
    @Override
    public void close() {
        try {
            m_CommPortScale.close();
        } catch (Exception e) {
        }
        // Null streams mark the port as closed for write and readPrecWeight. Exceptions from
        // closing an already closed or never opened port are ignored.
        m_in = null;
        m_out = null;
    }

    /**
     * Reset serial port, no parameter
     *
     */
    private void reset_port() {
        close();
        try {
            open_port();
        } catch (ScaleFatalException eEx) {
            Logger.getLogger(this.getClass().getName()).error(eEx.getMessage());
        }
    }

    /**
     * Open serial port, no parameter
     *
     * @throws ScaleFatalException
     *
     */
    private void open_port() throws ScaleFatalException {
        m_in = null;
        m_out = null;
        // Both streams stay null unless every step below succeeds. Callers use a null m_in or
        // m_out to detect a failed open, because errors here are logged and not thrown.
        try {
            m_PortIdScale = CommPortIdentifier.getPortIdentifier(m_sPortScale);
            // Waits up to 1000 ms for another owner to release the port before PortInUseException.
            m_CommPortScale = (SerialPort) m_PortIdScale.open("DRARERIA_SCALE_SERVER", 1000);
            // The listener is registered before data notification is enabled, so no DATA_AVAILABLE
            // event is raised without serialEvent attached.
            m_CommPortScale.addEventListener(this);
            m_CommPortScale.notifyOnDataAvailable(true);
            // The line is fixed at 8 data bits, 1 stop bit and no parity. Only the speed and flow
            // control come from configuration.
            m_CommPortScale.setSerialPortParams(
                    m_speed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            m_CommPortScale.setFlowControlMode(m_flowControl);
            m_in = m_CommPortScale.getInputStream();
            m_out = m_CommPortScale.getOutputStream();
        } catch (UnsupportedCommOperationException eCom) {
            Logger.getLogger(this.getClass().getName()).warn(
                    "Unsupported Com Op: " + eCom.getMessage(), eCom);
        } catch (TooManyListenersException eListen) {
            Logger.getLogger(this.getClass().getName()).warn(
                    "Too many Listeners for serial port: " + m_sPortScale);
        } catch (IOException eIO) {
            Logger.getLogger(this.getClass().getName()).warn(
                    "IO Exception: " + eIO.getMessage(), eIO);
        } catch (PortInUseException eInuse) {
            Logger.getLogger(this.getClass().getName()).warn(
                    "Serial port in use: " + m_sPortScale);
        } catch (NoSuchPortException nsEx) {
            if (m_sPortScale != null) {
                Logger.getLogger(this.getClass().getName()).warn(
                        "Serial port not found: " + m_sPortScale);
            }
        }
        
        if (m_in == null) {
            Logger.getLogger(this.getClass().getName()).warn(
                    "Could not open scale port: " + m_sPortScale);
        }
    }

    /**
     * Sends data to the serial port output, one paramater for the value to send
     *
     * @param data
     */
    private void write(byte[] data) {
        try {
            // A closed port, for example after readPrecWeight got no answer, is reopened on the
            // next write. If that fails (logged by open_port), nothing is written.
            if (m_out == null) {
                reset_port();
            }
            if (m_out != null) {
                m_out.write(data);
            }
        } catch (IOException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN,
                    "Scale write failed: " + e.getMessage(), e);
        }
    }

    /**
     * SerialPortEvent: on DataAvailable, one parameter for the serial event
     *
     * @param evt
     */
    public void serialEvent(SerialPortEvent evt) {
        StringBuilder readout = new StringBuilder();
        // The newline count restarts with every data event, so the whole reply has to arrive
        // within one event. Line rules and dataLine count from the first LF of that event.
        m_newlines = 0;
        switch (evt.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    isAlive = true;
                    // Sleeping before draining lets the rest of the reply reach the buffer, so
                    // available() covers all lines in one pass. A wait time shorter than the
                    // scale's reply splits the data across events and resets the count.
                    Thread.sleep(m_waitTime); // give the scale time to send its output
                    while (m_in != null && m_in.available() > 0) {
                        int b = m_in.read();
                        readout.append((char) b);
                        // Only LF (byte 10) ends a line. With CRLF endings the CR stays in the
                        // text handed to the rules, which is why the rules trim the value.
                        if (b == 10) {
                            m_newlines++;
                            // The rules for line n run on everything received since the previous
                            // completed rule line. Their regex replacement becomes the printer
                            // variable named by the rule key, for example "weight".
                            if (m_lineRules.containsKey(m_newlines)) {
                                Map<String, String[]> line_rules = m_lineRules.get(m_newlines);
                                for (Map.Entry<String, String[]> rule : line_rules.entrySet()) {
                                    String value = readout.toString().replaceAll(rule.getValue()[0],
                                            rule.getValue()[1]).trim();
                                    // user has to provide numbers formatted with DecimalFormatter (000.00)
                                    m_printerVars.put(rule.getKey(), value);
                                }
                                m_readout = readout.toString();
                                readout = new StringBuilder();
                            }
                        }
                        
                        // Reaching the configured line count completes a reading. Clearing m_in
                        // ends this drain loop, the print runs on its own thread so this event
                        // thread is not held up, and notifyAll wakes both readPrecWeight and the
                        // doLoop waiter, which then reopens the port.
                        if (m_newlines == dataLine) {  // content is scale data
                            m_in = null;
                            synchronized (this) {
                                Thread printThread = new PrintThread();
                                printThread.start();
                                this.notifyAll();
                            }
                        }
                    }
                } catch (InterruptedException eEx) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARN,
                            "Unhandled Exception: " + eEx.getMessage());
                } catch (IOException eIO) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARN,
                            "Unhandled Exception: " + eIO.getMessage());
                    // This specific native error is escalated as a RuntimeException carrying a
                    // localized message. Other IO errors are only logged.
                    if (eIO.getMessage().equals("No error in nativeavailable")) {
                        throw new RuntimeException(
                                AppLocal.getInstance().getIntString("message.usbscaleemergency"));
                    }
                }
        }
    }

    /**
     * Used for testing without scale connected and/or in case paramenter fake if found.
     *
     * @return message with the generated test value
     */
    public String printFakeTicket() {
        Double fake_value = (Math.random() * 10.0);

        // Locale.US forces a '.' decimal separator, so printScaleTicket's Double.parseDouble
        // accepts the value. Values range from 0.000 up to just under 10 kg.
        DecimalFormat df = new DecimalFormat("##0.000", DecimalFormatSymbols.getInstance(Locale.US));
        String value = df.format(fake_value);
        m_printerVars.put("weight", value);
        
        Thread printThread = new PrintThread();
        printThread.start();
        return "Printed scale ticket with value: " + value + " kg.";
    }

    /**
     * Main periodicly loop, no parameter
     *
     */
    private synchronized void doLoop() {
        try {
            m_out = null;
            m_in = null;
            open_port();
        } catch (ScaleFatalException eEx) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Scale Exception: " + eEx.getMessage());
        }
        // reset the port to be safe since it may be in a different state
        while (true) {
            // wait releases this monitor, so readPrecWeight, printAction and the synchronized
            // block in serialEvent can run. Every notifyAll makes the loop close and reopen the
            // port, giving each reading a fresh port.
            try {
                this.wait();
                reset_port();
            } catch (InterruptedException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Interrupted Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Builds a barcode type EAN13 with its check digit, parameter, barcode format String, digit to be printed.
     *
     * @param format
     * @param value
     * @return ean13  the barcode for a Label
     */
    public String makeEan13(String format, Integer value) {
        // The format must produce exactly 12 digits for the check digit to be valid. For example
        // "2000001%05d" with 1234 gives "200000101234".
        String ean12 = String.format(format, value);
        return ean12 + calcCheckDigit(ean12);
    }

    @Override
    public boolean isAlive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getRawOutput() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Type getType() {
        return Type.WAIT;
    }

    @Override
    public String getDeviceType() {
        return this.getClass().getName();
    }

    @Override
    public void nullTare() {
        tare();
    }

    /**
     * Thread that prints the scale ticket or runs the shutdown command
     *
     */
    private class PrintThread extends Thread {

        PrintThread() {
        }

        @Override
        public void run() {
            String sdstring = m_printerVars.get("priceperkg");
            // A reading whose "priceperkg" field, after trimming, equals the configured
            // shutdownString runs the shutdown command instead of printing. No ticket is printed
            // for that reading.
            if (sdstring != null && sdstring.trim().equals(m_shutdownString)) {

                printLogTicket("Waage-Server wird beendet...", m_logTemplate);
                try {
                    Runtime.getRuntime().exec(AppConfig.getInstance().getProperty("shutdownCommand"));
                } catch (IOException eIO) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARN,
                            "IO Exception on shutdown: " + eIO.getMessage());
                }
            } else {
                printAction();
            }
        }
    }

    /**
     * Calls the method to print
     */
    private synchronized void printAction() {
        printScaleTicket();
    }

    /**
     * Prints message to fg printer, parameter message Sting, template file name
     *
     * @param sErrMessage
     * @param sTemplate
     *
     */
    private void printLogTicket(String sErrMessage, String sTemplate) {
        String template = null;
        try {
            template = Files.toString(FileUtil.file(sTemplate), Charset.defaultCharset());
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(
                    Level.WARN,
                    "File Exception: " + ex.getMessage());
        }

        if (template == null) {
            Logger.getLogger(this.getClass().getName()).log(
                    Level.WARN,
                    "Template not found: " + sTemplate);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                script.put("message", sErrMessage);
                script.put("host", AppConfig.getInstance().getHost());
                script.put("date", new DateFormatter(new Date()));
                m_tp.printTicket(script.eval(template).toString());
            } catch (ScriptException ex) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARN,
                        "Script Exception: " + ex.getMessage());
            } catch (TicketPrinterException ex) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARN,
                        "Ticket Printer Exception: " + ex.getMessage());
            } catch (ClassCastException ex) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARN,
                        "Calss Cast Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Sends setup to printer, parameter template file name
     *
     * @param sTemplate
     *
     */
    private void sendInitTemplate(String sTemplate) {
        String template = null;
        try {
            template = Files.toString(FileUtil.file(sTemplate), Charset.defaultCharset());
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(
                    Level.WARN,
                    "File Exception: " + ex.getMessage());
        }

        if (template == null) {
            Logger.getLogger(this.getClass().getName()).log(
                    Level.WARN,
                    "Template not found: " + sTemplate);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                m_tp.printTicket(script.eval(template).toString());
            } catch (ScriptException ex) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARN,
                        "Script Exception: " + ex.getMessage());
            } catch (TicketPrinterException ex) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARN,
                        "Ticket Printer Exception: " + ex.getMessage());
            } catch (ClassCastException ex) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARN,
                        "Calss Cast Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Generates message from data and sends to printer, no parameter
     *
     */
    private void printScaleTicket() {
        String template = null;
        try {
            template = Files.toString(FileUtil.file(m_printTemplate), Charset.defaultCharset());
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(
                    Level.WARN,
                    "File Exception: " + ex.getMessage(), ex);
        }

        if (template == null) {
            Logger.getLogger(this.getClass().getName()).log(
                    Level.WARN,
                    "No template found.");
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                // Every printer variable is exposed to the template. barcode, host and date are
                // put afterwards and so win over variables with the same names.
                for (String key : m_printerVars.keySet()) {
                    script.put(key, m_printerVars.get(key));
                }
                // The barcode is built from whole grams and fractions are truncated. For example
                // "2.5" kg gives 2500. A missing or non-numeric weight leaves 0, so a barcode is
                // still printed.
                int gramms = 0;
                try {
                    gramms = new BigDecimal(m_printerVars.get("weight")).movePointRight(3).intValue();
                } catch (NumberFormatException ex) {
                    ex.getMessage();
                } catch (NullPointerException npEx) {
                }
                script.put("barcode", this.makeEan13(m_barcodeFormat, gramms));
                script.put("host", AppConfig.getInstance().getHost());
                script.put("date", new DateFormatter(new Date()));
                m_tp.printTicket(script.eval(template).toString());
                Logger.getLogger(this.getClass().getName()).trace("Printed: " + gramms);
            } catch (ScriptException ex) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARN,
                        "Script Exception: " + ex.getMessage());
            } catch (TicketPrinterException ex) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARN,
                        "Ticket Printer Exception: " + ex.getMessage());
            } catch (ClassCastException ex) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARN,
                        "Calss Cast Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Class used to store the xml setup for parsing the output
     *
     */
    private class ParamParser extends DefaultHandler {

        private SAXParser m_sp = null;
        private StringBuffer m_sText;
        private Integer m_dataLine = 0;

        /**
         * Starts reading in the parameters, from file
         *
         */
        ParamParser parseParams(File template) throws TicketPrinterException {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                m_sp = spf.newSAXParser();
                m_sp.parse(template, this);
                return this;
            } catch (ParserConfigurationException ePC) {
                throw new TicketPrinterException("xml analyze error", ePC);
            } catch (SAXException eSAX) {
                throw new TicketPrinterException("invalid xml", eSAX);
            } catch (IOException eIO) {
                throw new TicketPrinterException("xml read error", eIO);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            m_sText = null;
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {

            if (null != qName) {
                switch (qName) {
                    case "data_line":
                        // A data_line element opens a fresh rule map for its line number,
                        // defaulting to 1, and raises maxLines to the highest line seen.
                        m_dataLine = parseInt(attributes.getValue("number"), 1);
                        maxLines = Math.max(maxLines, m_dataLine);
                        m_rules = new HashMap<>();
                        break;
                    case "rule":
                        // A later rule with the same varname in one data_line replaces the earlier
                        // one.
                        m_rules.put(attributes.getValue("varname"),
                                new String[]{attributes.getValue("expression"), attributes.getValue("replacement")});
                        break;
                    case "barcode":
                        break;
                }
            }
            m_sText = new StringBuffer();
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (!"data_line".equals(qName)) {
                if ("rule".equals(qName)) {
                    // The map is stored again after every rule. A data_line with no rule elements
                    // is therefore never added to m_lineRules.
                    m_lineRules.put(m_dataLine, m_rules);
                }
            }
            m_sText = null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (m_sText != null) {
                m_sText.append(ch, start, length);
            }
        }
    }

    /**
     * Parses the weight from the printer variables, no parameters
     *
     * @throws ParseException
     */
    private Double parseInput() throws ParseException {
        try {
            String sValue = m_printerVars.get("weight");
            return Double.parseDouble(sValue);
        } catch (NumberFormatException eNF) {
            // Offset 0 because the position of the bad text inside the scale output is not known.
            throw new ParseException("Unexpected scale output", 0);
        }
    }

    /**
     * Helper, parse an integer, returns the default if the value is not a number
     *
     * @param sValue
     * @param iDefault
     */
    private int parseInt(String sValue, int iDefault) {
        try {
            return Integer.parseInt(sValue);
        } catch (NumberFormatException eNF) {
            return iDefault;
        }
    }

    /**
     * Calculates the last check digit for EAN 13, as 10 minus the weighted digit sum modulo 10
     *
     * @param first12digits
     * @return checksum
     *
     */
    private String calcCheckDigit(String first12digits) {
        char[] char12digits = first12digits.toCharArray();
        int[] weights = {1, 3};
        int sum = 0;
        for (int i = 0; i < char12digits.length; i++) {
            // Weights alternate 1,3 starting with the first character. For "000000001234" the
            // digits 1,2,3,4 sit at indexes 8 to 11 and give 1·1 + 2·3 + 3·1 + 4·3 = 22. That
            // makes the check digit 10 − 2 = 8.
            sum += (Character.getNumericValue(char12digits[i]) * weights[i % 2]);
        }
        Integer checksum = 10 - (sum % 10);
        // A sum that is already a multiple of 10 gives 10 here, which has to become 0 to stay a
        // single digit.
        if (checksum == 10) {
            checksum = 0;
        }
        return checksum.toString();
    }
}
