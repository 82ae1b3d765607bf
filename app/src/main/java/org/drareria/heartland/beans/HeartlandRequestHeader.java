package org.drareria.heartland.beans;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.hibernate.Resource;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.util.ResourceLoader;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds gateway credentials read once from the "Terminal.Heartland" resource, plus per-transaction
 * values. Credential getters always read the shared instance from getInstance(). The other getters
 * and setters act on the object they are called on.
 */
public class HeartlandRequestHeader {

    protected static final String developerID = "DEVELOPER_ID"; //developer id
    protected static final String versionNumber = "1504"; //version number
    // Variables that will be read from the config XML file.
    protected Integer licenseID;
    protected Integer siteID;
    protected Integer deviceID;
    protected String username;
    protected String password;
    // These variables are passed in to the constructor.
    protected String siteTrace;
    protected String clerkID;
    protected String uniqueDeviceID;
    protected Long clientTransactionID;
    // Singleton instance holding the configuration values.
    protected static HeartlandRequestHeader instance;
    protected String endpointURL;
    protected String track1Data;
    protected String holderName;
    protected String cardNumber;
    protected String expirationDate;

    // Not public because this class is a singleton.
    protected HeartlandRequestHeader() {

        // This will parse the config XML file and load all of the variables that
        // have been defined.
        HeartlandRequestHeader.TerminalHandler config = new HeartlandRequestHeader.TerminalHandler();
        // If the resource is missing, parsing is skipped and every config field stays null. No
        // exception reaches the caller.
        config.parseGatewayParams(loadTerminalResource("Terminal.Heartland"));

    }

    // Stores the transaction specific values on this new header.
    public HeartlandRequestHeader(String siteTrace, String clerkID, String uniqueDeviceID, Long clientTransactionID) {
        this.siteTrace = siteTrace;
        this.clerkID = clerkID;
        this.uniqueDeviceID = uniqueDeviceID;
        this.clientTransactionID = clientTransactionID;
    }

    /**
     * @return the licenseID
     */
    public Integer getLicenseID() {
        // Reads from the shared instance. The first such call parses the config if no instance
        // exists yet.
        return getInstance().licenseID;
    }

    /**
     * @return the siteID
     */
    public Integer getSiteID() {
        return getInstance().siteID;
    }

    /**
     * @return the deviceID
     */
    public Integer getDeviceID() {
        return getInstance().deviceID;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return getInstance().username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return getInstance().password;
    }

    /**
     * @return the developerID
     */
    public static String getDeveloperID() {
        return developerID;
    }

    /**
     * @return the versionNumber
     */
    public static String getVersionNumber() {
        return versionNumber;
    }

    /**
     * @return the uniqueDeviceID
     */
    public String getUniqueDeviceID() {
        return uniqueDeviceID;
    }

    /**
     * @param uniqueDeviceID the uniqueDeviceID to set
     */
    public void setUniqueDeviceID(String uniqueDeviceID) {
        this.uniqueDeviceID = uniqueDeviceID;
    }

    /**
     * @return the clientTransactionID
     */
    public Long getClientTxnID() {
        return clientTransactionID;
    }

    /**
     * @param clientTransactionID the clientTransactionID to set
     */
    public void setClientTxnID(Long clientTransactionID) {
        this.clientTransactionID = clientTransactionID;
    }

    /**
     * @return the clerkID
     */
    public String getClerkID() {
        return clerkID;
    }

    /**
     * @param clerkID the clerkID to set
     */
    public void setClerkID(String clerkID) {
        this.clerkID = clerkID;
    }

    /**
     * @return the siteTrace
     */
    public String getSiteTrace() {
        return siteTrace;
    }

    /**
     * @param siteTrace the siteTrace to set
     */
    public void setSiteTrace(String siteTrace) {
        this.siteTrace = siteTrace;
    }

    /**
     * @return the track1Data
     */
    public String getTrack1Data() {
        return track1Data;
    }

    /**
     * @param track1Data the track1Data to set
     */
    public void setTrack1Data(String track1Data) {
        this.track1Data = track1Data;
    }

    /**
     * @return the endpointURL
     */
    public String getEndpointURL() {
        return endpointURL;
    }

    /**
     * @param endpointURL the endpointURL to set
     */
    public void setEndpointURL(String endpointURL) {
        this.endpointURL = endpointURL;
    }

    /**
     * @return the holderName
     */
    public String getHolderName() {
        return holderName;
    }

    /**
     * @param holderName the holder's name to set
     */
    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    /**
     * @return the cardNumber
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * @param cardNumber the card number to set
     */
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * @return the expirationDate
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * @param expirationDate the expiration date to set
     */
    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    protected final String loadTerminalResource(String sTerminalTemplate) {
        // Returns null when the resource is absent, which parseGatewayParams treats as nothing to
        // parse.
        Resource rXMLResource = ResourceLoader.get(sTerminalTemplate);
        if (rXMLResource != null) {
            return rXMLResource.getText();
        } else {
            Logger.getLogger(getClass().getName()).log(Level.ERROR, "Resource Terminal.Heartland not available.");
            return null;
        }
    }

    public static HeartlandRequestHeader getInstance() {
        // Creates the shared instance on first use. Both this class and its subclass use this one
        // field, so whichever getInstance runs first decides which config section every later
        // caller sees.
        if (instance == null) {
            instance = new HeartlandRequestHeader();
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

            // Null means the resource was missing; fields keep their current values.
            if (sGatewayResource == null) {
                return;
            }

            // Every failure is logged at WARN and swallowed. Fields set before the failure keep
            // their new values.
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // External entities are switched off so the config text cannot pull in outside
                // files. If the parser does not support a feature, the exception is logged and
                // nothing is loaded.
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
            //We're interested only in the production section of the config.
            if ("production".equals(qName)) {
                // Integer.parseInt throws NumberFormatException for a missing or non-numeric
                // attribute. IDs parsed before that keep the new value, and later ones keep their
                // old value. The string attributes below are read regardless.
                try {
                    licenseID = Integer.parseInt(atts.getValue("licenseID"));
                    siteID = Integer.parseInt(atts.getValue("siteID"));
                    deviceID = Integer.parseInt(atts.getValue("deviceID"));
                } catch (NumberFormatException exception) {
                    Logger.getLogger(getClass().getName()).error("Could not parse numeric value in XML xonfig");
                }
                // Missing attributes set these fields to null. A later production element
                // overwrites values from an earlier one.
                username = atts.getValue("username");
                password = atts.getValue("password");
                endpointURL = atts.getValue("endpointURL");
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
