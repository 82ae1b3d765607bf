package org.drareria.logging;

import org.apache.log4j.Logger;

/**
 * The audit trail: events worth keeping apart from the program log, written to the log4j logger
 * "audit".
 */
public class AuditLogging {

    private static final Logger logger = Logger.getLogger("audit");
    private static AuditLogging m_instance;

    private AuditLogging() {
    }

    public static synchronized AuditLogging getInstance() {
        if (m_instance == null) {
            m_instance = new AuditLogging();
        }
        return m_instance;
    }

    public void traceMsg(String msg) {
        logger.info(msg);
    }
}
