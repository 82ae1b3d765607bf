package org.drareria.fiscal;

/**
 * The signature of a ticket as it is printed.
 */
public interface SignatureFormatter {

    public String getSignature();
}
