/*
 * Reads member card ids from a serial reader that sends raw bytes at 9600 baud, through one shared
 * instance. getInstance creates that instance only when the configured member card reader type
 * starts with "PCR". serialEvent builds the id from the bytes between START_TX and LF and then
 * fires CARD_READ with id 1; a button press fires CARD_READ with id 2 and an empty id. Listeners
 * run on the AWT event thread and fetch the id through getId.
 */
package org.drareria.tpv.util;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.TooManyListenersException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.panelsales.TagReaderEvents;

/**
 * Serial Interface
 */
public class ReadTag
        extends TagReaderEvents
        implements TagReader, SerialPortEventListener {

    /**
     * Stays null while the configured reader type does not start with "PCR".
     */
    private static ReadTag instance = null;
    private static SerialPort m_Reader = null;
    private CommPortIdentifier m_PortIdReader;
    private InputStream m_in;
    private static final int BUTTON_PRESSED = 0x07;
    private static final int START_TX = 0x02;
    private static final int CARD_REMOVED = 0x1b;
    private static final int CR = 0x0D;
    private static final int LF = 0x0A;
    /**
     * Null until the first START_TX or button press, each of which resets it to an empty string.
     */
    private String m_cardId;
    private String m_comport;

    @Override
    public SerialPort getPort() {
        return m_Reader;
    }

    @Override
    public String getId() {
        return m_cardId;
    }

    private ReadTag() {
        open();
    }

    /**
     * Returns null until a reader has been created; once created, it is returned whatever the
     * setting says later.
     */
    public static ReadTag getInstance() {
        if (instance == null
                && AppConfig.getInstance().getProperty("payment.membercardreader").startsWith("PCR")) {
            instance = new ReadTag();
        }
        return instance;
    }

    @Override
    public void serialEvent(SerialPortEvent evt) {
        switch (evt.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    while (m_in.available() > 0) {
                        int b = m_in.read();
                        switch (b) {
                            case BUTTON_PRESSED:
                                // Cleared first, so listeners of event id 2 see an empty id.
                                m_cardId = "";
                                // invokeAndWait blocks the serial event thread until every
                                // listener returns; an interruption or a listener exception is
                                // caught below and ends handling of this event.
                                EventQueue.invokeAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        fireReadTag(new ActionEvent(this,
                                                2,
                                                "CARD_READ"));
                                    }
                                });
                                break;
                            case START_TX:
                                // start read card
                                m_cardId = "";
                                break;
                            // The id is not cleared here, so getId keeps returning it until the
                            // next START_TX or button press; an LF before any START_TX fires with
                            // a null id.
                            case LF:
                                EventQueue.invokeAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        fireReadTag(new ActionEvent(this,
                                                1,
                                                "CARD_READ"));
                                        Logger.getLogger("trace").debug("ReadTag - Tag gelesen: " + m_cardId);
                                    }
                                });

                                break;
                            // CR before LF and the card removal code are read and ignored, so they
                            // never reach the id.
                            case CR:
                                break;
                            case CARD_REMOVED:
                                break;
                            default:
                                // Each byte is appended as its decimal value, not as a character.
                                // For example, the bytes 02 31 32 0D 0A yield the id 4950. Bytes
                                // before the first START_TX belong to no id and are dropped.
                                if (m_cardId != null) {
                                    m_cardId = m_cardId.concat(String.valueOf(b));
                                }
                        }
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(this.getClass().getName()).error("Error firing TagEvent: " + ex.getMessage());
                } catch (InvocationTargetException ex) {
                    Logger.getLogger(this.getClass().getName()).error("Error in tagevent receiver: " + ex.getMessage());
                    ex.printStackTrace();
                } catch (IOException e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Unhandled Exception: " + e.getMessage());
                    if (e.getMessage().equals("No error in nativeavailable")) {
                        EmergencyExit.exit(AppLocal.getInstance().getIntString("message.usbtagreaderemergency"));
                    }
                }
        }
    }

    /**
     * Like the other reader's open but without an output stream and at 9600 baud; every failure is
     * only logged.
     */
    private void open() {
        try {
            m_comport = AppConfig.getInstance().getProperty("tagReaderPort");
            m_PortIdReader = CommPortIdentifier.getPortIdentifier(m_comport);
            m_Reader = (SerialPort) m_PortIdReader.open("DRARERIA_TAGS", 2000);
            m_in = m_Reader.getInputStream();
            m_Reader.addEventListener(this);
            m_Reader.notifyOnDataAvailable(true);
            m_Reader.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        } catch (UnsupportedCommOperationException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Unhandled Exception: " + ex.getMessage());
            ex.printStackTrace();
        } catch (TooManyListenersException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Too many Listeners for serial port: " + m_comport);
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Unhandled Exception: " + ex.getMessage());
            ex.printStackTrace();
        } catch (PortInUseException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Serial port in use: " + m_comport);
        } catch (NoSuchPortException ex) {
            if (m_comport != null) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Serial port not found: " + m_comport);
            }
        }
    }

    @Override
    public void close() {
        // The port is closed but instance is kept, so getInstance later returns this closed
        // reader.
        m_in = null;
        try {
            m_Reader.close();
        } catch (NullPointerException npe) { /* NOP */ }
    }
}
