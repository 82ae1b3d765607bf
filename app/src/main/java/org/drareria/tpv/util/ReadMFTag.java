/*
 * Drives a card reader over a serial port with checksummed command frames, through one shared
 * instance that opens the port when it is first requested. Bytes from the reader arrive in
 * serialEvent: frames with response code CRD are reader events handled by parseAction, and any
 * other frame is a reply stored in shared fields and handed over to the command thread waiting on
 * the instance monitor. Each sendCommand call writes its frame on a new thread, waits there for a
 * reply and passes it to parseResponse, which may send the next command. A card insertion thus
 * leads to ANTICOLLISION, whose reply becomes the hex card id that listeners are told about on the
 * AWT event thread, followed by HALT.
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
import java.io.OutputStream;
import java.util.TooManyListenersException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.panelsales.TagReaderEvents;

/**
 * Serial Interface MFReader
 */
public class ReadMFTag
        extends TagReaderEvents
        implements TagReader, SerialPortEventListener {

    /**
     * Set on the first getInstance call; the command threads and serialEvent also use it as the
     * monitor for handing over replies.
     */
    private static ReadMFTag instance = null;
    /**
     * Null until open succeeds; close relies on a caught NullPointerException when it is still
     * null.
     */
    private static SerialPort m_Reader = null;
    private CommPortIdentifier m_PortIdReader;
    private String m_comport;
    private InputStream m_in;
    private OutputStream m_out;
    /**
     * Event codes in the first data byte of a CRD frame, checked by parseAction.
     */
    private static final short BUTTON_PRESSED = 0x4b;
    private static final short CARD_INSERTED = 0x49;
    private static final short CARD_REMOVED = 0x52;
    
    /**
     * Response codes of a reply frame, matched against m_response in parseResponse.
     */
    private static final byte ACK = (byte)0x06;
    private static final byte NAK = (byte)0x15;
    
    /**
     * Response code that marks a frame as a reader event rather than a reply to a command.
     */
    private static final byte CRD = (byte)0x12;
    private static final byte ERR_NOCARD = (byte)0x1F;
    
    /**
     * One-byte arrays so concatBytes can splice them in; ZERO serves as the address byte and as
     * the zero length of a command without data.
     */
    private static final byte[] SOH = {0x01};
    private static final byte[] ZERO = {0x00};
    
    /**
     * Command codes: only the low byte is sent, and parseResponse switches on the same value to
     * pick the next step.
     */
    private static final short REQUEST = 0x20;
    private static final short ANTICOLLISION = 0x21;
    private static final short SELECT_CARD = 0x22;
    private static final short SAVE_KEY = 0x2B;
    private static final short GET_CONDITION = 0x2D;
    private static final short AUTHENTICATE_KEY = 0x2E;
    private static final short READ_BLOCK = 0x24;
    private static final short WRITE_BLOCK = 0x25;
    private static final short CREATE_VALUE_BLOCK = 0x28;
    private static final short READ_VALUE = 0x27;
    private static final short SET_VALUE = 0x26;
    private static final short HALT = 0x2A;
    /**
     * Hex text of the last ANTICOLLISION reply data; null until a card has been read.
     */
    private String m_cardIdHex;
    
    /**
     * These hold the last reply frame (not the reader's own events). serialEvent sets them and
     * m_replied under the instance monitor, and the command thread that takes the reply clears
     * m_replied and reads them.
     */
    private int m_response;
    private int m_dataLength;
    private byte[] m_data;
    private boolean m_replied;
    
    private short m_state = 0;
    
    /**
     * Six-byte keys that authData appends after the key type and sector.
     */
    private final byte[] KEY_A = {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
    private final byte[] KEY_B = {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
    /**
     * One-byte key types that authData puts first in the authentication data.
     */
    private final byte[] KEYTYPE_A = {(byte)0x60};
    private final byte[] KEYTYPE_B = {(byte)0x61};
    /**
     * One-byte block numbers sent as the data of a block command.
     */
    private final byte[] BLOCK_0 = {(byte)0x00};
    private final byte[] BLOCK_1 = {(byte)0x01};
    private final byte[] BLOCK_2 = {(byte)0x02};
    private final byte[] BLOCK_3 = {(byte)0x03};

    @Override
    public SerialPort getPort() {
        return m_Reader;
    }

    @Override
    public String getId() {
        return m_cardIdHex;
    }

    public void setAction(final int iAction) {
        //NOP
    }

    /**
     * Opens the port at once; open only logs its failures, so an instance can exist with null
     * streams and no port.
     */
    private ReadMFTag() {
        open();
    }

    /**
     * Later calls return the same object even if opening failed, so the port is not retried here.
     */
    public static ReadMFTag getInstance() {
        if (instance == null) {
            instance = new ReadMFTag();
        }
        return instance;
    }

    /**
     * Runs on the command thread once its reply arrives. On ACK: SELECT_CARD leads to
     * AUTHENTICATE_KEY for sector 3 with key A, that to GET_CONDITION, WRITE_BLOCK to READ_BLOCK
     * of block 0, and ANTICOLLISION, GET_CONDITION and READ_BLOCK end with HALT; an ACK to other
     * commands sends nothing. A response code other than ACK or NAK does nothing.
     */
    private void parseResponse(final short cmd) {
    switch (m_response) {

        case ACK:
            switch(cmd) {
                case ANTICOLLISION:
                    // Set before the event is queued, so listeners that call getId see the new id.
                    m_cardIdHex = StringUtils.byte2hex(m_data);
                    try {
                        // invokeLater only queues the event and returns, so this thread sends HALT
                        // without waiting for listeners; the event source is the Runnable, not the
                        // reader.
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                fireReadTag(new ActionEvent(this, 1, "CARD_READ"));
                            }
                        });
                    } catch (Exception ex) {
                        Logger.getLogger(this.getClass().getName()).error("Error firing TagEvent: " + ex.getMessage());
                    }
                    sendCommand(HALT);
                    break;
                case GET_CONDITION:
                    System.out.println("Get Condition: " + StringUtils.byte2hex(this.m_data));
                    this.sendCommand(ReadMFTag.HALT);
                    break;
                case SELECT_CARD:
                    sendCommand(AUTHENTICATE_KEY, authData(KEYTYPE_A, 3, KEY_A));
                    break;
                case AUTHENTICATE_KEY:
                    sendCommand(GET_CONDITION);
                    break;
                case WRITE_BLOCK:
                    sendCommand(READ_BLOCK, BLOCK_0);
                    break;
                case READ_BLOCK:
                    System.out.println("Read: " + new String(m_data));
                    sendCommand(HALT);
                    break;
            }
            break;
        case NAK:
            // The first data byte is switched on as an error code, and every code ends the
            // exchange with HALT.
            switch(this.m_data[0]) {
                case 0x06:
                    this.sendCommand(ReadMFTag.HALT);
                    break;
                default:
                    this.sendCommand(ReadMFTag.HALT);
                    break;
            }
            break;
        }
    
    }

    /**
     * Runs on the serial event thread; event codes other than the two handled here are ignored.
     */
    private void parseAction(byte[] data) {
        switch (data[0]) {
            case BUTTON_PRESSED:
                sendCommand(HALT);
                break;
            case CARD_INSERTED:
                try {
                    // Holds the serial event thread for 100 ms before ANTICOLLISION is sent; an
                    // interrupt only ends the pause early.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
                sendCommand(ANTICOLLISION);
                break;
        }
    }

    /**
     * Builds and sends one frame on a new thread. That thread then blocks until serialEvent
     * has a reply frame, even one that came before the wait, and parses it as the reply to
     * sCommand. bData must be at most 255 bytes, because its length is sent as a single byte.
     */
    private void sendCommand(final short sCommand, final byte[] bData) {        
        new Thread(new Runnable() {
            @Override
            public void run() {
                // frame: SOH, address, command, length, data, CRC16
                byte[] len = new byte[1];
                // Worked example for AUTHENTICATE_KEY: data 60 03 FF FF FF FF FF FF gives length
                // 08, the CRC covers 00 2E 08 and the 8 data bytes (11 bytes), and with SOH and
                // the two CRC bytes the frame is 14 bytes.
                len[0] = (byte) bData.length;
                byte[] cmd =  new byte[1];
                // Only the low byte of the command is sent; every code defined here fits in it.
                cmd[0] = (byte)(sCommand & 0x00FF);
                cmd = concatBytes(ZERO, cmd);
                cmd = concatBytes(cmd, len);
                cmd = concatBytes(cmd, bData);
                // The CRC is taken before SOH is prepended, so SOH is not covered; serialEvent
                // checks incoming frames the same way.
                cmd = concatBytes(cmd, crc16(cmd));
                cmd = concatBytes(SOH, cmd);
                if (!write(cmd)) {
                    return;
                }
                flush();
                // Waits on the shared instance monitor. notifyAll in serialEvent wakes every
                // waiting command thread, not just this one; the first to get the monitor takes
                // the reply.
                synchronized (instance) {
                    try {
                        while (!m_replied) {
                            instance.wait();
                        }
                    } catch (InterruptedException e) {
                        Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Wait error: " + e.getMessage());
                    }
                    // Clearing the flag under the monitor uses up this reply, so the other woken
                    // threads go back to waiting.
                    m_replied = false;
                }
                parseResponse(sCommand);
            }
        }
        ).start();
    }

    /**
     * Same frame as the data form with the length byte 00 and no data, e.g. HALT gives 01 00 2A 00
     * and two CRC bytes. Here parseResponse runs while the monitor is still held, so serialEvent
     * cannot store another reply until it returns.
     */
    private void sendCommand(final short sCommand) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] cmd = new byte[1];
                cmd[0] = (byte)(sCommand & 0x00FF);
                cmd = concatBytes(ZERO, cmd);
                // This ZERO is the length byte; no data follows it.
                cmd = concatBytes(cmd, ZERO);
                cmd = concatBytes(cmd, crc16(cmd));
                cmd = concatBytes(SOH, cmd);
                if (!write(cmd)) {
                    return;
                }
                flush();
                synchronized (instance) {
                    try {
                        while (!m_replied) {
                            instance.wait();
                        }
                    } catch (InterruptedException e) {
                        Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Wait error: " + e.getMessage());
                    }
                    m_replied = false;
                parseResponse(sCommand);
                }
            }
        }
        ).start();
    }

    /**
     * Returns the same value as getId.
     */
    private String getSN() {
        return m_cardIdHex;
    }

    /**
     * Port name comes from the tagReaderPort setting; the port is opened with a 2000 ms timeout
     * and set to 19200 baud, 8 data bits, 1 stop bit and no parity. Every failure is only logged,
     * and a missing port is logged only when a name was configured.
     */
    private void open() {
        try {
            m_comport = AppConfig.getInstance().getProperty("tagReaderPort");
            m_PortIdReader = CommPortIdentifier.getPortIdentifier(m_comport);
            m_Reader = (SerialPort) m_PortIdReader.open("DRARERIA_TAGS", 2000);
            m_in = m_Reader.getInputStream();
            m_out = m_Reader.getOutputStream();
            m_Reader.addEventListener(this);
            // With this set, the port calls serialEvent with DATA_AVAILABLE whenever bytes arrive.
            m_Reader.notifyOnDataAvailable(true);
            m_Reader.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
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
    
    /**
     * Write and flush errors are only logged. A failed write returns false, so the sending thread
     * waits for no reply.
     */
    private boolean write(byte[] data) {
        try {
            this.m_out.write(data);
            return true;
        } catch(IOException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "MFTagReader write failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * A failed flush is only logged; the calling thread still goes on to wait for a reply.
     */
    private void flush() {
        try {
            this.m_out.flush();
        } catch(IOException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Flush failed: " + e.getMessage());
        }
    }
    
    /**
     * Bitwise reflected CRC-16 with polynomial 0xA001, start value 0xFFFF and no final XOR. The
     * value stays within 16 bits because it only shifts right or is XORed with 16-bit values;
     * empty input returns FF FF.
     */
    private byte[] crc16(byte[] bytes) {
        int uByte;
        int polynomial = 0xA001;
        int crc = 0xFFFF;
        
        for (byte b : bytes) {
            uByte = b & 0xFF;
            crc ^= uByte;
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) == 1) {
                    crc = (crc >> 1) ^ polynomial;
                } else {
                    crc >>= 1;
                }
            }
        }
        
        byte[] crcb = new byte[2];
        // High byte first; serialEvent compares the first received checksum byte with this one.
        crcb[0] = (byte)((crc & 0xFF00) >> 8);
        crcb[1] = (byte)(crc & 0x00FF);
        return crcb;
    }
    
    /**
     * Returns a new array and leaves both inputs unchanged, e.g. {01} and {00 2A} give {01 00 2A}.
     */
    private byte[] concatBytes(byte[] bytes1, byte[] bytes2) {
        int len1 = bytes1.length;
        int len2 = bytes2.length;
        byte[] b = new byte[len1+len2];
                
        for (int i = 0; i < len1; i++) {
            b[i] = bytes1[i];
        }
        
        for (int i = len1; i < len1+len2; i++) {
            b[i] = bytes2[i - len1];
        }
        
        return b;
    }

    /**
     * Returns a new array one longer, with bByte at index 0.
     */
    private byte[] prependByte(byte[] bytes, byte bByte) {
        int len = bytes.length;
        byte[] b = new byte[len + 1];
        b[0] = bByte;
        for (int i=1; i < len+1; i++) {
            b[i] = bytes[i-1];
        }
        return b;
    }
    
    /**
     * Returns a new array one longer, with bByte at the end.
     */
    private byte[] appendByte(byte[] bytes, byte bByte) {
        int len = bytes.length;
        byte[] b = new byte[len + 1];
        for (int i=0; i < len; i++) {
            b[i] = bytes[i];
        }
        b[len] = bByte;
        return b;
    }
    
    /**
     * Only the first byte of bType and the low byte of sSector are used, e.g. KEYTYPE_A, 3 and
     * KEY_A give the 8 bytes 60 03 FF FF FF FF FF FF.
     */
    private byte[] authData(byte[] bType, int sSector, byte[] bKey) {
        byte[] keydata = new byte[2];
        keydata[0] = bType[0];
        keydata[1] = (byte)(sSector & 0x00FF);
        return concatBytes(keydata, bKey);
    }
    

    /**
     * Reads every frame available: SOH, address, response code, length, data, then CRC high and
     * low. The CRC is recomputed over a zero address byte, the response code, the length and the
     * data, matching how frames are sent. Address and checksum errors are only logged. Each frame
     * is handled as it is read: the reader's own events by parseAction, a reply is handed to the
     * waiting command thread.
     */
    @Override
    public void serialEvent(SerialPortEvent evt) {
        switch (evt.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    while (m_in.available() > 0) {
                        // If the first byte is not SOH it is dropped and no address byte is read,
                        // so the next two bytes are taken as response code and length.
                        if (m_in.read() == SOH[0]) {
                            if (m_in.read() != ZERO[0]) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARN, "MF address error");
                            }
                        }
                        // Index 0 stays zero for the address, index 1 holds the response code and
                        // index 2 the length, as in the frames that are sent.
                        byte[] response = {0x00, 0x00, 0x00};
                        response[1] = (byte)m_in.read();
                        response[2] = (byte)m_in.read();
                        byte[] data = new byte[response[2]];
                        for (int i = 0; i < data.length; i++) {
                            data[i] = (byte)m_in.read();
                        }
                        byte[] chksum = this.crc16(concatBytes(response, data));
                        int ckh = m_in.read();
                        int ckl = m_in.read();
                        if (!(ckh == ( 0x000000FF & chksum[0])) || (ckl != (0x000000FF & chksum[1]))) {
                            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "MF checksum error");
                        }
                        // Reader events never touch the reply fields, so an event arriving between
                        // a command and its reply does not wake the waiting thread.
                        if (response[1] == CRD) {
                            parseAction(data);
                        } else {
                            // wake the thread waiting for this response
                            synchronized (instance) {
                                this.m_response = response[1];
                                this.m_dataLength = response[2];
                                this.m_data = data;
                                m_replied = true;
                                instance.notifyAll();
                            }
                        }
                    }
                } catch (IOException e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARN, "MF io error");
                    // Only this exact message from the native layer ends the application through
                    // EmergencyExit; other read errors are logged and this event is left.
                    if (e.getMessage().equals("No error in nativeavailable")) {
                        EmergencyExit.exit(AppLocal.getInstance().getIntString("message.usbtagreaderemergency"));
                    }
                }
                break;
        }
    }

    /**
     * The streams are dropped and the port closed, but instance and m_Reader are kept, so
     * getInstance later returns this closed object.
     */
    @Override
    public void close() {
        m_in = null;
        m_out = null;
        try {
            m_Reader.close();
        } catch (NullPointerException npe) { /* NOP */ }
    }
}
