/*
 * Converts dp and sp to pixels with the app's display density, e.g. 16 dp at density 2 gives 32
 * px; sp uses the scaled density, which includes the user's font size.
 */
package com.belvania.fieldtrials.utils;

import com.belvania.fieldtrials.FieldTrialsApplication;

public class UnitUtils {
    public static float dpToPx(float dp) {
        return dp * FieldTrialsApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    public static float spToPx(float sp) {
        return sp * FieldTrialsApplication.getInstance().getResources().getDisplayMetrics().scaledDensity;
    }
}
