package org.drareria.heartland.beans;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppLocal;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the "test" section of the same resource instead of "production", and also loads card
 * fields.
 */
public class HeartlandRequestHeaderTest extends HeartlandRequestHeader {

    // Not public because this class is a singleton.
    protected HeartlandRequestHeaderTest() {

        // This will parse the config XML file and load all of the variables that
        // have been defined.
        HeartlandRequestHeaderTest.TerminalHandler config = new HeartlandRequestHeaderTest.TerminalHandler();
        // The implicit super() call has already parsed the production section into these fields,
        // and this parse then overwrites them. If a numeric ID fails to parse, all three IDs keep
        // their production values, and missing string attributes become null.
        config.parseGatewayParams(loadTerminalResource("Terminal.Heartland"));

    }

    // Stores the transaction specific values on this new header.
    public HeartlandRequestHeaderTest(String siteTrace, String clerkID, String uniqueDeviceID, Long clientTransactionID) {
        // getInstance here resolves to this class's static method, so the shared instance becomes
        // a test header if none existed yet. The implicit super() call also parses the production
        // section into this new object.
        getInstance();
        this.siteTrace = siteTrace;
        this.clerkID = clerkID;
        this.uniqueDeviceID = uniqueDeviceID;
        this.clientTransactionID = clientTransactionID;
    }

    public static HeartlandRequestHeader getInstance() {
        // Shares the instance field with HeartlandRequestHeader. If the parent's getInstance ran
        // first, the existing production header is returned unchanged.
        if (instance == null) {
            instance = new HeartlandRequestHeaderTest();
        }
        return instance;
    }

    /**
     * Reads the terminal configuration. This is an inner class because it
     * sets the variables of the enclosing object.
     */
    private class TerminalHandler extends DefaultHandler {

        private SAXParser m_sp = null;
        private StringBuffer m_sText;

        /**
         * Parses the XML terminal tree structure.
         *
         * @param sGatewayResource
         */
        public void parseGatewayParams(String sGatewayResource) {

            // Null means the resource was missing; fields keep the values from the production
            // parse.
            if (sGatewayResource == null) {
                return;
            }

            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                m_sp = factory.newSAXParser();
                m_sp.parse(new InputSource(new StringReader(sGatewayResource)), this);
            } catch (ParserConfigurationException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARN, AppLocal.getInstance().getIntString("message.xmlanalyzeerror") + e.getMessage());
            } catch (SAXException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARN, AppLocal.getInstance().getIntString("message.xmlanalyzeerror") + e.getMessage());
            } catch (IOException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARN, AppLocal.getInstance().getIntString("message.xmlreaderror") + e.getMessage());
            } catch (Exception e) {
                Logger.getLogger(getClass().getName()).log(Level.WARN, "Parsing terminal resource failed: " + e.getMessage());
            }
        }

        /**
         * Document creation start event.
         *
         * @throws org.xml.sax.SAXException
         */
        @Override
        public void startDocument() throws SAXException {
            m_sText = new StringBuffer();
        }

        /**
         * Document creation end event.
         *
         * @throws org.xml.sax.SAXException
         */
        @Override
        public void endDocument() throws SAXException {
            m_sText = null;
        }

        /**
         * This event start element for SAX parser.
         *
         * @param uri
         * @param localName
         * @param qName
         * @param atts
         * @throws org.xml.sax.SAXException
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            //We're interested only in the test section of the config.
            if ("test".equals(qName)) {
                // All three IDs are parsed before any is set, so one that fails to parse leaves
                // the production IDs together rather than mixed with test ones.
                try {
                    int license = Integer.parseInt(atts.getValue("licenseID"));
                    int site = Integer.parseInt(atts.getValue("siteID"));
                    deviceID = Integer.parseInt(atts.getValue("deviceID"));
                    licenseID = license;
                    siteID = site;
                } catch (NumberFormatException exception) {
                    Logger.getLogger(getClass().getName()).error("Could not parse numeric value in XML xonfig");
                }
                username = atts.getValue("username");
                password = atts.getValue("password");
                endpointURL = atts.getValue("endpointURL");
                // Card fields are read only from the test section; the production handler never
                // sets them.
                track1Data = atts.getValue("track1Data");
                holderName = atts.getValue("holderName");
                cardNumber = atts.getValue("cardNumber");
                expirationDate = atts.getValue("expirationDate");
            } else {
                m_sText = new StringBuffer();
            }
        }

        /**
         * This event end element for SAX parser.
         *
         * @param uri
         * @param localName
         * @param qName
         * @throws org.xml.sax.SAXException
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            m_sText = null;
        }
    }
}
