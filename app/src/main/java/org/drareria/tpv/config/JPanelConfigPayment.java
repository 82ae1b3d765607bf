package org.drareria.tpv.config;

/**
 * The payment settings. Gateways names the card gateways the setting payment.gateway can select.
 */
public class JPanelConfigPayment {

    public enum Gateways {
        OPI, CREDIT
    }
}
