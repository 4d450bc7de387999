package com.belvania.fieldtrials.utils;

/**
 * Comparisons of nullable Double values such as coordinates.
 */
public final class DoubleUtils {

    private DoubleUtils() {
    }

    /**
     * True when both are null or both hold the same value (NaN equals NaN), as Double.equals
     * decides, so that it agrees with Double.hashCode.
     */
    public static boolean isEqual(Double a, Double b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Double.compare(a, b) == 0;
    }
}
