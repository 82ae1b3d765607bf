package org.drareria.tpv.modifier;

import org.drareria.resources.AppConfig;

/**
 * The named timers a modifier can refer to with cron="Timer.&lt;name&gt;". Each is the setting of
 * that name holding a cron expression (see CronExpression), or several joined with ';'; for
 * example Timer.HappyHour=* * 17-18 ? * MON-FRI.
 */
public class ModifierTimers {

    /**
     * @return the timer's cron expression, or "" for a timer that is not set
     */
    public String getCronExpression(String name) {
        return AppConfig.getInstance().getProperty(name);
    }
}
