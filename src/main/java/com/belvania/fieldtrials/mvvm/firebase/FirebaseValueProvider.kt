/*
 * Reads long and string values by key from Firebase Remote Config, using the default instance
 * unless another one is injected.
 */
package com.belvania.fieldtrials.mvvm.firebase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseValueProvider(private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()): ValueProviderInterface {

    override fun getLong(key: String): Long {
        return remoteConfig.getLong(key)
    }

    override fun getString(key: String): String {
        return remoteConfig.getString(key)
    }
}
