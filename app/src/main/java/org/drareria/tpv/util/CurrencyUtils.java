package org.drareria.tpv.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding and comparing of money amounts.
 */
public class CurrencyUtils {

    private CurrencyUtils() {
    }

    /**
     * Rounds half up to a multiple of the given number of cents: 1 rounds to the cent, 5 to
     * 0.05 (10.72 gives 10.70), 100 to whole units.
     */
    public static double round(double value, int cent) {
        BigDecimal step = BigDecimal.valueOf(cent).movePointLeft(2);
        return BigDecimal.valueOf(value).divide(step, 0, RoundingMode.HALF_UP).multiply(step).doubleValue();
    }

    /**
     * Compares two amounts to the cent, so 0.1 + 0.2 equals 0.3.
     *
     * @return less than, equal to or greater than 0 as a is less than, equal to or greater than b
     */
    public static int compare(double a, double b) {
        return BigDecimal.valueOf(a).setScale(2, RoundingMode.HALF_UP)
                .compareTo(BigDecimal.valueOf(b).setScale(2, RoundingMode.HALF_UP));
    }
}
