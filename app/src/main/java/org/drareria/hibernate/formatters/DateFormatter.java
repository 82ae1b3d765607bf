package org.drareria.hibernate.formatters;

import java.util.Date;

import org.drareria.format.Formats;

/**
 * A date for templates, e.g. the printing time of scale labels ($date).
 */
public class DateFormatter {

    private final Date m_date;

    public DateFormatter(Date date) {
        m_date = date;
    }

    public String printDate() {
        return Formats.DATE.formatValue(m_date);
    }

    public String printTime() {
        return Formats.HOURMIN.formatValue(m_date);
    }
}
