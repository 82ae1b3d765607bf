/*
 * Drives a serial-port scale through RXTX. A configured readout command is written, and the answer
 * arrives byte by byte in serialEvent on the port's event thread. Meanwhile the calling thread
 * waits on this object's monitor until the configured number of newline-terminated lines has come
 * or two seconds pass. Both threads share m_readout, m_newlines and m_iStatusScale; serialEvent
 * calls notifyAll once the data line is complete. readPrecWeight then cuts that line out, rewrites
 * it with a configured regular expression and parses the number, with an optional gram unit. The
 * port is opened lazily and closed after a silent answer or unparsable input, so the next call
 * reopens it.
 */
package org.drareria.tpv.scale;

import de.arcasys.drareria_lib.scale.Exceptions.ScaleFatalException;
import de.arcasys.drareria_lib.scale.Scale;
import de.arcasys.drareria_lib.utils.RxTxOptions;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.TooManyListenersException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.util.StringUtils;

/**
 * Generic scale support.
 * 
 */
public class ScaleGeneric implements Scale, SerialPortEventListener {

    private CommPortIdentifier m_PortIdScale;
    private SerialPort m_CommPortScale;
    private OutputStream m_out;
    private InputStream m_in;

    /**
     * SCALE_READY means no answer is being received; serialEvent sets SCALE_READING on each byte
     * and sets SCALE_READY again once the data line is complete.
     */
    private static final int SCALE_READY = 0;
    private static final int SCALE_READING = 1;
    
    private int m_iStatusScale;

    /**
     * Raw answer text, reset by readPrecWeight and getRawOutput before each request and extended
     * by serialEvent one byte per char.
     */
    private String m_readout;
    
    /**
     * Count of line feeds (byte 10) in the current answer; it is compared with dataLine to decide
     * when the answer is complete.
     */
    private int m_newlines;
    /**
     * These static fields are shared by all instances and are overwritten by every constructor
     * call from the application configuration.
     */
    private static byte[] readoutCmd;
    private static byte[] tareCmd;

    private static String parseRegexp;
    private static String parseReplacement;

    /**
     * One-based number of the answer line that holds the weight, and also the number of line feeds
     * that marks the answer as complete; for example 2 means the weight is on the second line and
     * the answer ends at the second line feed.
     */
    private static int dataLine;
    private RxTxOptions m_RxTxOptions = new RxTxOptions();
    
    /** Creates a new instance of ScaleGeneric
     * @param sPortParams
     * @throws ScaleFatalException
     */
    public ScaleGeneric(String sPortParams) throws ScaleFatalException {
        m_RxTxOptions.setPortOptions(sPortParams);
        m_out = null;
        m_in = null;
        // The port is opened before the configuration is read, so a port failure throws out of the
        // constructor and leaves the static commands as they were.
        open_port();
        m_iStatusScale = SCALE_READY;
        
        readoutCmd = StringUtils.hex2byte(AppConfig.getInstance().getProperty("scaleReadoutCmd"));

        String tarcmd = AppConfig.getInstance().getProperty("scaleTareCmd");
        // An empty scaleTareCmd property falls back to the single byte 'T'; otherwise the property
        // is hex-decoded like the readout command.
        tareCmd = tarcmd.isEmpty() ? new byte[]{'T'} : StringUtils.hex2byte(tarcmd);

        try {
            parseReplacement = AppConfig.getInstance().getProperty("scaleParseReplacement");
            parseRegexp = AppConfig.getInstance().getProperty("scaleParseExpression");

            String line = AppConfig.getInstance().getProperty("scaleDataLine");
            dataLine = Integer.parseInt(line);
        } catch (NumberFormatException numberFormatException) {
            // Only a non-numeric scaleDataLine is caught here; it falls back to reading the first
            // line.
            dataLine = 1;
        }
    }


    /**
     * @throws ScaleFatalException
     */
    @Override
    public Double readPrecWeight() throws ScaleFatalException {
        // Holding the monitor is required for wait(); wait releases it so serialEvent can enter
        // its own synchronized block and call notifyAll.
        synchronized (this) {
            m_readout = "";
            if (m_in == null) {
                try {
                    open_port();
                } catch (ScaleFatalException ex) {
                    // A port that cannot be opened yields a zero weight instead of an exception.
                    return 0.0;
                }
            }

            // Check if the scale is ready
            if (m_iStatusScale != SCALE_READY) {
                // A previous answer is still arriving; after two seconds the status is forced back
                // to ready so this request can proceed.
                try {
                    wait(2000);
                } catch (InterruptedException e) {
                    logger().log(Level.WARN, "wait for scale ready interrupted" + e.getMessage());
                }
                if (m_iStatusScale != SCALE_READY) {
                    m_iStatusScale = SCALE_READY;
                }
            }
            
            // The newline count restarts before write() sends the request, so only the answer's
            // lines are counted.
            m_newlines = 0;
            // Ask for the weight
            write(readoutCmd);
            flush();

            // Check if the scale has
            // answered in 2 seconds.
            try {
                // Returns early when serialEvent calls notifyAll after the data line; otherwise
                // the answer is judged after two seconds.
                wait(2000);
            } catch (InterruptedException e) {
                logger().log(Level.WARN, "wait for value interrupted" + e.getMessage());
            }
            
            // An answer that is still arriving, or that has a line count other than dataLine,
            // gives 0.0.
            if (m_iStatusScale != SCALE_READY || m_newlines != dataLine) {

                // No bytes came back at all, so the port is closed; m_in becomes null and the next
                // call reopens it.
                if (m_iStatusScale == SCALE_READY && m_readout.isEmpty()) {
                    // close port and reopen on next try
                    logger().warn("Scale not ready.");
                    close();
                    return 0.0;
                }

                m_iStatusScale = SCALE_READY;
                return 0.0;
            }

            double dWeight = 0.0;
            try {
                dWeight = parseInput();
            } catch (ParseException ex) {
                logger().warn("Cannot parse scale input: " + m_readout);
                close();
                // The port is closed before throwing so that the next read starts with a fresh
                // connection.
                throw new ScaleFatalException("scalenovalidvalue");
            } catch (ClassCastException ccEx) {
                return 0.0;
            }
            
            return dWeight;
        }
    }

    private Logger logger() {
        return Logger.getLogger(this.getClass().getName());
    }

    private Double parseInput() throws ParseException, ClassCastException {

        // The line at index dataLine - 1 is rewritten by the configured expression, whose
        // replacement may append "@" and a unit; readPrecWeight calls this only after dataLine
        // line feeds have arrived.
        String readout = m_readout.split("\n")[dataLine - 1]
                .replaceAll(parseRegexp, parseReplacement);
        String[] parts = readout.split("@");
        String value = parts[0];
        Double factor;

        // convert weight depending on unit
        if (parts.length > 1) {
            try {
                // Only the unit "g" is converted: a rewritten line "1250@g" gives 1250 × 0.001 =
                // 1.25, while "1.25@kg" or "1.25" give 1.25.
                switch (parts[1].trim()) {
                    case "g":
                        factor = 0.001;
                        break;
                    default:
                        factor = 1.0;
                }
            } catch (ArrayIndexOutOfBoundsException | NullPointerException ex) {
                factor = 1.0;
            }
        } else {
            factor = 1.0;
        }

        try {
            return Double.parseDouble(value) * factor;
        } catch (NumberFormatException numberFormatException) {
            // A value that is not a number is reported as zero weight rather than as an error.
            return 0.0;
        }
    }

    /**
     * @throws ScaleFatalException
     */
    @Override
    public Double readWeight() throws ScaleFatalException {
        // Rounds to three decimals: 1.23456 becomes rint(1234.56) / 1000 = 1.235; rint rounds
        // exact halves to the even neighbour.
        return Math.rint(readPrecWeight() * 1000.0) / 1000.0;
    }

    public boolean isKilogram() {
        return true;
    }

    public void tare() {

        // write opens the port when needed and only logs a failure there, so tare never throws.
        write(tareCmd);
        flush();
    }

    private void flush() {
        try {
            // Nothing was written when the port could not be opened (logged by write).
            if (m_out != null) {
                m_out.flush();
            }
        } catch (IOException e) {
            logger().log(Level.WARN, "Flush failed: " + e.getMessage());
        }
    }

    @Override
    public String getDeviceType() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void close() {

        // Streams are cleared first so that open_port and readPrecWeight treat the scale as closed
        // and reopen it on the next call.
        m_in = null;
        m_out = null;
        
        try {
            // Any exception here, including when no port was ever opened, is ignored.
            m_CommPortScale.close();
        } catch (Exception e) {
        }
    }

    /**
     * @throws ScaleFatalException
     */
    private void open_port() throws ScaleFatalException {
        
        // Already open: m_in is set only after every setup step has succeeded.
        if (m_in != null) {
            return;
        }
        
        try {

            m_PortIdScale = CommPortIdentifier.getPortIdentifier(m_RxTxOptions.getPort());
            // Waits up to 1000 ms for the port to become free before failing with
            // PortInUseException.
            m_CommPortScale = (SerialPort) m_PortIdScale.open("DRARERIA_SCALEGENERIC", 1000);
            
            // The listener is registered before the port parameters are set and the streams are
            // fetched.
            m_CommPortScale.addEventListener(this);
            m_CommPortScale.notifyOnDataAvailable(true);

            m_CommPortScale.setSerialPortParams(m_RxTxOptions.getSpeed(), 
                    m_RxTxOptions.getDatabits(), 
                    m_RxTxOptions.getStopbits(), 
                    m_RxTxOptions.getParity());
            m_CommPortScale.setFlowControlMode(m_RxTxOptions.getFlowControl());

            m_in = m_CommPortScale.getInputStream();
            m_out = m_CommPortScale.getOutputStream();

        } catch (UnsupportedCommOperationException ex) {
            logger().log(Level.WARN, "UnsupportedCommOperation: " + m_RxTxOptions.getPort());
        } catch (TooManyListenersException ex) {
            logger().log(Level.WARN, "Too many Listeners for serial port: " + m_RxTxOptions.getPort());
        } catch (IOException ex) {
            logger().log(Level.WARN, "Unhandled Exception: " + ex.getMessage(), ex);
        } catch (PortInUseException ex) {
            logger().log(Level.WARN, "Serial port in use: " + m_RxTxOptions.getPort());
        } catch (NoSuchPortException ex) {
            if (m_RxTxOptions.getPort() != null) {
                logger().log(Level.WARN, "Serial port not found: " + m_RxTxOptions.getPort());
            }
        }

        // Every failure above is only logged, leaving m_in null; this turns all of them into one
        // ScaleFatalException, after closing a port that was opened, so it can be opened again.
        if (m_in == null) {
            close();
            throw new ScaleFatalException("Generic scale could not open port");
        }
    }

    private void write(byte[] data) {

        try {

            if (m_out == null) {
                // If opening fails, the ScaleFatalException skips the write and is only logged.
                open_port();
            }
            m_out.write(data);

        } catch (IOException e) {
            logger().log(Level.WARN, "Scale write failed: " + e.getMessage(), e);
        } catch (ScaleFatalException ex) {
            logger().log(Level.WARN, "Open port for scale failed: " + ex.getMessage());
        }
    }

    @Override
    public void serialEvent(SerialPortEvent evt) {
        switch (evt.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:

                int b;
                try {
                    // Drains every byte currently buffered, since one DATA_AVAILABLE event can
                    // cover several bytes.
                    while (m_in.available() > 0) {
                        b = m_in.read();

                        m_iStatusScale = SCALE_READING;

                        // Each byte is widened to a char on its own, so the answer is treated as
                        // single-byte text.
                        m_readout += (char)b;

                        // Look at the readout,
                        // depending on scale-device specifics
                        if (b == 10) { // \n
                            m_newlines += 1;
                        }

                        // The check runs after every byte, so while the count equals dataLine each
                        // further byte notifies again.
                        if (m_newlines == dataLine) {
                            // Change status to ready
                            // and notify all
                            synchronized (this) {
                                m_iStatusScale = SCALE_READY;
                                notifyAll();
                            }
                        }
                    }

                } catch (IOException e) {
                    logger().log(Level.WARN, "Unhandled Exception: " + e.getMessage());
                    // This specific native message is turned into a RuntimeException with a
                    // localized message; other I/O errors are only logged.
                    if (e.getMessage().equals("No error in nativeavailable")) {
                        throw new RuntimeException(AppLocal.getInstance()
                                .getIntString("message.usbscaleemergency"));
                    }
                }
                break;

            // Line-status and control events are ignored; only incoming data is handled.
            case SerialPortEvent.OE:
            case SerialPortEvent.FE:
            case SerialPortEvent.PE:
            case SerialPortEvent.CD:
            case SerialPortEvent.CTS:
            case SerialPortEvent.DSR:
            case SerialPortEvent.RI:
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                break;
        }
    }

    @Override
    public void nullTare() {
        tare();
    }

    @Override
    public String getRawOutput() {
        // Uses the same request-and-wait handshake as readPrecWeight, but re-reads the readout
        // command from the configuration and returns the raw text instead of a weight.
        synchronized (this) {
            m_readout = "";
            if (m_in == null) {
                try {
                    open_port();
                } catch (ScaleFatalException ex) {
                    return "Scale port could not be opened";
                }
            }

            // Check if the scale is ready
            if (m_iStatusScale != SCALE_READY) {
                try {
                    wait(2000);
                } catch (InterruptedException e) {
                    logger().log(Level.WARN, "wait for scale ready interrupted" + e.getMessage());
                }
                if (m_iStatusScale != SCALE_READY) {
                    m_iStatusScale = SCALE_READY;
                }
            }
            
            m_newlines = 0;
            // Ask for the weight
            write(StringUtils.hex2byte(AppConfig.getInstance()
                            .getProperty("scaleReadoutCmd")));
            flush();
            
            // Check if the scale has
            // answered in 2 seconds.
            try {
                wait(2000);
            } catch (InterruptedException e) {
                logger().log(Level.WARN, "wait for value interrupted" + e.getMessage());
            }

            // The status is also READY when nothing arrived, so this can return an empty string.
            if (m_iStatusScale == SCALE_READY) {
                try {
                    return m_readout;
                } catch (ClassCastException ccEx) {
                    return "Class cast exception: " + ccEx.getMessage();
                }
            }
            


            if (m_iStatusScale == SCALE_READY && m_readout.isEmpty()) {
                close();
                return "Scale returned empty string.";
            }

            m_iStatusScale = SCALE_READY;
            return "Scale not ready";
        }
    }
   
}
