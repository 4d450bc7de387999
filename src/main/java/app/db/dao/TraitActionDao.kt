/*
 * Stores trait actions and prunes those outside the kept trials. persistAll goes through
 * BatchSaver, which calls upgrade for each entity; upgrade casts the entity and hands it to
 * persistTraitAction. That method writes the action's additional properties as snake_case JSON
 * into a separate field, then calls createOrUpdate. The database and cache arguments are passed
 * along but not read here.
 */
package app.db.dao

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitActionProperties
import app.sync.core.MetaCache

internal class TraitActionDao(source: ConnectionSource, c: Class<TraitAction>) : BaseDao<TraitAction, String>(source, c), Pruner, UpgradeCallback {

    companion object {
        private val objectMapper: ObjectMapper = ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
        const val BATCH_SIZE: Int = 8
    }

    override fun prune(trialIds: List<String>) {
        val builder = deleteBuilder()
        builder.where().notIn("trial_id", trialIds)
        builder.delete()
    }

    override fun upgrade(entity: Any, database: DatabaseOpenHelper, cache: MetaCache) {
        persistTraitAction(entity as TraitAction, database, cache)
    }

    fun persistTraitAction(entity: TraitAction, database: DatabaseOpenHelper, cache: MetaCache) {
        val props: TraitActionProperties? = entity.additionalProperties
        // When the properties are null, the JSON field keeps whatever value the entity already
        // had.
        if (props != null) {
            entity.additionalPropertiesJson = objectMapper.writeValueAsString(props)
        }
        createOrUpdate(entity)
    }

    fun persistAll(entities: List<TraitAction>, database: DatabaseOpenHelper, cache: MetaCache) {
        BatchSaver.saveAll(this, entities, database, cache)
    }

}
