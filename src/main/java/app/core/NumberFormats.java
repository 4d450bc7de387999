/*
 * Rounds a double to a given number of decimal places and pads the fraction with zeros to that
 * width.
 */
package app.core;

public abstract class NumberFormats {

    public static final String formatDecimal(double value, int places) {
        // For example, 2.456 with 2 places gives 245.6, which rounds to 246, and 246 / 100 is
        // 2.46. The value 2.5 stays 2.5 and is padded later to 2.50.
        double rounded = kotlin.math.MathKt.roundToLong(value * Math.pow(10.0, places)) / Math.pow(10.0, places);
        StringBuilder result = new StringBuilder();
        result.append(rounded);
        // The text after the first dot, or null if there is none.
        String decimalString = kotlin.collections.CollectionsKt.getOrNull(kotlin.text.StringsKt.split(String.valueOf(rounded), new String[]{"."}, false, 0), 1);

        int decimalLength = 0;
        if (decimalString != null) {
            decimalLength = decimalString.length();
        }
        // Pad with trailing zeros up to the requested number of places
        if (decimalLength < places) {
            String padding = kotlin.text.StringsKt.repeat("0", places - decimalLength);
            result.append(padding);
        }

        return result.toString();
    }
}
