/*
 * Turns rendered ticket XML into lists of text lines and hands each list to the receipt printer
 * stub as one receipt. parse feeds the XML to a SAX parser with TicketHandler, which builds one
 * list per ticket element: each line element becomes its texts joined, aligned and right-trimmed,
 * each barcode a "[type] value" line. printTicket parses first, so bad XML fails before the
 * printer is looked up, then prints the receipts in document order. Parser and printer errors
 * reach the caller as TicketPrinterException.
 */
package org.drareria.tpv.printer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.drareria.printer.stub.ReceiptPrinterStub;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Prints a rendered ticket template. The ticket XML:
 * <pre>
 * &lt;output&gt;
 *   &lt;ticket&gt;                                  one receipt, the paper is cut after it
 *     &lt;line&gt;&lt;text&gt;Coffee&lt;/text&gt;&lt;text align="right" length="10"&gt;2.50&lt;/text&gt;&lt;/line&gt;
 *     &lt;line/&gt;                                  an empty line
 *     &lt;barcode type="EAN13"&gt;2000001012348&lt;/barcode&gt;
 *   &lt;/ticket&gt;
 * &lt;/output&gt;
 * </pre>
 * A text with a length is cut or padded to it, aligned left (default), right or center. Lines
 * and barcodes outside a ticket, and other elements, print nothing.
 */
public class TicketParser {

    private final DeviceTicket m_printer;

    public TicketParser(DeviceTicket printer) {
        m_printer = printer;
    }

    public void printTicket(String sIn) throws TicketPrinterException {
        List<List<String>> receipts = parse(sIn);
        ReceiptPrinterStub printer = m_printer.getPrinter();
        if (printer == null) {
            throw new TicketPrinterException("No printer set (printer.file)");
        }
        try {
            // An error on one receipt stops the loop: the receipts before it stay printed and the
            // rest are not printed.
            for (List<String> receipt : receipts) {
                printer.printReceipt(receipt);
            }
        } catch (IOException ex) {
            throw new TicketPrinterException("printer error", ex);
        }
    }

    private List<List<String>> parse(String sIn) throws TicketPrinterException {
        TicketHandler handler = new TicketHandler();
        try {
            // A template may render blank lines before the XML declaration
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(sIn.trim())), handler);
        } catch (ParserConfigurationException ex) {
            throw new TicketPrinterException("xml analyze error", ex);
        } catch (SAXException ex) {
            throw new TicketPrinterException("invalid xml", ex);
        } catch (IOException ex) {
            throw new TicketPrinterException("xml read error", ex);
        }
        return handler.m_receipts;
    }

    /**
     * Text at least as long as the length is cut; otherwise the spaces go before it (right), split
     * with the odd one after (center), or after it (any other value, null included). Example:
     * "ab", center, 9 leaves 7 spaces, 3 before and 4 after; "2.50", right, 10 gives six spaces
     * and then "2.50".
     */
    static String align(String text, String align, int length) {
        if (text.length() >= length) {
            return text.substring(0, length);
        }
        int space = length - text.length();
        int before = "right".equals(align) ? space : "center".equals(align) ? space / 2 : 0;
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < before; i++) {
            s.append(' ');
        }
        s.append(text);
        while (s.length() < length) {
            s.append(' ');
        }
        return s.toString();
    }

    private static class TicketHandler extends DefaultHandler {

        /**
         * m_receipt is null outside a ticket element and m_line outside a line element; these
         * nulls decide whether a line or barcode is kept.
         */
        private final List<List<String>> m_receipts = new ArrayList<List<String>>();
        private List<String> m_receipt;
        private StringBuilder m_line;
        private StringBuilder m_text;
        private String m_align;
        private String m_length;
        private String m_barcodeType;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if ("ticket".equals(qName)) {
                m_receipt = new ArrayList<String>();
            } else if ("line".equals(qName)) {
                m_line = new StringBuilder();
            } else if ("text".equals(qName) || "barcode".equals(qName)) {
                // Text and barcode share the buffer and the three attributes, each read fresh at
                // the element's start.
                m_text = new StringBuilder();
                m_align = attributes.getValue("align");
                m_length = attributes.getValue("length");
                m_barcodeType = attributes.getValue("type");
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("ticket".equals(qName)) {
                if (m_receipt != null) {
                    m_receipts.add(m_receipt);
                }
                m_receipt = null;
            } else if ("line".equals(qName)) {
                if (m_receipt != null && m_line != null) {
                    // Trailing spaces go, so left-aligned padding at the end of a line vanishes
                    // while leading spaces stay.
                    m_receipt.add(rtrim(m_line.toString()));
                }
                m_line = null;
            } else if ("text".equals(qName)) {
                if (m_line != null && m_text != null) {
                    String text = m_text.toString();
                    // A length that is not a whole number stops the whole parse, and printTicket
                    // reports it as invalid XML.
                    if (m_length != null) {
                        try {
                            text = align(text, m_align, Integer.parseInt(m_length.trim()));
                        } catch (NumberFormatException ex) {
                            throw new SAXException("invalid text length: " + m_length);
                        }
                    }
                    m_line.append(text);
                }
                m_text = null;
            } else if ("barcode".equals(qName)) {
                if (m_receipt != null && m_text != null) {
                    // The barcode value is trimmed, so whitespace around it in the XML does not
                    // print.
                    m_receipt.add("[" + m_barcodeType + "] " + m_text.toString().trim());
                }
                m_text = null;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver one text in several calls, hence the append; characters outside text
            // or barcode elements, such as indentation, are dropped.
            if (m_text != null) {
                m_text.append(ch, start, length);
            }
        }

        private static String rtrim(String s) {
            int end = s.length();
            // Only space characters are trimmed, not tabs or other whitespace.
            while (end > 0 && s.charAt(end - 1) == ' ') {
                end--;
            }
            return s.substring(0, end);
        }
    }
}
