package org.drareria.tpv.util;

import java.text.ParseException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

/**
 * A cron expression telling the moments a modifier or special price is in force: six or seven
 * fields separated by blanks, "second minute hour day-of-month month day-of-week [year]". A field
 * is "*" or "?" (any value) or a comma list of values ("5"), ranges ("8-17") and steps ("0/15",
 * "8-18/2"). Months are 1-12 or JAN-DEC, days of the week 1-7 or SUN-SAT (1 is
 * Sunday). For example "* * 17-18 ? * MON-FRI" is every moment from 17:00 to 18:59 on weekdays.
 * The cron letters L, W and # are not supported.
 */
public class CronExpression {

    private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG",
        "SEP", "OCT", "NOV", "DEC"};
    private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    private static final int[] MIN = {0, 0, 0, 1, 1, 1, 1970};
    private static final int[] MAX = {59, 59, 23, 31, 12, 7, 2199};

    private final BitSet[] m_fields;

    public CronExpression(String expression) throws ParseException {
        String[] parts = expression.trim().toUpperCase().split("\\s+");
        if (parts.length < 6 || parts.length > 7) {
            throw new ParseException("A cron expression has 6 or 7 fields: " + expression, 0);
        }
        m_fields = new BitSet[parts.length];
        for (int i = 0; i < parts.length; i++) {
            m_fields[i] = parseField(parts[i], i);
        }
    }

    /**
     * @return true if the date, to the second, is one of the expression's moments
     */
    public boolean isSatisfiedBy(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int[] values = {cal.get(Calendar.SECOND), cal.get(Calendar.MINUTE), cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_WEEK),
            cal.get(Calendar.YEAR)};
        for (int i = 0; i < m_fields.length; i++) {
            if (!m_fields[i].get(values[i])) {
                return false;
            }
        }
        return true;
    }

    private BitSet parseField(String field, int index) throws ParseException {
        String f = field;
        if (index == 4) {
            f = replaceNames(f, MONTHS);
        } else if (index == 5) {
            f = replaceNames(f, DAYS);
        }
        if (f.matches(".*[LW#].*")) {
            throw new UnsupportedOperationException("L, W and # are not supported: " + field);
        }

        BitSet values = new BitSet();
        for (String item : f.split(",", -1)) {
            String range = item;
            int step = 1;
            int slash = item.indexOf('/');
            if (slash >= 0) {
                range = item.substring(0, slash);
                step = parseNumber(item.substring(slash + 1), field);
            }
            int from;
            int to;
            int dash = range.indexOf('-');
            if ("*".equals(range) || "?".equals(range)) {
                from = MIN[index];
                to = MAX[index];
            } else if (dash >= 0) {
                from = parseNumber(range.substring(0, dash), field);
                to = parseNumber(range.substring(dash + 1), field);
            } else {
                from = parseNumber(range, field);
                to = slash >= 0 ? MAX[index] : from;
            }
            if (from < MIN[index] || to > MAX[index] || from > to || step < 1) {
                throw new ParseException("Value out of range in cron field: " + field, 0);
            }
            for (int v = from; v <= to; v += step) {
                values.set(v);
            }
        }
        return values;
    }

    private static String replaceNames(String field, String[] names) {
        String f = field;
        for (int i = 0; i < names.length; i++) {
            f = f.replace(names[i], String.valueOf(i + 1));
        }
        return f;
    }

    private static int parseNumber(String s, String field) throws ParseException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ParseException("Not a number in cron field: " + field, 0);
        }
    }
}
