package org.drareria.tpv.scale;

import com.google.common.io.Files;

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
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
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
import org.drareria.tpv.util.EmergencyExit;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements the conversion between the scale on a serial port and the print
 * server, constantly hold open a connection on the serial port. Privately
 * defines a Thread "PrintThread", which is started once the data of the
 * scale is complete, so a long print job does not block reading the scale.
 *
 * @see PrintThread
 */
public class ScaleServer implements Scale, SerialPortEventListener {

	private CommPortIdentifier m_PortIdScale;
	private SerialPort m_CommPortScale;
	private String m_sPortScale;
	private OutputStream m_out;
	private InputStream m_in;
	
	private static byte[] readoutCmd;
	private static int maxLines;
	private int m_flowControl;
	private String m_sFlowControl;
    private int m_speed;
    private long m_waitTime;

    private final TicketParser m_tp;

	// Map with the multiple parameters of a scale (name => value)
	private Map<String, String> m_printerVars = new HashMap<String, String>();

	// Map of rules how to interpret a single line of data received from scale
	// (number => rules)
	private Map<Integer, String[][]> m_lineRules = new HashMap<Integer, String[][]>();

	// Format of the Bar code
	private String m_barcodeFormat;

	// Price of the products in cents
	private Integer price_cent;

	// Print template of a scale ticket
	private String m_printTemplate;

	// Log template message
	private String m_logTemplate;

	private String m_shutdownString;

	/**
	 * Creates, initializes and constantly runs the scale server in an
	 * infinite loop.
	 *
	 * @see TicketParser
	 */
	public ScaleServer() throws ScaleException {
		// The constructor never returns: it ends in doLoop(), which loops forever, so the object
		// is never handed back to the caller.
		DeviceTicket deviceTicket = new DeviceTicket(AppConfig.getInstance());

		m_tp = new TicketParser(deviceTicket);

		initialize();
		
		doLoop();
	}

	/**
	 * Initializes all required values of the scale from the configuration
	 * (AppConfig), prints a start log ticket and reads the port settings
	 */
	private void initialize() throws ScaleException {

		// Each blank setting falls back to a fixed default. The fallback applies only when
		// getProperty returns an empty string.
		m_printTemplate = AppConfig.getInstance().getProperty(
				"scalePrintTemplate");
		if (m_printTemplate.isEmpty()) {
			m_printTemplate = "/boot/arcasys/Printer.Scale.xml";
		}

		m_logTemplate = AppConfig.getInstance().getProperty("scaleLogTemplate");
		if (m_logTemplate.isEmpty()) {
			m_logTemplate = "/boot/arcasys/Printer.ScaleLog.xml";
		}

		// regular expressions to interpret every data line
		// [0] = regular expression
		// [1] = replacement
		// [2] = "Straight"/"" or "Reversed"
		// [3] = name of the scale parameter, printed on the final receipt
		m_lineRules.put(1, new String[][] { { "N: *(-*\\d+\\.\\d+) kg.*", "$1",
				"", "weight" } });
		m_lineRules.put(2, new String[][] { { "(\\d+\\.\\d+) EUR/kg.*", "$1",
				"", "priceperkg" } });
		m_lineRules.put(3, new String[][] { { "(\\d+\\.\\d+) EUR.*", "$1", "",
				"price" } });

		// The print is triggered once more than maxLines line feeds have arrived. With 3 rule
		// lines, the fourth LF starts the print. ScaleParser can only raise this value.
		maxLines = 3;

		// Seven fixed digits plus the price in cents, zero-padded to five, give the 12 digits for
		// makeEan13. For example, 1250 becomes "210000001250". A price above 99999 cents gives
		// more than 12 digits.
		m_barcodeFormat = "2100000%05d";

		// This runs before the port is opened, so the start ticket prints even if the port later
		// fails.
		printLogTicket("Waage-Server gestartet.", m_logTemplate);
                
		m_sPortScale = AppConfig.getInstance().getProperty("scalePort");
		if (m_sPortScale.isEmpty()) {
			m_sPortScale = "/dev/ttyUSB0";
		}

		m_sFlowControl = AppConfig.getInstance().getProperty(
				"scalePortFlowControl");
		// Only the exact value "XONXOFF" enables software flow control. Anything else, including a
		// missing value, means no flow control.
		if ("XONXOFF".equals(m_sFlowControl)) {
			m_flowControl = SerialPort.FLOWCONTROL_XONXOFF_IN
					| SerialPort.FLOWCONTROL_XONXOFF_OUT;
		} else {
			m_flowControl = SerialPort.FLOWCONTROL_NONE;
		}

		String speed = AppConfig.getInstance().getProperty("scalePortSpeed");
		// A missing or non-numeric value, including null, makes parseInt throw, which selects 9600
		// baud.
		try {
			m_speed = Integer.parseInt(speed);
		} catch (NumberFormatException numberFormatException) {
			m_speed = 9600;
		}

		String wait = AppConfig.getInstance().getProperty("scaleWaitTime");
		try {
			// This is the delay in milliseconds before a DATA_AVAILABLE event is read. A missing
			// or invalid value means 100 ms.
			m_waitTime = Integer.parseInt(wait);
		} catch (NumberFormatException numberFormatException) {
			m_waitTime = 100;
		}

		m_shutdownString = AppConfig.getInstance()
				.getProperty("shutdownString");
	}

	@Override
	public double readPrecWeight() {
		// This server never polls. Weight arrives through serialEvent, so the polling methods of
		// Scale return fixed values.
		return 0.0;
	}

	/**
	 * Starts the endless loop of the scale to query
	 *
	 * @see doLoop()
	 */
	@Override
	public void start() {
		doLoop();
	}

	@Override
	public double readWeight() {
		return 0.0;
	}

	public boolean isKilogram() {
		return true;
	}

	public void tare() {
	}

	@Override
	public void close() {
		// Close failures are ignored, including when the port was never opened, so close() can be
		// called at any time.
		try {
			m_CommPortScale.close();
		} catch (Exception eC) {
		}
		m_in = null;
		m_out = null;
	}

	private void reset_port() {
		// Closing and reopening drops any bytes still buffered from the last readout.
		close();
		try {
			open_port();
		} catch (ScaleException ex) {
			Logger.getLogger(this.getClass().getName()).warn(ex.getMessage());
		}
	}

	/**
	 * Gets the serial port of communication and handle the exceptions
	 */
	private void open_port() throws ScaleException {
		m_in = null;
		m_out = null;

		try {
			m_PortIdScale = CommPortIdentifier.getPortIdentifier(m_sPortScale);

			// Waits at most 1000 ms for another owner to release the port.
			m_CommPortScale = (SerialPort) m_PortIdScale.open(
					"DRARERIA_SCALE_SERVER", 1000);
			// The listener is registered before the line parameters are set, so events can start
			// as soon as the port is configured.
			m_CommPortScale.addEventListener(this);
			m_CommPortScale.notifyOnDataAvailable(true);

			m_CommPortScale
					.setSerialPortParams(m_speed, SerialPort.DATABITS_8,
							SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			m_CommPortScale.setFlowControlMode(m_flowControl);

			m_in = m_CommPortScale.getInputStream();
			m_out = m_CommPortScale.getOutputStream();
		} catch (gnu.io.UnsupportedCommOperationException ex) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARN,
					"Unsupported Com Op: " + ex.getMessage());
			ex.printStackTrace();
		} catch (java.util.TooManyListenersException ex) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARN,
					"Too many Listeners for serial port: " + m_sPortScale);
		} catch (java.io.IOException ex) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARN,
					"IO Exception: " + ex.getMessage());
			ex.printStackTrace();
		} catch (gnu.io.PortInUseException ex) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARN,
					"Serial port in use: " + m_sPortScale);
		} catch (gnu.io.NoSuchPortException ex) {
			if (m_sPortScale != null) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"Serial port not found: " + m_sPortScale);
			}
		} finally {
			// Every caught exception above only logs. This check turns any failure into a
			// ScaleException, because m_in is set only after every step has succeeded.
			if (m_in == null) {
				throw new ScaleException("Scale server could not open port");
			}
		}
	}

	/**
	 * Write data on the output stream of the scales.
	 */
	private void write(byte[] data) {
		try {
                        
			// The port is opened lazily if it was closed or never opened.
			if (m_out == null) {
				open_port();
			}
                        
			m_out.write(data);

		} catch (java.io.IOException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARN,
					"Scale write failed: " + e.getMessage());

			e.printStackTrace();
		} catch (ScaleException ex) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARN,
					"Open port for scale failed: " + ex.getMessage());
		}
	}

    /**
     * Handles the serial events of the scale port; this listener is
     * registered on the "CommPort"
     *
     * @see SerialPortEvent
     */
    @Override
    public void serialEvent(SerialPortEvent evt) {
	    // Line count and buffer are local, so they restart at zero on every event. A message split
	    // across two events is counted from line 1 again.
	    StringBuilder readout = new StringBuilder();
	    int newlines = 0;
	    
        switch (evt.getEventType()) {
            case SerialPortEvent.BI:
            case SerialPortEvent.OE:
            case SerialPortEvent.FE:
            case SerialPortEvent.PE:
            case SerialPortEvent.CD:
            case SerialPortEvent.CTS:
            case SerialPortEvent.DSR:
            case SerialPortEvent.RI:
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                break;
                
            case SerialPortEvent.DATA_AVAILABLE:
                // The event types above are ignored; only DATA_AVAILABLE is read.
                try {
                    Thread.sleep(m_waitTime); // Wait for all the data to arrive in the input stream!
                
                    while (m_in.available() > 0) {
                        int b = m_in.read();
                        readout.append((char) b);
                        // 10 is the line feed, which ends one data line.
                        if (b == 10) {
                            newlines += 1;
                            if (m_lineRules.containsKey(newlines)) { //check if we have a regular expression for this line
                                for (String[] rule : m_lineRules.get(newlines)) { // For each rule
                                    // With a rule like "N: *(-*\d+\.\d+) kg.*", the match is
                                    // replaced by its group. The line end stays after ".*" and
                                    // trim() removes it. For example, "N:   1.234 kg\r\n" becomes
                                    // "1.234".
                                    String value = readout.toString().replaceAll(rule[0], rule[1]).trim();
                                    m_printerVars.put(rule[3], value); // Store the value
                                    // The buffer is cleared after each stored value, so the next
                                    // rule sees only the following line.
                                    readout = new StringBuilder(); // Start building a new string
                                }
                            }
                        }
                        if (newlines > maxLines) { // enough lines received? Start printing
                            synchronized (this) {
                                // The print runs on its own thread, so a slow printer does not
                                // stall reading the port.
                                Thread printThread = new PrintThread(
                                        readout.toString());
                                printThread.start();
                                // This wakes doLoop, which then reopens the port.
                                notifyAll();
                            }
                        }
                    }
                    
				} catch (InterruptedException ex) {
					// Log unhandled exception and give up writing
					Logger.getLogger(this.getClass().getName()).log(
							Level.WARN,
							"Unhandled Exception: " + ex.getMessage());
				} catch (IOException e) {
					// Log unhandled exception and give up writing
					Logger.getLogger(this.getClass().getName()).log(
							Level.WARN,
							"Unhandled Exception: " + e.getMessage());
					// Only this exact message leads to an emergency exit. Any other IOException
					// just ends this readout.
					if (e.getMessage().equals(
							"No error in nativeavailable")) {
						EmergencyExit.exit(AppLocal.getInstance()
								.getIntString("message.usbscaleemergency"));
					}
				}
		}
	}

	/**
	 * Initializes the serial communication and wait in a loop for this port.
	 * Handles Scale- and InterruptedException.
	 *
	 * @see ScaleException
	 * @see InterruptedException
	 */
	private synchronized void doLoop() {
		try {
			// Both streams are cleared, so open_port's final check reflects only this attempt.
			m_out = null;
			m_in = null;
			this.open_port();

		} catch (org.drareria.tpv.scale.ScaleException ex) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARN,
					"Scale Exception: " + ex.getMessage());
		}

		while (true) {
			try {
				// This releases the monitor until serialEvent calls notifyAll after starting a
				// print.
				wait(); // wait for data
                                
				reset_port();

			} catch (InterruptedException ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"Interrupted Exception: " + ex.getMessage());
			}
		}
	}

        /**
         * Thread which prints a scale ticket once a complete set of data
         * lines has been received, or runs the shutdown command if the
         * price per kg equals the shutdown string.
         * 
         * @see IOException
         * @see String
         */
	private class PrintThread extends Thread {

		private String m_Input;

		PrintThread(String sInput) {
			m_Input = sInput;
		}

		@Override
		public void run() {
			// A price per kg equal to the configured shutdown string is treated as a shutdown
			// request instead of a sale.
			if (m_printerVars.get("priceperkg").trim()
					.equals(m_shutdownString)) {
				printLogTicket("Waage-Server wird beendet...", m_logTemplate);
				try {
					Runtime.getRuntime().exec(
							AppConfig.getInstance().getProperty(
									"shutdownCommand"));
				} catch (IOException ex) {
					Logger.getLogger(this.getClass().getName()).log(
							Level.WARN,
							"IO Exception on shutdown: " + ex.getMessage());
				}
			} else {
				printScaleTicket();
			}
		}
	}

	/**
	 * @param sErrMessage
	 * @param sTemplate
	 * @see IOException, ClassCastException, ScriptException,
	 *      TicketPrinterException
	 */
	private void printLogTicket(String sErrMessage, String sTemplate) {
		String template = null;

		// Read the template file
		try {
                    // The template is read with the platform default charset. On a read error,
                    // template stays null and nothing is printed.
                    template = Files.toString(FileUtil.file(sTemplate), Charset.defaultCharset());
		} catch (IOException ex) {
			ex.printStackTrace();
			Logger.getLogger(this.getClass().getName()).log(Level.WARN,
					"File Exception: " + ex.getMessage());
		}

		if (template != null) {
			try {
				ScriptEngine script = ScriptFactory.getScriptEngine("velocity");

				script.put("message", sErrMessage);
				script.put("host", AppConfig.getInstance().getHost());
				script.put("date", new DateFormatter(new Date()));

				// The velocity template sees "message", "host" and "date".
				m_tp.printTicket(script.eval(template).toString());
			} catch (ScriptException ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"Script Exception: " + ex.getMessage());

			} catch (TicketPrinterException ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"Ticket Printer Exception: " + ex.getMessage());
			} catch (ClassCastException ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"Calss Cast Exception: " + ex.getMessage());
			}
		}

	}

	/**
	 * Print the scale weight with an EAN13 barcode
	 *
	 * @see DateFormatter, ClassCastException
	 */
	private void printScaleTicket() {
		String template = null;

		// Read the template file
		try {
                    template = Files.toString(FileUtil.file(m_printTemplate), Charset.defaultCharset());
		} catch (IOException ex) {
			ex.printStackTrace();
			Logger.getLogger(this.getClass().getName()).log(Level.WARN,
					"File Exception: " + ex.getMessage());
		}

		if (template != null) {
			try {
				ScriptEngine script = ScriptFactory.getScriptEngine("velocity");

				// Add all the previously stored values to the template
				for (String key : m_printerVars.keySet()) {
					// Every value stored by the line rules becomes a template variable under its
					// rule name, for example "weight" or "priceperkg".
					script.put(key, m_printerVars.get(key));
				}

				// intValue truncates toward zero. For example, "12.50" * 100 = 1250 cents.
				Double pr = Double.parseDouble(m_printerVars.get("price")) * 100;
				price_cent = pr.intValue();
				script.put("barcode", makeEan13(m_barcodeFormat, price_cent));

				script.put("host", AppConfig.getInstance().getHost());
				script.put("date", new DateFormatter(new Date()));

				m_tp.printTicket(script.eval(template).toString());
			} catch (ScriptException ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"Script Exception: " + ex.getMessage());
			} catch (TicketPrinterException ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"Ticket Printer Exception: " + ex.getMessage());
			} catch (ClassCastException ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"Calss Cast Exception: " + ex.getMessage());
			}
		}
	}

	/**
	 * SAX handler for an XML template; tracks the highest "data_line"
	 * number found.
	 *
	 * @see TicketPrinterException
	 */
	private class ScaleParser extends DefaultHandler {

		private SAXParser m_sp = null;
		private StringBuffer m_sText;
		/**
		 * This holds the number of the last "data_line" element seen.
		 */
		private Integer m_dataLine = 0;

		/**
		 * Starts the SAXParser operation on a template.
		 */
		ScaleParser parseParams(File template) throws TicketPrinterException {
			try {
				// Parser creation
				SAXParserFactory spf = SAXParserFactory.newInstance();
				m_sp = spf.newSAXParser();

				// Start XML document parsing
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

		/**
		 * @see SAXException
		 */
		@Override
		public void startDocument() throws SAXException {
			// Before the document I have nothing...
			m_sText = null;
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("data_line".equals(qName)) {
				// A missing or non-numeric "number" attribute counts as line 1.
				m_dataLine = parseInt(attributes.getValue("number"), 1);

				// Save highest dataline
				maxLines = Math.max(maxLines, m_dataLine);
			}
			// The buffer restarts at every start tag, so it holds only text after the most recent
			// element start.
			m_sText = new StringBuffer();
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if ("prarse_expression".equals(qName)) {
				// Delete the buffer
				m_sText = null;
			}
		}

		/**
		 * Collects the character data of the current element
		 *
		 * @see SAXException
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (m_sText != null) {
				m_sText.append(ch, start, length);
			}
		}
	}

	private int parseInt(String sValue, int iDefault) {
		try {
			return Integer.parseInt(sValue);
		} catch (NumberFormatException eNF) {
			return iDefault;
		}
	}

        /**
         * Formats the 12 leading digits and appends the EAN13 check digit
         * 
         * @param format 
         * @param pcent
         * @return result
         */
	private String makeEan13(String format, Integer pcent) {
		// The format must yield exactly 12 digits for the check digit to be valid EAN-13.
		String ean12 = String.format(format, pcent);
		return ean12 + calcCheckDigit(ean12);
	}

        /**
         * Sum of the digits weighted alternately by 1 and 3;
         * checksum = 10 - (sum mod 10), with 10 becoming 0
         * 
         * @param first12digits
         * @return checksum
         */
	private String calcCheckDigit(String first12digits) {
		// Only decimal digits are expected. Character.getNumericValue returns -1 for a sign or
		// other non-digit.
		char[] char12digits = first12digits.toCharArray();
		int[] ean13 = { 1, 3 };

		int sum = 0;
		for (int i = 0; i < char12digits.length; i++) {
			// Weights 1 and 3 alternate from the left. For "210000001250", the sum is 2+3+1+6+5 =
			// 17.
			sum += Character.getNumericValue(char12digits[i]) * ean13[i % 2];
		}

		// Continuing the example, 10 - 17 % 10 = 3, giving "2100000012503". A sum that is a
		// multiple of 10 would give 10, which becomes 0.
		Integer checksum = 10 - sum % 10;
		if (checksum == 10) {
			checksum = 0;
		}
		return checksum.toString();
	}
}
