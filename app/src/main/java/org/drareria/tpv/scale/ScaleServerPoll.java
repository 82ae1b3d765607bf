/*
 * Polls a scale in an endless loop and prints a barcode label through Velocity templates and a
 * TicketParser whenever a new weight is judged final. Dialog6 scales print on every change of
 * weight above a zero threshold. Other scales go through a state machine that needs a run of zero
 * readings and then a run of equal readings before printing. doLoop and isAlive synchronize on the
 * same object: the loop releases the monitor only while it waits between polls, which is when
 * isAlive can clear and later read the shared liveness flag. The "test" property suppresses all
 * printing, and the "fake" property keeps the loop from starting.
 */
package org.drareria.tpv.scale;

import com.google.common.io.Files;

import de.arcasys.drareria_lib.resources.Dialog6Config;
import de.arcasys.drareria_lib.scale.Dialog6;
import de.arcasys.drareria_lib.scale.Dialog6Result;
import de.arcasys.drareria_lib.scale.Exceptions.ScaleException;
import de.arcasys.drareria_lib.scale.Exceptions.ScaleFatalException;
import de.arcasys.drareria_lib.scale.Scale;
import de.arcasys.drareria_lib.scale.ScaleDialog6;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Date;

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

public class ScaleServerPoll implements ScaleServer {

    /**
     * Consecutive zero readings seen in POLLING; reaching ZERO_VALUES arms the server for the next
     * product.
     */
    private int m_stableZeroValues = 0;
    /**
     * Consecutive equal readings in SCANNNING; reaching STABLE_VALUES prints a label.
     */
    private int m_stableValues = 0;
    /**
     * Previous reading, compared with the next one to detect a change (Dialog6) or stability
     * (other scales).
     */
    private Double m_lastValue = 0.0;

    private enum Status {
        POLLING, READY, SCANNNING
    }

    private Status m_scaleState;
    /**
     * Milliseconds the loop waits between readings; isAlive waits 100 ms longer.
     */
    private static final int m_pollRate = AppConfig.getInstance().scalePollRate();
    /**
     * Set on every loop pass and cleared by isAlive; a reading equal to weightStackEmpty sets it
     * false.
     */
    private boolean isAlive;
    private final TicketParser m_tp;
    private String m_barcodeFormat;
    private final int ZERO_VALUES = AppConfig.getInstance().getStableZeros();
    private final int STABLE_VALUES = AppConfig.getInstance().getStableValues();
    private final Scale m_deviceScale;
    private final Logger logger;
    private String m_printTemplate;
    private String m_logTemplate;
    private String m_initTemplate;
    private final String PRINTER_TEMPLATE = "/boot/scalevendor/Printer.Scale.xml";
    private final String LOG_TEMPLATE = "/boot/scalevendor/Printer.ScaleLog.xml";
    private final String INIT_TEMPLATE = "/boot/scalevendor/Printer.Init.xml";
    private final double weightStackEmpty = AppConfig.getInstance().weightStackEmpty();


    // Dialog6 specific
    private Double m_pollPrice;
    private boolean m_isDialog6;
    private Double m_zeroThreshold;

    
    public ScaleServerPoll() throws ScaleFatalException {
        m_deviceScale = new DeviceScale(AppConfig.getInstance().getScaleType());
        m_scaleState = Status.POLLING;
        isAlive = m_deviceScale != null;

        if ("true".equals(AppConfig.getInstance().getProperty("test"))) {
            // No ticket parser exists in test mode; every print path returns on the test property
            // before using m_tp.
            m_tp = null;
        } else {
            DeviceTicket deviceTicket = new DeviceTicket(AppConfig.getInstance());
            m_tp = new TicketParser(deviceTicket);
        }

        logger = Logger.getLogger(this.getClass().getName());

        initialize();
    }


    private void initialize() {

        // initialize scale specifics
        this.m_printTemplate = AppConfig.getInstance().getProperty("scalePrintTemplate");

        // Each empty template property falls back to the matching default path under
        // /boot/scalevendor.
        if (m_printTemplate.isEmpty()) {
            m_printTemplate = PRINTER_TEMPLATE;
        }

        m_logTemplate = AppConfig.getInstance().getProperty("scaleLogTemplate");

        if (m_logTemplate.isEmpty()) {
            m_logTemplate = LOG_TEMPLATE;
        }

        this.m_initTemplate = AppConfig.getInstance().getProperty("printerInitTemplate");

        if (m_initTemplate.isEmpty()) {
            m_initTemplate = INIT_TEMPLATE;
        }

        // Setting printerInitTemplate to NONE, in any letter case, skips printer initialisation.
        if (!"NONE".equals(m_initTemplate.toUpperCase())) {
            sendInitTemplate(m_initTemplate);
        }

        m_barcodeFormat = AppConfig.getInstance().getProperty("barcodeFormat");

        // Dialog6 mode is chosen by comparing the device's reported type name with the
        // ScaleDialog6 class name.
        m_isDialog6 = m_deviceScale.getDeviceType().equals(ScaleDialog6.class.getSimpleName());

        if (m_isDialog6) {
            
            m_pollPrice = Dialog6Config.getInstance().getPollPrice();
            m_zeroThreshold = Dialog6Config.getInstance().getZeroThreshold();
        }

        printLogTicket(AppLocal.getInstance().getIntString("message.scaleserverstarted"),
                m_logTemplate);
    }


    /**
     * Starts the polling loop unless the "fake" property is set.
     */
    @Override
    public void start() {

        if (!"true".equals(AppConfig.getInstance().getProperty("fake"))) {
            // The loop runs in the caller's thread and never returns, so start blocks unless the
            // fake property is set.
            doLoop();
        }
    }


    private synchronized void doLoop() {

        Double weight;

        // Each start begins in POLLING, so a run of zero readings is needed before the first
        // label.
        m_scaleState = Status.POLLING;
        m_lastValue = 0.0;

        while (true) {
            try {
                weight = getWeight();
                isAlive = Double.compare(weight, weightStackEmpty) != 0;

                // Dialog6 readings at or below the zero threshold go to the else branch, which
                // only records them, so lifting a product and putting the same weight back prints
                // again.
                if (weight != null && (!m_isDialog6 || weight > m_zeroThreshold)) {
                    
                    if (m_isDialog6) {

                        printActionDialog6(weight);

                    } else {

                        printAction(weight);
                    }

                    logger.debug("Print action performed: " + weight);
                } else {
                    // remember the weight so the next change can be detected
                    m_lastValue = weight;
                    logger.debug("Weight <= 0: ");
                }

                // wait releases the monitor for m_pollRate milliseconds so isAlive can run;
                // interruptions and scale errors are logged and the loop continues.
                this.wait(m_pollRate);

            } catch (InterruptedException ex) {
                logger.warn("Interrupted Exception: " + ex.getMessage());
            } catch (ScaleException ex) {
                logger.error("Sacle error: " + ex.getMessage());
            }
        }
    }

    /**
     * Prints a label when the weight changes to a value
     * above the zero threshold.
     * 
     * @param weight
     */
    private void printActionDialog6(final Double weight) {

        // return when no weight
        if (weight == null) {
            return;
        }

        // compare weight to previously scaled weight
        if (Double.compare(weight, m_lastValue) != 0 && !(weight <= this.m_zeroThreshold)) {

            if ("true".equals(AppConfig.getInstance().getProperty("test"))) {
                logger.debug("Print test stable: ");
            } else {
                printScaleTicket(weight);
            }

            m_lastValue = weight;
            logger.debug("Weight printed: " + weight);
            return;
        }

        m_lastValue = weight;
    }


    /**
     * Prints a label once the weight is stable.
     * The weight is tracked using a state machine.
     * 
     * @param weight
     */
    private void printAction(Double weight) {

        if (weight == null) {
            return;
        }

        // With ZERO_VALUES and STABLE_VALUES both 3, readings 0, 0, 0 make the server READY. Then
        // 0.5 starts SCANNNING with a count of 1, and two more readings of 0.5 raise the count to
        // 3 and print. The server returns to POLLING, so the product must be removed before the
        // next label.
        switch (this.m_scaleState) {

            case POLLING:

                // count consecutive zero readings
                m_stableZeroValues = (weight == 0.0) ? ++m_stableZeroValues : 0;

                // enough zero readings: ready for the next product
                if (m_stableZeroValues == ZERO_VALUES) {

                    m_lastValue = 0.0;
                    m_stableZeroValues = 0;
                    m_scaleState = Status.READY;
                }

                break;

            case READY:

                // a product was placed on the scale: start checking for a stable weight
                if (weight > 0) {

                    m_scaleState = Status.SCANNNING;
                    m_stableValues = 1;
                    m_lastValue = weight;
                }

                break;

            case SCANNNING:

                // A changed reading sends the server back to READY with m_lastValue unchanged; the
                // next positive reading then starts a fresh count of one.
                if (Double.compare(m_lastValue, weight) == 0) {
                    ++m_stableValues;
                } else {
                    m_scaleState = Status.READY;
                }
                // Print-rule: weight has been steady for STABLE_VALUES readings
                if (m_stableValues == STABLE_VALUES && weight >= 0) {

                    if ("true".equals(AppConfig.getInstance().getProperty("test"))) {
                        logger.trace("Print stable: ");
                    } else {
                        printScaleTicket(weight);
                    }

                    logger.trace("Weight printed: " + weight);
                    m_scaleState = Status.POLLING;
                }

                break;
        }
    }


    /**
     * Builds an EAN-13 code from the format and value
     * and appends the check digit.
     *
     * @param format
     * @param value
     */
    public String makeEan13(String format, Integer value) {

        // The format must yield twelve digits; for example "%012d" with 1234 gives "000000001234",
        // and the check digit is appended to that.
        String ean12 = String.format(format, value);
        return ean12 + calcCheckDigit(ean12);
    }


    /**
     * @param sErrMessage
     * @param sTemplate
     */
    private void printLogTicket(String sErrMessage, String sTemplate) {

        // stop ticket printing on test
        if ("true".equals(AppConfig.getInstance().getProperty("test"))) {
            return;
        }

        // A missing or unreadable template is only logged and nothing is printed, as in the other
        // two print methods.
        String template = null;

        try {
            template = Files.toString(FileUtil.file(sTemplate), Charset.defaultCharset());
        } catch (IOException ex) {
            logger.warn("File Exception: " + ex.getMessage());
        }

        if (template == null) {
            logger.warn("Template not found: " + sTemplate);
        } else {
            try {

                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");

                script.put("message", sErrMessage);
                script.put("host", AppConfig.getInstance().getHost());
                // The log template can use message, host and date.
                script.put("date", new DateFormatter(new Date()));

                m_tp.printTicket(script.eval(template).toString());

            } catch (ScriptException ex) {

                logger.warn("Script Exception: " + ex.getMessage());

            } catch (TicketPrinterException ex) {

                logger.warn("Ticket Printer Exception: " + ex.getMessage());

            } catch (ClassCastException ex) {

                logger.warn("Calss Cast Exception: " + ex.getMessage());
            }
        }
    }


    /*
     * Inital printer setup
     */
    protected void sendInitTemplate(String sTemplate) {

        // stop ticket printing on test
        if ("true".equals(AppConfig.getInstance().getProperty("test"))) {
            return;
        }

        String template = null;

        try {
            template = Files.toString(FileUtil.file(sTemplate), Charset.defaultCharset());
        } catch (IOException ex) {
            logger.warn("File Exception: " + ex.getMessage());
        }

        if (template == null) {
            logger.warn("Template not found: " + sTemplate);
        } else {
            try {

                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                // The init template is evaluated without any variables.
                m_tp.printTicket(script.eval(template).toString());

            } catch (ScriptException ex) {

                logger.warn("Script Exception: " + ex.getMessage());

            } catch (TicketPrinterException ex) {

                logger.warn("Ticket Printer Exception: " + ex.getMessage());

            } catch (ClassCastException ex) {

                logger.warn("Calss Cast Exception: " + ex.getMessage());
            }

        }
    }


    /**
     * Check whether the scale-poller is still alive.
     * Waits one poll period and reports whether the poll loop
     * has set the flag again meanwhile.
     */
    @Override
    public synchronized boolean isAlive() {
        try {

            // The flag is cleared and the monitor released for one poll period plus 100 ms, so the
            // result is true only if doLoop set the flag again meanwhile.
            isAlive = false;

            this.wait(m_pollRate + 100);

        } catch (InterruptedException ex) {

            logger.warn("Interrupted Exception: " + ex.getMessage());
        }

        return isAlive;
    }


    @Override
    public ScaleServer.Type getType() {
        return ScaleServer.Type.POLL;
    }


    /**
     * 
     * @param weight
     */
    private void printScaleTicket(Double weight) {

        // stop ticket printing on test
        if ("true".equals(AppConfig.getInstance().getProperty("test"))) {
            return;
        }

        String template = null;

        try {
            template = Files.toString(FileUtil.file(this.m_printTemplate), Charset.defaultCharset());
        } catch (IOException ex) {
            logger.warn("File Exception: " + ex.getMessage(), ex);
        }

        if (template == null) {

            logger.warn("No template found.");
            return;
        }

        try {

            ScriptEngine script = ScriptFactory.getScriptEngine("velocity");

            // Converts kilograms to whole grams by shifting the decimal point and truncating:
            // 1.2345 becomes 1234.5 and then 1234.
            int gramms = BigDecimal.valueOf(weight).movePointRight(3).intValue();

            // The gram value is embedded in the EAN-13 barcode through the configured
            // barcodeFormat.
            script.put("barcode", makeEan13(this.m_barcodeFormat, gramms));
            script.put("weight", weight);
            script.put("host", AppConfig.getInstance().getHost());
            script.put("date", new DateFormatter(new Date()));

            m_tp.printTicket(script.eval(template).toString());
            logger.debug("Printed: " + gramms);

        } catch (ScriptException ex) {

            logger.warn("Script Exception: " + ex.getMessage());

        } catch (TicketPrinterException ex) {

            logger.warn("Ticket Printer Exception: " + ex.getMessage());

        } catch (ClassCastException ex) {

            logger.warn("Calss Cast Exception: " + ex.getMessage());
        }
    }


    /**
     * Calculates the checksumdigit for ean12
     * 
     * @param first12digits
     */
    private String calcCheckDigit(String first12digits) {
        
        char[] char12digits = first12digits.toCharArray();
        int[] weights = { 1, 3 };
        int sum = 0;

        // Digits at even indexes weigh 1 and those at odd indexes weigh 3; for "400638133393" the
        // sum is 89, and 10 - 9 = 1, so the check digit is 1.
        for (int i = 0; i < char12digits.length; i++) {

            sum += Character.getNumericValue(char12digits[i]) * weights[i % 2];
        }

        Integer checksum = (10 - (sum % 10));
        
        // A sum that is already a multiple of ten gives 10 here, which becomes 0; "000000000000"
        // therefore ends in 0.
        if (checksum == 10) {
            checksum = 0;
        }

        return checksum.toString();
    }


    /**
     * @throws ScaleException
     */
    private Double getWeight() throws ScaleException {

        Double dweight;

        if (m_isDialog6) {

            String fake_weight_string = AppConfig.getInstance().getProperty("fakeScaleWeight");

            Dialog6Result res;

            // A non-empty fakeScaleWeight property replaces the Dialog6 query with that fixed
            // weight and a zero total price.
            if (fake_weight_string.isEmpty()) {

                res = ((Dialog6) m_deviceScale).getWeight(m_pollPrice);

                // An error code other than "00" is logged with its localized text, but the
                // returned weight is still used.
                if (!"00".equals(res.getErrorCode())) {

                    logger.error(AppLocal.getInstance().getIntString("scale.dialog6error") + "\n"
                            + AppLocal.getInstance().getIntString(
                                    "scale.dialog6error_" + res.getErrorCode()));
                }
            } else {

                res = new Dialog6Result();
                res.setWeight(Double.parseDouble(fake_weight_string));
                res.setTotalPrice(0.0);
            }

            dweight = res.getWeight();

        } else {

            // For other scales, the value from readWeight is divided by 1000 here before use.
            dweight = m_deviceScale.readWeight() / 1000.0;
        }

        // Zero and negative readings are both reported as 0.0, which the POLLING state counts as
        // an empty scale.
        if (dweight <= 0.0) {

            return 0.0;
        }

        return dweight;
    }
}
