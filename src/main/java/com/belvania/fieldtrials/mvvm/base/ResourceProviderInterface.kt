/*
 * Abstraction over string and color resources and device and app info, so callers depend on it
 * instead of a Context.
 */
package com.belvania.fieldtrials.mvvm.base

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

interface ResourceProviderInterface {
    fun getString(@StringRes resId: Int): String

    fun getString(@StringRes resId: Int, vararg formatArguments: Any): String

    fun getColor(@ColorRes resId: Int): Int

    fun getDeviceId():String

    fun getAppVersion():String?

}
