/*
 * Stores an attribute choice list read from JSON. save builds the list row and one choice row per
 * entry, ties each choice to the list, and writes them all through their DAOs. The companion
 * removes lists through the DAO's trial-based deletion.
 */
package com.belvania.fieldtrials.sync.api.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.models.AttributeChoice
import com.belvania.fieldtrials.backend.db.models.AttributeChoiceList
import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity
import app.sync.core.MetaCache

@JsonIgnoreProperties(ignoreUnknown = true)
class SyncAttributeChoiceList : SyncObject {

  lateinit var choices: List<SyncAttributeChoice>

  var id: Int = 0

  lateinit var name: String

  override fun save(db: DatabaseOpenHelper, cache: MetaCache) {
    val acLDao = db.getDao(AttributeChoiceList::class.java)
    val acDao = db.getDao(AttributeChoice::class.java)

    val acl = AttributeChoiceList(name)
    // Numeric ids become string keys, e.g. 7 becomes "7". Choice ids are converted the same way.
    acl.id = id.toString()

    val acs = choices.map {
      val ac = AttributeChoice(it.name, acl)
      ac.id = it.id.toString()
      ac
    }

    // The list is written before its choices, which reference it.
    acLDao.createOrUpdate(acl)
    acs.forEach { acDao.createOrUpdate(it) }
  }

  companion object {
    /**
     * Throws ClassCastException if the DAO does not implement DeletableByTrialEntity.
     */
    fun deletePreservingTrials(db: DatabaseOpenHelper, trialIdsToKeep: List<String>) {
      (db.getDao(AttributeChoiceList::class.java) as DeletableByTrialEntity).deletePreservingTrials(trialIdsToKeep)
    }
  }
}
