package com.belvania.fieldtrials.overview.filters.model

import android.content.SharedPreferences

import com.fasterxml.jackson.core.JsonProcessingException
import com.belvania.fieldtrials.utils.JSONUtils
import com.belvania.fieldtrials.utils.LogUtils

class PersistentFiltersStore constructor(private val sharedPreferences: SharedPreferences) : PersistentFiltersStoreInterface {

    override fun store(filters: PersistentFilters, trialId: String) {
        val edit = sharedPreferences.edit()

        try {
            // One entry per trial, keyed "filters-" plus the id, e.g. "filters-42".
            edit.putString("filters-$trialId", JSONUtils.mapper.writeValueAsString(filters))
        } catch (e: JsonProcessingException) {
            LogUtils.e("FILTERS", "couldn't save filters", e)
        }

        // Asynchronous write. If serialization failed, the editor holds no change and the previous
        // value stays.
        edit.apply()
    }

    override fun load(trialId: String): PersistentFilters {
        val json = sharedPreferences.getString("filters-$trialId", null)
            ?: return PersistentFilters()

        return try {
            JSONUtils.mapper.readValue(json, PersistentFilters::class.java)
        } catch (e: JsonProcessingException) {
            LogUtils.e("FILTERS", "couldn't load filters", e)
            // Corrupt stored JSON falls back to default filters, the same as a missing entry.
            PersistentFilters()
        }
    }
}
