/*
 * Shows short toasts from either a literal string or a string resource id.
 */
package com.belvania.fieldtrials.utils;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Helper functions for dealing with UI changes.
 */
public class UIUtils {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, @StringRes int id) {
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    }
}
