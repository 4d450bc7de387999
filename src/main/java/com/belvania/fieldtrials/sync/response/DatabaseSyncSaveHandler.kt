package com.belvania.fieldtrials.sync.response

import com.fasterxml.jackson.core.JsonProcessingException
import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.models.AttributeMetaModel
import com.elberix.evrivel.quicktrialscore.models.CountryModel
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.toAttributeMetaModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.toCountryModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.toDatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.toDatasetModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.toDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.toBrameTorModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.toScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.toScheduledVisitObservationModel
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.dao.TraitActionDao
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toTraitAction
import com.belvania.fieldtrials.sync.SyncCache
import com.belvania.fieldtrials.utils.Dao

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.sql.SQLException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DatabaseSyncSaveHandler(
    private val database: DatabaseOpenHelper,
    private val derivedTraitManager: DerivedTraitManager,
    private val countryViewModel: CountryViewModel,
    private val scope: CoroutineScope,
) : SyncSaveHandler {
    @Throws(JsonProcessingException::class, SQLException::class)
    override fun save(response: SyncDataResponse.SyncDataWithSyncBackResponse) {
        // Trials listed as unchanged seed this cache; only the dimension, trait action, fact,
        // extra and plot saves below receive it.
        val cache = SyncCache(response.unchangedTrials)

        // Entities are written one at a time in this fixed order. save opens no transaction of its
        // own, so an exception ends the sequence there and earlier rows stay written.
        run {
            response.tenant.save(database)
        }
        response.unitSystems.forEach {
            it.save(database)
        }
        response.units.forEach {
            it.save(database)
        }
        response.groups.forEach {
            it.save(database)
        }
        response.trials.forEach {
            it.save(database)
        }
        response.dimensionMetas.forEach {
            it.save(database)
        }
        response.datasets.forEach {
            it.save(database)
        }
        response.datasetDimensionMetas.forEach {
            it.save(database)
        }
        response.attributeChoiceList.forEach {
            it.save(database)
        }
        response.attributeMetas.forEach {
            it.save(database)
        }
        response.dimensions.forEach {
            it.save(database, cache)
        }
        response.measurementMetas.forEach {
            it.save(database)
        }
        response.brameTorPictures.forEach {
            it.save(database)
        }
        response.measurementTypes.forEach {
            it.save(database)
        }
        response.measurementChoices.forEach {
            it.save(database)
        }
        response.cropVarieties.forEach {
            it.save(database)
        }
        response.scheduledVisits.forEach {
            it.save(database)
        }
        response.scheduledVisitObservations.forEach {
            it.save(database)
        }
        response.trialDocuments.forEach {
            it.save(database)
        }
        response.partners.forEach {
            it.save(database)
        }
        response.customers.forEach {
            it.save(database)
        }
        response.sites.forEach {
            it.save(database)
        }
        response.trialCustomers.forEach {
            it.save(database)
        }
        response.permissions.forEach {
            it.save(database)
        }
        (database.getDao(TraitAction::class.java) as TraitActionDao).let { dao ->
            response.traitActions.forEach {
                // The cast assumes getDao returns a TraitActionDao for this class. Each trait
                // action is mapped to its database model before it is saved.
                dao.save(it.toTraitAction(), database, cache)
            }
        }

        response.visits.forEach {
            it.save(database)
        }
        // Facts and extras are converted from response objects first, because the cache-aware save
        // is on the converted type.
        response.facts.forEach {
            val fact = it.toFact()
            fact.save(database, cache)
        }
        response.extras.forEach {
            val extra = it.toExtra()
            extra.save(database, cache)
        }
        response.plots.forEach {
            it.save(database, cache)
        }
        response.treatments.forEach {
            it.save(database)
        }

        // A null minimum version leaves the stored minimum unchanged.
        response.minimumAndroidAppVersion?.toInt()?.let { Dao.appState.setMinVersion(it) }

        // The lambda cannot throw a checked exception out of blockingSubscribe, so the error is
        // captured here and rethrown afterwards.
        var sqlException: SQLException? = null
        storeCountries(
            response.countries.map {
                it.toCountryModel()
            }
        ).subscribeOn(Schedulers.io())
            .blockingSubscribe(
                { },
                {
                    // Only the message is carried over, so callers still see an SQLException
                    // whatever failed in the country update.
                    sqlException = SQLException(it.message)
                }
            )

        // Derived-trait tables are built only after countries were stored without error.
        if (sqlException != null) throw sqlException as SQLException
        storeDerivedTraitData(
            response.datasets.map { it.toDatasetModel() },
            response.measurementMetas.map { it.toBrameTorModel() },
            response.scheduledVisits.map { it.toScheduledVisitModel() },
            response.scheduledVisitObservations.map { it.toScheduledVisitObservationModel() },
            response.dimensionMetas.map { it.toDimensionMetaModel() },
            response.attributeMetas.map { it.toAttributeMetaModel() },
            response.datasetDimensionMetas.map { it.toDatasetDimensionMetaModel() },
        )
    }

    /**
     * The Completable finishes when the launched coroutine does, which lets save block on a
     * suspending update. After onError, the later onComplete is dropped by the emitter.
     */
    private fun storeCountries(countries: List<CountryModel>) = Completable.create { emitter ->
        scope.launch {
            val result = countryViewModel.updateAllCountries(countries)
            result.throwableOrNull?.let {
                emitter.onError(it)
            }
            emitter.onComplete()
        }
    }

    private fun storeDerivedTraitData(
        datasetModels: List<DatasetModel>,
        brameTorModels: List<BrameTorModel>,
        scheduledVisitModels: List<ScheduledVisitModel>,
        scheduledVisitObservationModels: List<ScheduledVisitObservationModel>,
        dimensionMetaModels: List<DimensionMetaModel>,
        attributeMetaModels: List<AttributeMetaModel>,
        datasetDimensionMetaModels: List<DatasetDimensionMetaModel>,
    ) {
        // This is launched and not awaited: save returns before the formulas are parsed, and
        // failures in there do not reach the caller of save.
        scope.launch {
            // runBlocking holds the launched coroutine's thread until the table creation returns.
            runBlocking {
                derivedTraitManager.parseFormulasAndCreateTables(
                    datasetModels,
                    brameTorModels,
                    scheduledVisitModels,
                    scheduledVisitObservationModels,
                    dimensionMetaModels,
                    attributeMetaModels,
                    datasetDimensionMetaModels,
                )
            }
        }
    }
}
