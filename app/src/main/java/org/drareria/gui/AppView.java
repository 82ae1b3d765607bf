/*
 * Interface through which application code reaches the running application's shared services: the
 * ticket and scanner devices, the database connection, the active cash register, the inventory
 * location, wait-cursor control, and moving to or from login. It extends AppProperties and also
 * hands out an AppProperties object through getProperties.
 */
package org.drareria.gui;

import java.sql.Connection;

import org.drareria.core.AppCore;
import org.drareria.hibernate.CashRegister;
import org.drareria.hibernate.Location;
import org.drareria.tpv.forms.AppProperties;
import org.drareria.tpv.printer.DeviceTicket;
import org.drareria.tpv.scanpal2.DeviceScanner;

public interface AppView extends AppProperties {

    public DeviceTicket getDeviceTicket();
    public DeviceScanner getDeviceScanner();

    public Connection getConnection();

    public AppProperties getProperties();

    /**
     * The active cash register record.
     */
    public CashRegister getActiveCash();

    /**
     * Central inventory location.
     */
    public Location getInventoryLocation();

    public void waitCursorBegin();
    public void waitCursorEnd();
    public void showLogin();
    public void exitToLogin();
    public AppCore getAppCore();
}
