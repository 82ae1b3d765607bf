package org.drareria.format;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * How the program shows values as text, in the default locale. Each format is shared, so
 * formatValue is synchronized.
 */
public class Formats {

    public static final Formats STRING = new Formats(null);
    public static final Formats INT = new Formats(NumberFormat.getIntegerInstance());
    /** a number with two decimals and no grouping: 1234.5 gives "1234.50" (or "1234,50") */
    public static final Formats DOUBLE2 = new Formats(halfUp(new DecimalFormat("0.00")));
    public static final Formats CURRENCY = new Formats(halfUp(NumberFormat.getCurrencyInstance()));
    /** a fraction as percent: 0.21 gives "21%" */
    public static final Formats PERCENT = new Formats(percent());
    public static final Formats DATE = new Formats(DateFormat.getDateInstance());
    public static final Formats TIMESTAMP = new FormatsTIMESTAMP();
    public static final Formats HOURMIN = new Formats(new SimpleDateFormat("HH:mm"));

    private final Format m_format;

    protected Formats(Format format) {
        m_format = format;
    }

    /**
     * @return the value as text, "" for null
     */
    public synchronized String formatValue(Object value) {
        if (value == null) {
            return "";
        }
        return m_format == null ? value.toString() : m_format.format(value);
    }

    private static NumberFormat halfUp(NumberFormat format) {
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    private static NumberFormat percent() {
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMaximumFractionDigits(2);
        return format;
    }

    /**
     * Date and time.
     */
    public static class FormatsTIMESTAMP extends Formats {

        private FormatsTIMESTAMP() {
            super(DateFormat.getDateTimeInstance());
        }
    }
}
