package org.drareria.tpv.scale;

import de.arcasys.drareria_lib.scale.Dialog6;
import de.arcasys.drareria_lib.scale.Dialog6Result;
import de.arcasys.drareria_lib.scale.Exceptions.ScaleException;
import de.arcasys.drareria_lib.scale.Exceptions.ScaleFatalException;
import de.arcasys.drareria_lib.scale.Scale;
import de.arcasys.drareria_lib.scale.ScaleDialog6;

import org.drareria.resources.AppConfig;

/**
 * The scale the poll server reads: a ScaleDialog6 for scale type "dialog6", else a ScaleGeneric,
 * on the port of the settings scalePort (default /dev/ttyUSB0), scalePortSpeed and
 * scalePortFlowControl. readWeight and readPrecWeight give grams; getWeight of a Dialog 06 scale
 * gives its answer as it is.
 */
public class DeviceScale implements Scale, Dialog6 {

    private final Scale m_scale;

    public DeviceScale(String scaleType) throws ScaleFatalException {
        AppConfig config = AppConfig.getInstance();
        String port = config.getProperty("scalePort");
        String options = (port.isEmpty() ? "/dev/ttyUSB0" : port) + "," + config.getProperty("scalePortSpeed")
                + ",8,1,none," + config.getProperty("scalePortFlowControl");
        m_scale = "dialog6".equalsIgnoreCase(scaleType) ? new ScaleDialog6(options) : new ScaleGeneric(options);
    }

    @Override
    public Dialog6Result getWeight(Double price) throws ScaleException {
        return ((Dialog6) m_scale).getWeight(price);
    }

    @Override
    public Double readPrecWeight() throws ScaleFatalException {
        return m_scale.readPrecWeight() * 1000.0;
    }

    @Override
    public Double readWeight() throws ScaleFatalException {
        return Math.rint(readPrecWeight());
    }

    @Override
    public String getDeviceType() {
        return m_scale.getDeviceType();
    }

    @Override
    public void close() {
        m_scale.close();
    }

    @Override
    public void nullTare() {
        m_scale.nullTare();
    }

    @Override
    public String getRawOutput() {
        return m_scale.getRawOutput();
    }
}
