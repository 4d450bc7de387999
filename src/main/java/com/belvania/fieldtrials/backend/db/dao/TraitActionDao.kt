/*
 * Stores trait actions whose type-specific settings sit in a JSON string column. save serialises
 * additionalProperties into additionalPropertiesJson before createOrUpdate. fetchByTrialId parses
 * that JSON back into SetValueProperties or PlaySoundProperties according to the action's type.
 * One shared ObjectMapper handles both directions, so field naming stays the same on write and
 * read.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.models.traitAction.PlaySoundProperties
import com.belvania.fieldtrials.backend.db.models.traitAction.SetValueProperties
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import app.sync.core.MetaCache as SyncCache
import com.j256.ormlite.support.ConnectionSource
import java.sql.SQLException

class TraitActionDao @Throws(SQLException::class) constructor(connectionSource: ConnectionSource, clazz: Class<TraitAction>) : BaseDao<TraitAction, String>(connectionSource, clazz), DeletableByTrialEntity, DatabaseSavableEntity<TraitAction> {

    companion object{
        private const val trialForeignKey = "trial_id"
        /**
         * Configured once and reused; with SNAKE_CASE, a property such as soundName is written and
         * read as sound_name.
         */
        val objectMapper = ObjectMapper()
            .apply {
                this.propertyNamingStrategy = PropertyNamingStrategy.SNAKE_CASE
        }
    }

    @Throws(SQLException::class)
    override fun deletePreservingTrials(trialIds: List<String>) {
        val queryBuilder = this.deleteBuilder()
        queryBuilder.where().notIn(trialForeignKey, trialIds)
        queryBuilder.delete()
    }

    @Throws(JsonProcessingException::class, SQLException::class)
    override fun save(
        entity: TraitAction,
        database: DatabaseOpenHelper,
        cache: SyncCache
    ) {
        // When additionalProperties is null, the stored JSON string is left as it was rather than
        // cleared.
        entity.additionalProperties
            ?.let { objectMapper.writeValueAsString(it) }
            ?.let {
                entity.additionalPropertiesJson = it
            }
        this.createOrUpdate(entity)
    }


    fun fetchByTrialId(trialId: String): List<TraitAction> =
        this.queryBuilder()
            .apply {
                where().eq(trialForeignKey, trialId)
            }
            .query()
            .map {
                // A type other than set_value or play_sound throws, which fails the whole fetch
                // rather than skipping that row.
                val additionalProperties = when(it.type) {
                    "set_value" -> objectMapper.readValue(it.additionalPropertiesJson, SetValueProperties::class.java)
                    "play_sound" -> objectMapper.readValue(it.additionalPropertiesJson, PlaySoundProperties::class.java)
                    else -> throw IllegalArgumentException("Unknown type: ${it.type}")
                }

                // The queried entity is filled in place and returned, so each result carries both
                // the JSON string and its parsed object.
                it.apply {
                    this.additionalProperties = additionalProperties
                }
            }

}
