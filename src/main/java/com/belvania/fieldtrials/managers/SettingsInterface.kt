/*
 * Declares the app's settings contract: last tenant, user, server URL and login provider, sync
 * timestamps and flags, marked temp files, picture-space and update-prompt values, plus keyed date
 * access and a tenant reset.
 */
package com.belvania.fieldtrials.managers

import com.belvania.fieldtrials.backend.db.models.Tenant
import com.belvania.fieldtrials.backend.db.models.User
import com.belvania.fieldtrials.mvvm.viewmodel.login.LoginProviderType
import java.util.Date

interface SettingsInterface{
    /**
     * Read-only, unlike every other property here, so callers cannot assign a tenant through this
     * interface.
     */
    val lastTenant : Tenant?
    var lastTenantSlug : String?
    var serverUrl : String?
    var loginProviderType: LoginProviderType?
    var lastUser : User?
    var lastTenantSelectiveSyncEnabled: Boolean
    var lastSuccessfulSync: Date?
    var lastSyncAttempt: Date?
    var initialSyncCompleted : Boolean
    var markedTempFiles : Set<String>?
    var maxPicturesSpace : Int
    var ignoreUpdateVersionCode : Int
    var showCopyAndFillWarning : Boolean

    fun setDate(key : String , date: Date)
    fun getDate(key : String) : Date?
    fun clearTenant()
}
