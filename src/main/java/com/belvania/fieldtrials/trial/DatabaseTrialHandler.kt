/*
 * Removes old local data one entity type at a time, using the keepTrials list to say which trials'
 * data to keep. A fixed, ordered table pairs each entity class with a delete strategy.
 * deleteOldData walks that table and hands the keep-list, the class and the strategy to the
 * injected SyncableDataDeleteHandler, which does the actual deleting. The handler decides what
 * ClearAll and KeepUnchanged do; this class supplies only the order and the pairing. An entity
 * class missing from the table is never passed to the handler.
 */
package com.belvania.fieldtrials.trial

import com.belvania.fieldtrials.backend.db.models.AttributeChoice
import com.belvania.fieldtrials.backend.db.models.AttributeChoiceList
import com.belvania.fieldtrials.backend.db.models.AttributeMeta
import com.belvania.fieldtrials.backend.db.models.CropVariety
import com.belvania.fieldtrials.backend.db.models.Customer
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.DimensionMeta
import com.belvania.fieldtrials.backend.db.models.Group
import com.belvania.fieldtrials.backend.db.models.MMLimitTo
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture
import com.belvania.fieldtrials.backend.db.models.MeasurementType
import com.belvania.fieldtrials.backend.db.models.Partner
import com.belvania.fieldtrials.backend.db.models.Plot
import com.belvania.fieldtrials.backend.db.models.Rule
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation
import com.belvania.fieldtrials.backend.db.models.Site
import com.belvania.fieldtrials.backend.db.models.StaffPermission
import com.belvania.fieldtrials.backend.db.models.Tenant
import com.belvania.fieldtrials.backend.db.models.Treatment
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.TrialCustomer
import com.belvania.fieldtrials.backend.db.models.TrialCustomerDimension
import com.belvania.fieldtrials.backend.db.models.TrialDocument
import com.belvania.fieldtrials.backend.db.models.TrialLimitTo
import com.belvania.fieldtrials.backend.db.models.Unit
import com.belvania.fieldtrials.backend.db.models.UnitSystem
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.sync.response.SyncableDataDeleteHandler
import com.belvania.fieldtrials.sync.response.SyncableDataDeleteStrategy

/**
 * Holds no state other than the injected delete handler and the fixed strategy table, so each call
 * makes the same sequence of delete calls.
 */
class DatabaseTrialHandler(private val deleteHandler: SyncableDataDeleteHandler) : TrialHandler {
    /**
     * Thirty-three entries: sixteen map to ClearAll and seventeen to KeepUnchanged. A
     * LinkedHashMap is used because iteration must follow insertion order, and a plain HashMap
     * would not keep that order. A new entity type needs an entry here, placed where its deletion
     * should happen relative to the others. A duplicate key would replace the earlier strategy but
     * keep the earlier position.
     */
    private val deleteStrategyMap: LinkedHashMap<Class<*>, SyncableDataDeleteStrategy> = linkedMapOf<Class<*>, SyncableDataDeleteStrategy>(
        // Entries are processed in insertion order, so entities are deleted in the order listed here
        Tenant::class.java to SyncableDataDeleteStrategy.ClearAll,
        UnitSystem::class.java to SyncableDataDeleteStrategy.ClearAll,
        Unit::class.java to SyncableDataDeleteStrategy.ClearAll,
        Group::class.java to SyncableDataDeleteStrategy.ClearAll,
        CropVariety::class.java to SyncableDataDeleteStrategy.ClearAll,
        TrialLimitTo::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        Dimension::class.java to SyncableDataDeleteStrategy.ClearAll,
        DimensionMeta::class.java to SyncableDataDeleteStrategy.ClearAll,
        MeasurementChoice::class.java to SyncableDataDeleteStrategy.ClearAll,
        MeasurementType::class.java to SyncableDataDeleteStrategy.ClearAll,
        Site::class.java to SyncableDataDeleteStrategy.ClearAll,
        TrialCustomer::class.java to SyncableDataDeleteStrategy.ClearAll,
        Customer::class.java to SyncableDataDeleteStrategy.ClearAll,
        Partner::class.java to SyncableDataDeleteStrategy.ClearAll,
        AttributeChoice::class.java to SyncableDataDeleteStrategy.ClearAll,
        AttributeChoiceList::class.java to SyncableDataDeleteStrategy.ClearAll,
        AttributeMeta::class.java to SyncableDataDeleteStrategy.ClearAll,
        DDMLimitTo::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        MMLimitTo::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        Plot::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        BrameTor::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        BrameTorPicture::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        DatasetDimensionMeta::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        Rule::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        Dataset::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        Trial::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        TrialCustomerDimension::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        ScheduledVisitObservation::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        ScheduledVisit::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        TrialDocument::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        StaffPermission::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        Treatment::class.java to SyncableDataDeleteStrategy.KeepUnchanged,
        TraitAction::class.java to SyncableDataDeleteStrategy.KeepUnchanged
        )

    /**
     * Makes one delete call per table entry and passes the same keepTrials list each time. An
     * empty list is forwarded unchanged, and the handler decides what that removes.
     */
    override fun deleteOldData(keepTrials: List<String>) {
        // If a delete call throws, the loop stops there: classes earlier in the table are already
        // handled, later ones are never reached, and the exception goes up to the caller, as the
        // interface's @Throws allows.
        deleteStrategyMap.forEach { (cls, strategy) ->
            deleteHandler.delete(keepTrials, cls, strategy)
        }
    }
}
