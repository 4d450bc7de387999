package com.belvania.fieldtrials.utils;

import android.text.TextUtils;

import com.google.common.base.Objects;

public class ObjectUtils {
    /**
     * A simple wrapper around {@link Objects#equal(Object, Object)} with special treatment of
     * empty strings. Any empty string will be treated as `null`.
     */
    public static boolean equal(Object a, Object b) {
        // Only String arguments are changed, so equal("", null) is true.
        if (a instanceof String && TextUtils.isEmpty((String) a))
            a = null;
        if (b instanceof String && TextUtils.isEmpty((String) b))
            b = null;
        return Objects.equal(a, b);
    }
}
