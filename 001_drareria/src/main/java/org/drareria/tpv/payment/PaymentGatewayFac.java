package org.drareria.tpv.payment;

import org.drareria.resources.AppConfig;
import org.drareria.tpv.config.JPanelConfigPayment;

/**
 * Makes the payment gateway a setting names.
 */
public class PaymentGatewayFac {

    private PaymentGatewayFac() {
    }

    /**
     * @return the gateway, or null if it is not available
     */
    public static PaymentGateway getPaymentGateway(JPanelConfigPayment.Gateways gateway, AppConfig config) {
        if (gateway == JPanelConfigPayment.Gateways.OPI) {
            return new PaymentGatewayOPI(config);
        } else if (gateway == JPanelConfigPayment.Gateways.CREDIT) {
            return new PaymentGatewayCredit();
        }
        // HEARTLAND: its transactions are called directly, it is no PaymentGateway
        return null;
    }
}
