/*
 * Stand-in for the payment gateway's generated SOAP client, which can't be had here:
 * PosGatewayServiceLocator, which hands out the gateway port. There is no SOAP transport: the
 * port returned is the in-process stand-in gateway (org.drareria.heartland.stub.PosGatewayStub),
 * whichever endpoint address is set. The address is kept only for the log.
 */
package org.drareria.heartland.PosGateway.Exchange.Hps.PosGatewayService;

import org.apache.log4j.Logger;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosGatewayInterface;
import org.drareria.heartland.stub.PosGatewayStub;

public class PosGatewayServiceLocator {

    private static final Logger logger = Logger.getLogger(PosGatewayServiceLocator.class);

    /** The one port this locator serves. */
    private static final String PORT_NAME = "PosGatewayInterface";

    private String endpointAddress;

    /**
     * Sets the address of the named port. Only "PosGatewayInterface" is known; any other name is
     * refused with an IllegalArgumentException.
     */
    public void setEndpointAddress(String portName, String address) {
        if (!PORT_NAME.equals(portName)) {
            throw new IllegalArgumentException("Unknown port name: " + portName);
        }
        this.endpointAddress = address;
    }

    public PosGatewayInterface getPosGatewayInterface() {
        logger.debug("Using the in-process stand-in gateway for endpoint " + endpointAddress);
        return PosGatewayStub.getInstance();
    }
}
