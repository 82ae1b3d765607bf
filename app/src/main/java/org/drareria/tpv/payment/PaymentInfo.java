package org.drareria.tpv.payment;

/**
 * Additional information on a payment, for printing; not stored.
 */
public abstract class PaymentInfo {
}
