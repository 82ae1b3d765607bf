/*
 * Stand-in for the scale library of the program's maker, which can't be had here:
 * a scale on a serial port that speaks the Dialog 06 weighing dialogue.
 */
package de.arcasys.drareria_lib.scale;

import de.arcasys.drareria_lib.resources.Dialog6Config;
import de.arcasys.drareria_lib.scale.Exceptions.ScaleException;
import de.arcasys.drareria_lib.scale.Exceptions.ScaleFatalException;
import de.arcasys.drareria_lib.utils.RxTxOptions;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * One weighing dialogue:
 * <pre>
 * till:  EOT STX "01" ESC price ESC ETX      price: unit price per kg in cents, 6 digits
 * scale: ACK                                 (NAK: the till asks for the error status)
 * till:  EOT ENQ
 * scale: STX "02" ESC status ESC weight ESC unitprice ESC totalprice ETX
 *                                            weight: grams, 5 digits; prices: cents, 6 digits
 *        or NAK, then
 * till:  EOT STX "08" ETX
 * scale: STX "09" ESC code ETX               code: 2-digit error code
 * </pre>
 */
public class ScaleDialog6 implements Scale, Dialog6 {

    private static final int EOT = 0x04;
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int ENQ = 0x05;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int ESC = 0x1B;

    private static final long ANSWER_TIMEOUT = 2000;

    private final Logger logger = Logger.getLogger(ScaleDialog6.class.getName());
    private final RxTxOptions m_RxTxOptions = new RxTxOptions();
    private SerialPort m_port;
    private InputStream m_in;
    private OutputStream m_out;
    private String m_lastRaw = "";

    /**
     * @param sPortParams port options, see RxTxOptions
     * @throws ScaleFatalException if the port cannot be opened
     */
    public ScaleDialog6(String sPortParams) throws ScaleFatalException {
        m_RxTxOptions.setPortOptions(sPortParams);
        open_port();
    }

    @Override
    public synchronized Dialog6Result getWeight(Double price) throws ScaleException {
        open_port();
        try {
            while (m_in.available() > 0) {
                m_in.read();
            }

            long cents = Math.round((price == null ? 0.0 : price) * 100.0);
            send(EOT, STX, "01", ESC, String.format("%06d", cents), ESC, ETX);
            int answer = readByte(System.currentTimeMillis() + ANSWER_TIMEOUT);
            if (answer == NAK) {
                return readStatus();
            }
            if (answer != ACK) {
                throw noAnswerOrInvalid(answer);
            }

            send(EOT, ENQ);
            String[] fields = readRecord();
            if (fields == null) {
                return readStatus();
            }
            if (fields.length < 5 || !"02".equals(fields[0])) {
                throw invalid();
            }
            Dialog6Result result = new Dialog6Result();
            result.setWeight(Double.parseDouble(fields[2]) / 1000.0);
            result.setTotalPrice(Double.parseDouble(fields[4]) / 100.0);
            return result;
        } catch (NumberFormatException ex) {
            throw invalid();
        } catch (IOException ex) {
            close();
            throw new ScaleException("Dialog6 scale read failed: " + ex.getMessage());
        }
    }

    /**
     * Asks the scale for the error code of the last dialogue.
     */
    private Dialog6Result readStatus() throws IOException, ScaleException {
        send(EOT, STX, "08", ETX);
        String[] fields = readRecord();
        if (fields == null || fields.length < 2 || !"09".equals(fields[0])) {
            throw invalid();
        }
        Dialog6Result result = new Dialog6Result();
        result.setErrorCode(fields[1]);
        // No reading; callers log the error code and still use the weight.
        result.setWeight(0.0);
        return result;
    }

    /**
     * Reads STX ... ETX and returns its ESC-separated fields, or null if the scale sent NAK.
     */
    private String[] readRecord() throws IOException, ScaleException {
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT;
        int b = readByte(deadline);
        if (b == NAK) {
            m_lastRaw = "NAK";
            return null;
        }
        if (b != STX) {
            throw noAnswerOrInvalid(b);
        }
        StringBuilder record = new StringBuilder();
        while ((b = readByte(deadline)) != ETX) {
            if (b < 0) {
                throw noAnswerOrInvalid(b);
            }
            record.append((char) b);
        }
        m_lastRaw = record.toString().replace((char) ESC, '|');
        return record.toString().split(String.valueOf((char) ESC), -1);
    }

    /**
     * @return the next byte, or -1 if none came before the deadline
     */
    private int readByte(long deadline) throws IOException {
        while (m_in.available() == 0) {
            if (System.currentTimeMillis() >= deadline) {
                return -1;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return m_in.read();
    }

    private void send(Object... parts) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof Integer) {
                sb.append((char) ((Integer) part).intValue());
            } else {
                sb.append(part);
            }
        }
        m_out.write(sb.toString().getBytes("US-ASCII"));
        m_out.flush();
    }

    private ScaleException noAnswerOrInvalid(int b) {
        if (b < 0) {
            return new ScaleException("Dialog6 scale did not answer");
        }
        m_lastRaw = String.valueOf((char) b);
        return invalid();
    }

    private ScaleFatalException invalid() {
        logger.warn("Invalid Dialog6 answer: " + m_lastRaw);
        close();
        return new ScaleFatalException("scalenovalidvalue");
    }

    @Override
    public Double readPrecWeight() throws ScaleFatalException {
        try {
            Dialog6Result result = getWeight(Dialog6Config.getInstance().getPollPrice());
            if (!"00".equals(result.getErrorCode()) || result.getWeight() == null) {
                logger.warn("Dialog6 scale error " + result.getErrorCode());
                return 0.0;
            }
            return result.getWeight();
        } catch (ScaleFatalException ex) {
            throw ex;
        } catch (ScaleException ex) {
            logger.warn(ex.getMessage());
            return 0.0;
        }
    }

    @Override
    public Double readWeight() throws ScaleFatalException {
        return Math.rint(readPrecWeight() * 1000.0) / 1000.0;
    }

    @Override
    public String getDeviceType() {
        return ScaleDialog6.class.getSimpleName();
    }

    @Override
    public synchronized void close() {
        m_in = null;
        m_out = null;
        if (m_port != null) {
            m_port.close();
            m_port = null;
        }
    }

    /**
     * The Dialog 06 dialogue has no zero or tare command; the scale is zeroed on the device.
     */
    @Override
    public void nullTare() {
        logger.warn("Dialog6 scale cannot be zeroed from the till");
    }

    @Override
    public String getRawOutput() {
        try {
            getWeight(Dialog6Config.getInstance().getPollPrice());
        } catch (ScaleException ex) {
            return ex.getMessage() + ": " + m_lastRaw;
        }
        return m_lastRaw;
    }

    private synchronized void open_port() throws ScaleFatalException {
        if (m_in != null) {
            return;
        }
        String port = m_RxTxOptions.getPort();
        try {
            CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(port);
            m_port = (SerialPort) id.open("DRARERIA_SCALEDIALOG6", 1000);
            m_port.setSerialPortParams(m_RxTxOptions.getSpeed(), m_RxTxOptions.getDatabits(),
                    m_RxTxOptions.getStopbits(), m_RxTxOptions.getParity());
            m_port.setFlowControlMode(m_RxTxOptions.getFlowControl());
            m_in = m_port.getInputStream();
            m_out = m_port.getOutputStream();
        } catch (NoSuchPortException | PortInUseException | UnsupportedCommOperationException
                | IOException ex) {
            logger.warn("Cannot open Dialog6 scale port " + port + ": " + ex);
            close();
            throw new ScaleFatalException("Dialog6 scale could not open port");
        }
    }
}
