/*
 * Implements ResourceProviderInterface by delegating to the Context it holds. Callers read
 * strings, colors, an InstanceID identifier and the version code without holding a Context
 * themselves.
 */
package com.belvania.fieldtrials.mvvm.base

import android.content.Context
import android.content.pm.PackageManager

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.google.android.gms.iid.InstanceID

class ResourceProvider(private val context: Context) : ResourceProviderInterface {

    override fun getString(@StringRes resId: Int): String = context.getString(resId)

    override fun getString(@StringRes resId: Int, vararg formatArguments: Any): String = context.getString(resId, *formatArguments)
    
    override fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(context, resId)

    override fun getDeviceId():String= InstanceID.getInstance(context).id

    /**
     * Returns versionCode as text, so 42 becomes "42"; the result is null if the package lookup
     * throws NameNotFoundException.
     */
    override fun getAppVersion(): String? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
        }catch(e: PackageManager.NameNotFoundException){
            null
        }
    }
}
