package org.drareria.tpv.scanpal2;

/**
 * A hand scanner the till reads products from. No scanner is joined to the till yet, and nothing
 * asks one for anything.
 */
public interface DeviceScanner {
}
