/*
 * Each method turns both doubles into BigDecimal through Double.toString, which keeps the short
 * decimal text such as 0.9 rather than the binary expansion. It then does the operation exactly
 * and converts the result back to double.
 */
package com.ralmerex.chotel.util;

import java.math.BigDecimal;

/**
 * Money arithmetic in decimal, so that sums such as 0.1 + 0.2 come out as 0.3.
 */
public class AmountCalculator {

    public static double add(double a, double b) {
        return new BigDecimal(Double.toString(a)).add(new BigDecimal(Double.toString(b))).doubleValue();
    }

    public static double subtract(double a, double b) {
        // For example 1.0 - 0.9 gives 0.1 here, where plain double subtraction gives
        // 0.09999999999999998.
        return new BigDecimal(Double.toString(a)).subtract(new BigDecimal(Double.toString(b))).doubleValue();
    }

    /** The gift for a top-up: the amount times the rule's rate. */
    public static double calculateGift(double amount, double addRate) {
        // The product is not rounded to cents: 33.33 times 0.15 gives 4.9995.
        return new BigDecimal(Double.toString(amount)).multiply(new BigDecimal(Double.toString(addRate))).doubleValue();
    }
}
