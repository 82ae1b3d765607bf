package org.drareria.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.drareria.hibernate.CashRegister;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.Location;
import org.drareria.tpv.forms.AppProperties;
import org.drareria.tpv.util.StringUtils;

/**
 * The settings of this installation, read from drareria.properties in the user's home folder, or
 * from the file given to setPropFile before the first getInstance.
 */
public class AppConfig implements AppProperties {

    private static final Logger logger = Logger.getLogger(AppConfig.class.getName());
    private static File m_propFile = new File(System.getProperty("user.home"), "drareria.properties");
    private static AppConfig m_instance;

    private final Properties m_propsconfig = new Properties();

    private AppConfig() {
        try (InputStream in = new FileInputStream(m_propFile)) {
            m_propsconfig.load(in);
        } catch (IOException e) {
            logger.warn("Cannot read settings file " + m_propFile + ": " + e.getMessage());
        }
    }

    public static void setPropFile(File propFile) {
        m_propFile = propFile;
        m_instance = null;
    }

    public static synchronized AppConfig getInstance() {
        if (m_instance == null) {
            m_instance = new AppConfig();
        }
        return m_instance;
    }

    /**
     * @return the value, or "" for an unset key
     */
    @Override
    public String getProperty(String sKey) {
        return m_propsconfig.getProperty(sKey, "");
    }

    /**
     * Sets a setting and writes all settings to the settings file.
     */
    public void setLocalProperty(String sKey, String sValue) {
        m_propsconfig.setProperty(sKey, sValue);
        try (OutputStream out = new FileOutputStream(m_propFile)) {
            m_propsconfig.store(out, null);
        } catch (IOException e) {
            logger.error("Cannot write settings file " + m_propFile + ": " + e.getMessage());
        }
    }

    /**
     * @return all settings, the hibernate.* keys among them
     */
    public Properties getProperties() {
        return m_propsconfig;
    }

    @Override
    public String getHost() {
        return getProperty("machine.hostname");
    }

    /**
     * @return the web service URI, or null if it is not set
     */
    public String getServerURI() {
        return m_propsconfig.getProperty("webServiceUri");
    }

    /**
     * @return the scale's tare command, setting scaleTareCmd in hex digits (e.g. "54" for 'T')
     */
    public byte[] getTareCmd() {
        return StringUtils.hex2byte(getProperty("scaleTareCmd"));
    }

    /**
     * @return the command that asks the scale for its weight, setting scaleReadoutCmd in hex digits
     */
    public byte[] getReadoutCmd() {
        return StringUtils.hex2byte(getProperty("scaleReadoutCmd"));
    }

    /**
     * @return milliseconds between two polls of the scale, 500 when not set
     */
    public int scalePollRate() {
        String rate = getProperty("scalePollRate");
        return rate.isEmpty() ? 500 : Integer.parseInt(rate);
    }

    /**
     * @return how many zero weights in a row mean the scale is empty, 2 when not set
     */
    public int getStableZeros() {
        String zeros = getProperty("scaleStableZeros");
        return zeros.isEmpty() ? 2 : Integer.parseInt(zeros);
    }

    /**
     * @return how many equal weights in a row mean the weight is stable, 3 when not set
     */
    public int getStableValues() {
        String values = getProperty("scaleStableValues");
        return values.isEmpty() ? 3 : Integer.parseInt(values);
    }

    /**
     * @return a polled weight (kg) that marks the scale server as not alive, -1 (none) when not set
     */
    public double weightStackEmpty() {
        String weight = getProperty("weightStackEmpty");
        return weight.isEmpty() ? -1.0 : Double.parseDouble(weight);
    }

    /**
     * @return the scale the poll server reads: "dialog6" or "generic" (default)
     */
    public String getScaleType() {
        return getProperty("scaleType");
    }

    public boolean getIsSlave() {
        return Boolean.parseBoolean(getProperty("isSlave"));
    }

    /**
     * @return true if products carry several taxes at once (modifiers then leave taxes alone)
     */
    public boolean useCombinedTax() {
        return Boolean.parseBoolean(getProperty("useCombinedTax"));
    }

    /**
     * @return true if special prices' timers are checked against the line's creation time, false
     *         for the current time
     */
    public boolean evalModifierTimersByCreatedAt() {
        return Boolean.parseBoolean(getProperty("evalModifierTimersByCreatedAt"));
    }

    /**
     * @return the backoffice's voucher address, e.g. http://127.0.0.1:8091/voucher
     */
    public String getVoucherURI() {
        return getProperty("voucherUri");
    }

    /**
     * @return the length of a reservation slot in minutes, 15 when not set
     */
    public int getReservationSlotLength() {
        String len = getProperty("reservationSlotLength");
        return len.isEmpty() ? 15 : Integer.parseInt(len);
    }

    /**
     * @return true if users without Perm.AccessAllTickets may open only their own tickets
     */
    public boolean restrictTicketAccess() {
        return Boolean.parseBoolean(getProperty("restrictTicketAccess"));
    }

    /**
     * @return minutes after which an open ticket is locked for users without
     *         Perm.EditOverdueTickets; values below 10 (and no value) lock nothing
     */
    public int lockOverdueTickets() {
        String minutes = getProperty("lockOverdueTickets");
        return minutes.isEmpty() ? 0 : Integer.parseInt(minutes);
    }

    /**
     * @return the cash register this till books on (setting activeCash: its id), or null
     */
    public CashRegister getActiveCash() {
        return HibDAOFactory.getCashRegisterDAO().get(getProperty("activeCash"));
    }

    /**
     * @return true if returning to the login logs the user out, false if it only shows the login
     *         screen
     */
    public boolean exitToLogin() {
        return Boolean.parseBoolean(getProperty("exitToLogin"));
    }

    /**
     * @return the central inventory location (setting inventoryLocation: its id), or null
     */
    public Location getInventoryLocation() {
        return HibDAOFactory.getLocationDAO().get(getProperty("inventoryLocation"));
    }
}
