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
     * @return the gateway, or null for none
     */
    public static PaymentGateway getPaymentGateway(JPanelConfigPayment.Gateways gateway, AppConfig config) {
        if (gateway == JPanelConfigPayment.Gateways.OPI) {
            return new PaymentGatewayOPI(config);
        } else if (gateway == JPanelConfigPayment.Gateways.CREDIT) {
            return new PaymentGatewayCredit();
        }
        return null;
    }
}
