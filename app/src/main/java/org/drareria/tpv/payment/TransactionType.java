package org.drareria.tpv.payment;

/**
 * The kind of card transaction a PaymentInfoMagcard asks a gateway for.
 */
public enum TransactionType {
    /** authorise and book the amount at once */
    AUTH_CAPTURE,
    /** authorise only, for example to look up a credit */
    AUTH_ONLY,
    /** book an amount authorised before */
    CAPTURE_ONLY,
    /** pay an amount back */
    REFUND
}
