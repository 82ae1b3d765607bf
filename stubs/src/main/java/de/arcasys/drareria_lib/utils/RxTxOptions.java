/*
 * Stand-in for the scale library of the program's maker, which can't be had here:
 * the serial port options of a scale.
 */
package de.arcasys.drareria_lib.utils;

import gnu.io.SerialPort;

/**
 * Parses a port options string "port[,speed[,databits[,stopbits[,parity[,flowcontrol]]]]]",
 * e.g. "/dev/ttyUSB0,9600,8,1,none,XONXOFF". A bare port name gives 9600 baud, 8 data bits,
 * 1 stop bit, no parity and no flow control; so does any missing or unreadable field.
 * Parity is none, odd, even, mark or space (first letter is enough); flow control is XONXOFF,
 * RTSCTS or anything else for none. The getters return the gnu.io SerialPort constants.
 */
public class RxTxOptions {

    private String m_port;
    private int m_speed;
    private int m_databits;
    private int m_stopbits;
    private int m_parity;
    private int m_flowControl;

    public RxTxOptions() {
        setPortOptions(null);
    }

    public void setPortOptions(String options) {
        String[] f = options == null ? new String[0] : options.split(",", -1);

        m_port = field(f, 0).isEmpty() ? null : field(f, 0);
        m_speed = parseInt(field(f, 1), 9600);

        switch (parseInt(field(f, 2), 8)) {
            case 5:
                m_databits = SerialPort.DATABITS_5;
                break;
            case 6:
                m_databits = SerialPort.DATABITS_6;
                break;
            case 7:
                m_databits = SerialPort.DATABITS_7;
                break;
            default:
                m_databits = SerialPort.DATABITS_8;
        }

        String stop = field(f, 3);
        if ("2".equals(stop)) {
            m_stopbits = SerialPort.STOPBITS_2;
        } else if ("1.5".equals(stop)) {
            m_stopbits = SerialPort.STOPBITS_1_5;
        } else {
            m_stopbits = SerialPort.STOPBITS_1;
        }

        String parity = field(f, 4).toUpperCase();
        if (parity.startsWith("O")) {
            m_parity = SerialPort.PARITY_ODD;
        } else if (parity.startsWith("E")) {
            m_parity = SerialPort.PARITY_EVEN;
        } else if (parity.startsWith("M")) {
            m_parity = SerialPort.PARITY_MARK;
        } else if (parity.startsWith("S")) {
            m_parity = SerialPort.PARITY_SPACE;
        } else {
            m_parity = SerialPort.PARITY_NONE;
        }

        String flow = field(f, 5).toUpperCase();
        if ("XONXOFF".equals(flow)) {
            m_flowControl = SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT;
        } else if ("RTSCTS".equals(flow)) {
            m_flowControl = SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT;
        } else {
            m_flowControl = SerialPort.FLOWCONTROL_NONE;
        }
    }

    public String getPort() {
        return m_port;
    }

    public int getSpeed() {
        return m_speed;
    }

    public int getDatabits() {
        return m_databits;
    }

    public int getStopbits() {
        return m_stopbits;
    }

    public int getParity() {
        return m_parity;
    }

    public int getFlowControl() {
        return m_flowControl;
    }

    private static String field(String[] fields, int i) {
        return i < fields.length ? fields[i].trim() : "";
    }

    private static int parseInt(String value, int dflt) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return dflt;
        }
    }
}
