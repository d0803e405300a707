/*
 * Passes straight through to AmountCalculator, so both classes give identical results for the same
 * arguments.
 */
package com.ralmerex.chotel.util;

/**
 * 金额的精确加减（由AmountCalculator计算）
 */
public class ArithUtil {

    public static double add(double v1, double v2) {
        return AmountCalculator.add(v1, v2);
    }

    public static double subtract(double v1, double v2) {
        return AmountCalculator.subtract(v1, v2);
    }
}
