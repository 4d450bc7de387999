/*
 * Stores a treatment read from JSON together with its links to factors. save writes the treatment
 * first, tied to a trial that carries only its id. It then adds one TreatmentFactor row per factor
 * id, each pointing at a DDMLimitTo that likewise carries only its id. The companion deletes
 * treatments through the DAO's trial-based deletion.
 */
package com.belvania.fieldtrials.sync.api.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo
import com.belvania.fieldtrials.backend.db.models.Treatment
import com.belvania.fieldtrials.backend.db.models.TreatmentFactor
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity
import app.sync.core.MetaCache

@JsonIgnoreProperties(ignoreUnknown = true)
class SyncTreatment(
    @JsonProperty("id") val id: Int,
    @JsonProperty("name") val name: String,
    @JsonProperty("control") val control: Boolean,
    @JsonProperty("disabled") val disabled: Boolean,
    @JsonProperty("optional") val optional: Boolean,
    @JsonProperty("order") val order: Int,
    @JsonProperty("trial_id") val trialId: Int,
    @JsonProperty("factors") val factors: List<Int>
) : SyncObject {

  override fun save(db: DatabaseOpenHelper, cache: MetaCache) {
    val treatmentDao = db.getDao(Treatment::class.java)

    // Built from the id alone, e.g. trialId 12 gives "12", so the treatment links to the trial by
    // key.
    val trial = Trial(
        trialId.toString()
                 )
    val treatment = Treatment(id.toString(), name, order, control, disabled, trial)

    // An existing treatment with this id is updated with the given name, order and flags.
    // It must exist before the factor rows refer to it.
    treatmentDao.createOrUpdate(treatment)

    val ddmDao =
      db.getDao(TreatmentFactor::class.java)

    // Each factor id yields one row, e.g. factors [3, 8] give rows pointing at "3" and "8". An
    // empty list stores only the treatment. Rows are written with create rather than
    // createOrUpdate.
    factors.map {
      val ddm = DDMLimitTo(
          it.toString()
                          )
      val tf = TreatmentFactor(
          treatment = treatment,
          ddmLimitTo = ddm
                              )
      tf
    }.forEach(ddmDao::create)
  }

  companion object {
    /**
     * Throws ClassCastException if the DAO does not implement DeletableByTrialEntity.
     */
    fun deletePreservingTrials(db: DatabaseOpenHelper, trialIdsToKeep: List<String>) {
      (db.getDao(Treatment::class.java) as DeletableByTrialEntity).deletePreservingTrials(trialIdsToKeep)
    }
  }
}
