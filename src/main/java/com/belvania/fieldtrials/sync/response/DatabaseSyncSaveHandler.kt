/*
 * Writes a sync response into the local ORMLite database by turning each API model into its
 * database entity and saving it through that entity's DAO. DatabaseSyncSaveHandler.save goes
 * through the response lists in a fixed order. It passes one MetaCache, built from the response's
 * unchanged trials, to the steps for dimensions, trait actions, facts, extras and plots. After the
 * entity writes it stores the minimum app version, waits for countries to be stored through a
 * coroutine wrapped in an Rx Completable, and then starts derived-trait formula parsing without
 * waiting for it. The extension functions below map one API type each, mostly with createOrUpdate;
 * link rows are written with create.
 */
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
import app.sync.core.MetaCache
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.dao.TraitActionDao
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toTraitAction
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.sql.SQLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.j256.ormlite.dao.Dao
import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeChoiceListAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CropVarietyAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CustomerAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.GroupAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.TrialCustomerAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.UnitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.UnitSystemAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.stringRepresentation
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataDatasetAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataDatasetDimensionMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataDimensionMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataDocumentAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataLocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataMeasurementChoiceAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataBrameTorAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataBrameTorPictureAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataMeasurementTypeAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponseDimensionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponseExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponseFactAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponsePartnerAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponsePlotAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataScheduledVisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataScheduledVisitObservationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataSiteAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataSiteVisitPermissionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataTenantAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataTreatmentAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataTrialAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataVisitAPIModel
import com.belvania.fieldtrials.FieldTrialsApplication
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
import com.belvania.fieldtrials.backend.db.models.Extra
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.backend.db.models.Group
import com.belvania.fieldtrials.backend.db.models.MMLimitTo
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture
import com.belvania.fieldtrials.backend.db.models.MeasurementType
import com.belvania.fieldtrials.backend.db.models.Partner
import com.belvania.fieldtrials.backend.db.models.Plot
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
import com.belvania.fieldtrials.backend.db.models.Visit
import com.belvania.fieldtrials.mvvm.mapper.apitodata.toDate
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.setAttribute
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.setDimensions
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.setMeasurementFiles
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.setMeasurementUnits
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.setMeasurements
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toDate
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toFileURLString
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toUnitString
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toValidation
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toValueString
import java.util.UUID

/**
 * Saves a sync response through the database helper. The coroutine scope runs both the country
 * update and the derived-trait parsing, and the country view model and derived-trait manager are
 * called only from those two steps.
 */
class DatabaseSyncSaveHandler(
    private val database: DatabaseOpenHelper,
    private val derivedTraitManager: DerivedTraitManager,
    private val countryViewModel: CountryViewModel,
    private val scope: CoroutineScope,
) : SyncSaveHandler {
    /**
     * Steps run one after another on the calling thread, and any exception from a DAO call or a
     * mapper stops the rest. Rows that are referenced by id (tenant, unit systems, units, groups,
     * trials, metas) are saved before the rows that point at them. Dimensions and plots read metas
     * through the cache, which is handed the database, so the attribute metas and datasets saved
     * earlier in this call are already in place when those lookups run.
     */
    @Throws(JsonProcessingException::class, SQLException::class)
    override fun save(response: SyncDataResponse.SyncDataWithSyncBackResponse) {
        // One cache serves this whole call. It is shared by the dimension, trait action, fact,
        // extra and plot steps, so whatever it loads or records in one step stays visible to the
        // later ones.
        val cache = MetaCache(response.unchangedTrials)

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
        // Dimensions come after attribute metas because each attribute is placed by its
        // AttributeMeta's internalOrder, which is looked up through the cache.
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
                dao.save(it.toTraitAction(), database, cache)
            }
        }

        response.visits.forEach {
            it.save(database)
        }
        // Facts and extras are first mapped to entities with the helpers at the end of this file
        // and then saved with the cache.
        response.facts.forEach {
            val fact = it.toFact()
            fact.save(database, cache)
        }
        response.extras.forEach {
            val extra = it.toExtra()
            extra.save(database, cache)
        }
        // Plots are saved after facts and extras and before treatments. A plot refers to its
        // treatment only through an id stub, so the treatment row does not have to exist first.
        response.plots.forEach {
            it.save(database, cache)
        }
        response.treatments.forEach {
            it.save(database)
        }

        // A null version skips the update. Otherwise the value is converted with toInt before it
        // is stored in the app state.
        response.minimumAndroidAppVersion?.toInt()?.let { com.belvania.fieldtrials.utils.Dao.appState.setMinVersion(it) }

        // The error callback runs inside a lambda, so the failure is kept in this local var and
        // thrown after blockingSubscribe returns. Only the message is kept: any Throwable from the
        // country update comes out as an SQLException with the same message.
        var sqlException: SQLException? = null
        storeCountries(
            response.countries.map {
                it.toCountryModel()
            }
        ).subscribeOn(Schedulers.io())
            .blockingSubscribe(
                { },
                {
                    sqlException = SQLException(it.message)
                }
            )

        // Throwing here also skips the derived-trait step, so a failed country update leaves
        // derived-trait tables untouched for this sync.
        if (sqlException != null) throw sqlException as SQLException
        // The same response lists used for the entity writes are mapped again into core models for
        // the derived-trait manager. This call only launches the work, so save returns before any
        // formulas have been parsed.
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
     * Bridges the suspending country update into a Completable. The emitter is signalled from
     * inside the launched coroutine, so a subscriber that blocks waits until updateAllCountries
     * finishes.
     */
    private fun storeCountries(countries: List<CountryModel>) = Completable.create { emitter ->
        scope.launch {
            // A non-null throwable from the result becomes onError. The onComplete that always
            // follows has no effect after onError, because a Completable.create emitter ignores
            // signals after its first terminal event.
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
        // The launched coroutine blocks its own thread with runBlocking until
        // parseFormulasAndCreateTables returns. The caller of save is not held up.
        scope.launch {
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

/**
 * The tenant id is stored as a string. A null expirationDate is stored as null rather than
 * converted.
 */
fun SyncDataTenantAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<Tenant, *> = database.getDao(Tenant::class.java)
    dao.createOrUpdate(Tenant().also { model ->
        model.id = id.toString()
        model.name = name
        model.slug = slug
        model.isFreeTrial = isFreeTrial
        model.expirationDate = expirationDate?.toDate()
        model.siteHasLocation = hasSiteLocation
        model.allowPasswordLogin = allowLoginWithPassword
        model.selectiveTrialSyncEnabled = isSelectiveSyncEnabled
        model.isCountryAndRegionMandatoryForSite = isCountryAndRegionMandatoryForSite
    })
}

/**
 * Inserts the unit system, or replaces an existing row that has the same id.
 */
fun UnitSystemAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<UnitSystem, *> = database.getDao(UnitSystem::class.java)
    dao.createOrUpdate(UnitSystem().also { model ->
        model.id = id
        model.name = name
    })
}

/**
 * Only the unit system's id is known here. The UnitSystem stub carries that id as the foreign key.
 */
fun UnitAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<Unit, *> = database.getDao(Unit::class.java)
    dao.createOrUpdate(Unit().also { model ->
        model.id = id.toString()
        model.name = name
        model.description = description
        model.unitSystem = UnitSystem(unitSystemId)
        model.unitCategory = unitCategory
        model.conversionFactor = conversionFactor
        model.conversionOffset = conversionOffset
        model.deleted = isDeleted
    })
}

fun GroupAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<Group, *> = database.getDao(Group::class.java)
    dao.createOrUpdate(Group().also { model ->
        model.id = id
        model.name = name
    })
}

/**
 * Every dimension reference (stage, crop, cultivation, field preparation, irrigation) is an
 * id-only Dimension stub. The trial row is written before its customer-dimension links so that
 * those links can reference the same Trial instance.
 */
fun SyncDataTrialAPIModel.save(database: DatabaseOpenHelper) {
    val trialDao: Dao<Trial, *> = database.getDao(Trial::class.java)
    val trial = Trial().also { model ->
        model.id = id
        model.name = name
        model.code = code
        model.description = description
        model.state = state
        model.stage = stage
        model.stageDim = Dimension(stageId)
        model.crop = Dimension(cropId)
        model.cultivationType = Dimension(cultivationTypeId)
        model.fieldPreparationType = Dimension(fieldPreparationTypeId)
        model.irrigationType = Dimension(irrigationTypeId)
        model.plants = plants
        model.spaceBetweenRows = spaceBetweenRows
        model.spaceInsideRows = spaceInsideRows
        model.squareMetersPerPlot = squareMetersPerPlot
        model.rowsPerPlot = rowsPerPlot
        model.border = border
        model.fieldSelection = fieldSelection
        model.plotLength = plotLength
        model.plotWidth = plotWidth
        model.scheduledPlantingDate = scheduledPlantingDate?.toDate()
        model.unitSystem = UnitSystem(unitSystemId)
        model.skipDimensionSelection = shouldSkipDimensionSelection
        model.plotDesign = plotDesign
        model.enableBidirSync = isBidirectionalSyncEnabled
        model.disablePicturesFromGallery = disableSelectingPicturesFromGallery
        model.requiredLocationAccuracy = requiredLocationAccuracy
        model.warnLocationAccuracy = shouldShowLocationAccuracyWarning
        model.startingCorner = startingCorner
        model.walkOrder = walkingOrder
        model.customPlotNumbers = hasCustomPlotNumbers
        model.manualAllowCreateDimension = shouldAllowCreateDimension
        model.version = version
        model.permissionHash = permissionHash
        model.canEdit = canEdit
        model.shouldEnforceReasonForEditingObservations = shouldAskForChangeReason
        model.shouldShowWarningWhenRequiredMeasurementsNotEntered =
            shouldShowWarningForMissingMeasurements
    }
    trialDao.createOrUpdate(trial)

    val customerDimensionsDao: Dao<TrialCustomerDimension, *> =
        database.getDao(TrialCustomerDimension::class.java)
    // Links are inserted with create on every sync. Nothing here removes links from an earlier
    // sync, so whether a repeated id gives a second row depends on the table's keys.
    customerDimensions.forEach { id ->
        customerDimensionsDao.create(
            TrialCustomerDimension()
                .apply {
                    // The this. qualifier is needed because a bare trial would resolve to the
                    // local val, which shadows the link's own property.
                    this.trial = trial
                    dimension = Dimension(id)
                }
        )
    }
}

/**
 * Inserts or replaces the dimension meta by id. isDate is copied as sent.
 */
fun SyncDataDimensionMetaAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<DimensionMeta, *> = database.getDao(DimensionMeta::class.java)
    dao.createOrUpdate(DimensionMeta().also { model ->
        model.id = id
        model.name = name
        model.slug = slug
        model.isDate = isDate
    })
}

/**
 * The dataset points to its trial through an id stub, and the trial rows were saved earlier in
 * save.
 */
fun SyncDataDatasetAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<Dataset, *> = database.getDao(Dataset::class.java)
    dao.createOrUpdate(Dataset().also { model ->
        model.id = id
        model.name = name
        model.code = code
        model.imageResolutionWidth = imageResolutionWidth
        model.imageResolutionHeight = imageResolutionHeight
        model.order = order
        model.skipDimensionSelection = shouldSkipDimensionSelection
        model.forceSiteSelection = shouldForceSiteSelection
        model.canAddFact = canAddFact
        model.trial = Trial(trialId)
    })
}

/**
 * The meta row is written first so that every DDMLimitTo created below can point at the same
 * instance.
 */
fun SyncDataDatasetDimensionMetaAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<DatasetDimensionMeta, *> = database.getDao(DatasetDimensionMeta::class.java)
    val datasetDimensionMeta = DatasetDimensionMeta().also { model ->
        model.id = id
        model.dataset = Dataset(datasetId)
        model.dimensionMeta = DimensionMeta(dimensionMetaId)
        model.order = order
        model.internalOrder = internalOrder
        model.visibility = visibility
        model.useForPlot = shouldUseForPlot
        model.required = isRequired
        model.allowCreate = shouldAllowCreation
        model.trial = Trial()
    }
    dao.createOrUpdate(datasetDimensionMeta)

    // Each linked dimension becomes a DDMLimitTo row with the API id converted to a string. These
    // rows are inserted with create, not createOrUpdate.
    val ddmLimitDao: Dao<DDMLimitTo, *> = database.getDao(DDMLimitTo::class.java)
    linkedDimensions.forEach { apiModel ->
        ddmLimitDao.create(DDMLimitTo().apply {
            id = apiModel.id.toString()
            // this. is needed because the local val datasetDimensionMeta shadows the DDMLimitTo
            // property of the same name.
            this.datasetDimensionMeta = datasetDimensionMeta
            dimension = Dimension(apiModel.dimensionId)
            nameOverride = apiModel.nameOverride
            optional = apiModel.isOptional
        })
    }
}

fun AttributeChoiceListAPIModel.save(database: DatabaseOpenHelper) {
    val choiceListDao: Dao<AttributeChoiceList, *> =
        database.getDao(AttributeChoiceList::class.java)
    // Inside apply, a bare id would be the new list's own id. The this@save label reads the API
    // model's id instead.
    val choiceList = AttributeChoiceList(name).apply { id = this@save.id.toString() }
    choiceListDao.createOrUpdate(choiceList)

    // Each choice is inserted with create and points at the list instance saved just above.
    val attributesChoiceDao: Dao<AttributeChoice, String> =
        database.getDao(AttributeChoice::class.java)
    choices.forEach { choiceModel ->
        attributesChoiceDao.create(AttributeChoice().also { choice ->
            choice.id = choiceModel.id.toString()
            choice.name = choiceModel.name
            choice.choiceList = choiceList
        })
    }
}

/**
 * The dimension meta id and the optional choice list id are both turned into strings. When
 * choiceListId is null, choiceList is left unset.
 */
fun AttributeMetaAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<AttributeMeta, *> = database.getDao(AttributeMeta::class.java)
    dao.createOrUpdate(AttributeMeta().also { model ->
        model.id = id.toString()
        model.code = code
        model.name = name
        model.internalOrder = internalOrder
        model.type = type
        model.dimensionMeta = DimensionMeta(dimensionMetaId.toString())
        choiceListId?.let {
            model.choiceList = AttributeChoiceList().apply { id = it.toString() }
        }
    })
}

/**
 * The API attribute ids are first mapped to their metas through the cache. Each attribute value is
 * then written into the slot given by its meta's internalOrder. For example, an attribute whose
 * meta has internalOrder 3 is stored with setAttribute(3, its string representation).
 */
fun SyncDataResponseDimensionAPIModel.save(database: DatabaseOpenHelper, cache: MetaCache) {
    val dimensionDao: Dao<Dimension, UUID> = database.getDao(Dimension::class.java)
    val attributeMetas = attributes.map { it.id to cache.getAttributeMeta(database, it.id.toString()) }
        .toMap()

    val retrievedDimension = Dimension().also { dimension ->
        dimension.id = id
        dimension.name = name
        // A null anonymizedCode is stored as an empty string.
        dimension.anonymizedCode = anonymizedCode ?: ""
        dimension.createdTimestamp = createdTimestamp.toDate()
        dimension.state = "synced"
        dimension.dimensionMeta = DimensionMeta(dimensionMetaId)

        attributes.forEach { apiModel ->
            val order = (attributeMetas[apiModel.id] as? AttributeMeta)?.internalOrder ?: return@forEach
            dimension.setAttribute(order, apiModel.stringRepresentation())
        }
    }
    dimensionDao.createOrUpdate(retrievedDimension)
}

/**
 * One meta row plus two kinds of link rows. The BrameTor is written first so that both MMLimitTo
 * and TrialLimitTo rows can reference that instance.
 */
fun SyncDataBrameTorAPIModel.save(database: DatabaseOpenHelper) {
    val brameTorDao: Dao<BrameTor, *> = database.getDao(BrameTor::class.java)
    val mmLimitToDao: Dao<MMLimitTo, String> = database.getDao(MMLimitTo::class.java)
    val trialLimitToDao: Dao<TrialLimitTo, *> = database.getDao(TrialLimitTo::class.java)

    val brameTor = BrameTor().also { model ->
        model.id = id
        model.name = name
        model.code = code
        model.order = order
        model.dataset = Dataset(datasetId)
        // Each optional foreign key stays null when its id is absent.
        model.unit = unitId?.let { Unit(it) }
        model.dimensionMeta = dimensionMetaId?.let { DimensionMeta(it.toString()) }
        model.measurementType = measurementTypeId?.let { MeasurementType(it) }
        model.datasetDimensionMeta = datasetDimensionMetaId?.let { DatasetDimensionMeta(it.toString()) }
        model.internalOrder = internalOrder
        model.type = type
        model.helpText = help
        model.allowCreateDimension = shouldAllowCreatingDimension
        model.autoFill = shouldAutoFill
        model.useForPlantingDate = shouldUseForPlantingDate
        model.disableGpsPrecisionCheck = shouldDisableGPSPrecisionCheck
        model.derived = isDerived
        // File fields are blanked on every sync of a meta. Pictures are kept as separate
        // BrameTorPicture rows.
        model.fileName = ""
        model.filePublicURL = ""
        // This is true whenever derivedTraits is non-null, even if that value is empty.
        model.shouldBeCalculated = derivedTraits != null
        model.validation = validation.toValidation()
    }
    brameTorDao.createOrUpdate(brameTor)
    // Both link kinds are inserted with create for each id listed in the response.
    dimensionsToSelect.forEach { dimensionId ->
        mmLimitToDao.create(
            MMLimitTo()
                .apply {
                    // this. is needed because the local val brameTor shadows the MMLimitTo
                    // property.
                    this.brameTor = brameTor
                    dimension = Dimension(dimensionId)
                }
        )
    }
    trialLimitTos.forEach { dimensionId ->
        trialLimitToDao.create(
            TrialLimitTo(brameTor, Dimension(dimensionId))
        )
    }
}

/**
 * Pictures are saved as their own rows, each keyed to its meta by an id stub.
 */
fun SyncDataBrameTorPictureAPIModel.save(database: DatabaseOpenHelper) {
    val brameTorPictureDao: Dao<BrameTorPicture, String> =
        database.getDao(BrameTorPicture::class.java)
    brameTorPictureDao.createOrUpdate(BrameTorPicture().also { model ->
        model.id = id
        model.fileName = fileName
        model.filePublicURL = fileURL
        model.description = description
        model.brameTor = BrameTor(brameTorId)
    })
}

fun SyncDataMeasurementTypeAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<MeasurementType, *> = database.getDao(MeasurementType::class.java)
    dao.createOrUpdate(MeasurementType().also { model ->
        model.id = id
        model.name = name
        model.rating = isRating
    })
}

fun SyncDataMeasurementChoiceAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<MeasurementChoice, *> = database.getDao(MeasurementChoice::class.java)
    dao.createOrUpdate(MeasurementChoice().also { model ->
        model.id = id
        model.name = name
        model.value = value.toDouble()
        model.measurementType = MeasurementType(measurementTypeId)
        model.fileName = fileName ?: ""
        model.filePublicURL = fileURL ?: ""
    })
}

/**
 * Inserted with create. No id is set on the entity here; it holds only the two dimension
 * references.
 */
fun CropVarietyAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<CropVariety, UUID> = database.getDao(CropVariety::class.java)

    dao.create(CropVariety().apply {
        this.dimension = Dimension(dimensionId)
        this.crop = Dimension(cropId)
    })
}

/**
 * The scheduled visit id is turned into a string for the String-keyed DAO, and the trial is an id
 * stub.
 */
fun SyncDataScheduledVisitAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<ScheduledVisit, String> = database.getDao(ScheduledVisit::class.java)

    dao.createOrUpdate(ScheduledVisit().also { model ->
        model.id = id.toString()
        model.name = name
        model.code = code
        model.daysOffset = daysOffset
        model.daysAfterPlanting = daysAfterPlanting
        model.order = order
        model.nMinVisits = minimumNumberOfVisits
        model.nMaxVisits = maximumNumberOfVisits
        model.trial = Trial(trialId)
        // baseDateId names a BrameTor. It is converted to a string to match that key type.
        model.baseDate = BrameTor(baseDateId.toString())
        model.shouldShowDatePopup = shouldShowDatePopup
    })
}

/**
 * A join row between a scheduled visit and a meta, both given as id stubs.
 */
fun SyncDataScheduledVisitObservationAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<ScheduledVisitObservation, *> = database.getDao(ScheduledVisitObservation::class.java)
    dao.createOrUpdate(ScheduledVisitObservation().also { model ->
        model.id = id
        model.scheduledVisit = ScheduledVisit(scheduledVisitId)
        model.brameTor = BrameTor(brameTorId)
    })
}

/**
 * Stores the document's file and user file names and its MIME type against its trial.
 */
fun SyncDataDocumentAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<TrialDocument, String> = database.getDao(TrialDocument::class.java)
    dao.createOrUpdate(TrialDocument().also { model ->
        model.id = id
        model.fileName = fileName
        model.userFileName = userFileName
        model.mimeType = mimeType
        model.trial = Trial(trialId)
    })
}

/**
 * Inserts the partner or replaces the one with the same id.
 */
fun SyncDataResponsePartnerAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<Partner, UUID> = database.getDao(Partner::class.java)
    dao.createOrUpdate(Partner().also { model ->
        model.id = id
        model.name = name
    })
}

/**
 * The customer id is stored as a string.
 */
fun CustomerAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<Customer, String> = database.getDao(Customer::class.java)
    dao.createOrUpdate(Customer().also { model ->
        model.id = id.toString()
        model.name = name
    })
}

/**
 * A site uses its dimension's id as its own primary key. source is another Site given by sourceId,
 * and a null countryId stays null.
 */
fun SyncDataSiteAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<Site, UUID> = database.getDao(Site::class.java)
    dao.createOrUpdate(Site().also { model ->
        model.id = dimensionId
        model.dimension = Dimension(dimensionId)
        model.partner = Partner(partnerId)
        model.customer = Customer(customerId)
        model.source = Site(sourceId)
        model.countryId = countryId?.toInt()
        model.lat = latitude
        model.lng = longitude
    })
}

/**
 * Inserted with create, so each sync adds a row for every trial–customer pair sent.
 */
fun TrialCustomerAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<TrialCustomer, *> = database.getDao(TrialCustomer::class.java)
    dao.create(TrialCustomer().also { model ->
        model.customer = Customer(customerId)
        model.trial = Trial(trialId)
    })
}

/**
 * Both the permission id and the trial id are turned into strings to match the keys used when
 * those rows were saved.
 */
fun SyncDataSiteVisitPermissionAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<StaffPermission, *> = database.getDao(StaffPermission::class.java)
    dao.createOrUpdate(StaffPermission().also { model ->
        model.id = id.toString()
        model.trial = Trial(trialId.toString())
        model.site = Site(siteId)
        model.scheduledVisit = ScheduledVisit(scheduledVisitId)
    })
}

/**
 * historyId goes through UUID.fromString, so a malformed string throws and stops save. state is
 * set to "synced" for every visit received.
 */
fun SyncDataVisitAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<Visit, UUID> = database.getDao(Visit::class.java)
    dao.createOrUpdate(Visit().also { model ->
        model.id = id
        model.site = siteId?.let { Dimension(it) }
        model.scheduledVisit = ScheduledVisit(scheduledVisitId)
        model.date = date?.toDate()
        model.timestamp = timestamp.toDate()
        model.createdTimestamp = createdTimestamp.toDate()
        model.deleted = isDeleted
        model.historyId = historyId?.let { UUID.fromString(it) }
        model.state = "synced"
        model.markedCompleted = isCompleted
    })
}

/**
 * The treatment id is stored through toString. Plots and facts refer to treatments with
 * toInt().toString(), so those references are in integer-string form.
 */
fun SyncDataTreatmentAPIModel.save(database: DatabaseOpenHelper) {
    val dao: Dao<Treatment, *> = database.getDao(Treatment::class.java)
    dao.createOrUpdate(Treatment().also { model ->
        model.id = id.toString()
        model.name = name
        model.control = isControl
        model.disabled = isDisabled
        model.order = order
        model.trial = Trial(trialId.toString())
    })
}

/**
 * Saves one plot with its dimensions resolved against the trial's dataset from the cache. If the
 * cache has no dataset for the trial, the function returns without saving the plot.
 */
fun SyncDataResponsePlotAPIModel.save(database: DatabaseOpenHelper, cache: MetaCache) {
    val dao: Dao<Plot, *> = database.getDao(Plot::class.java)

    val masterDataset = cache.getDataset(database, trialId) ?: return
    // The map is keyed by the DimensionMeta id string. Each plot dimension's dimensionMetaId is
    // converted to a string below so the lookup can match. An unknown meta id passes null to
    // setDimension. The metas are the ones the cache fetched with their dimension metas (the
    // getter), not the dataset's raw foreign collection (the field of the same name).
    val datasetDimensionMetas = masterDataset.getDatasetDimensionMetas().associateBy { it.dimensionMeta.id }

    val retrievedPlot = Plot().also { plot ->
        plot.id = id
        plot.dataset = masterDataset
        plot.trial = Trial(trialId)
        plot.referenceDimId = referenceDimensionId
        plot.name = name
        // Null flags default to false.
        plot.customName = hasCustomName ?: false
        plot.number = number
        plot.columnPosition = columnPosition
        plot.rangePosition = rangePosition
        plot.deleted = isDeleted
        plot.historyId = historyId?.let { UUID.fromString(it) }
        // The timestamp is cleared and the state is set to "synced" for every plot received.
        plot.timestamp = null
        plot.state = "synced"
        plot.customerPlot = isCustomerPlot ?: false
        plot.length = length
        // The id is written in integer-string form through toInt().toString(), as in toFact.
        plot.treatment = treatmentId?.let { Treatment(it.toInt().toString()) }

        dimensions.forEach { apiModel ->
            plot.setDimension(datasetDimensionMetas[apiModel.dimensionMetaId.toString()], apiModel.dimensionId)
        }
    }

    // isPlotInTrials lets the cache skip the existence check. createOrUpdate has to look the id up
    // before writing, while create inserts directly. This only holds if the cache never says "no"
    // for a plot id that is already stored; otherwise the insert hits an existing primary key.
    if (cache.isPlotInTrials(retrievedPlot)){
        dao.createOrUpdate(retrievedPlot)
    }
    else{
        dao.create(retrievedPlot)
    }
}

/**
 * Builds a Fact entity without saving it. id and historyId must be valid UUID strings, or
 * UUID.fromString throws. The current user is attached as dimUser, and updatedAttributes is
 * cleared.
 */
fun SyncDataResponseFactAPIModel.toFact() = Fact().also { model ->
    model.id = UUID.fromString(id)
    model.dataset = Dataset(datasetId)
    model.referenceDimId = referenceDimensionId
    model.historyId = UUID.fromString(historyId)
    model.location = location.toGeoJSONPoint()
    model.timestamp = timestamp.toDate()
    model.createdTimestamp = createdTimestamp.toDate()
    model.visit = visitId?.let { Visit(it) }
    model.deleted = isDeleted
    model.state = "synced"
    model.dimUser = FieldTrialsApplication.getCurrentUser()
    model.updatedAttributes = null
    model.treatment = treatmentId?.let {
        Treatment()
            .apply { id = it.toInt().toString() }
    }

    // Each measurement fills the same order slot in three parallel arrays: value, unit and file
    // URL. A null value writes null into all three.
    measurements.forEach { measurement ->
        model.setMeasurements(measurement.order, measurement.value?.toValueString())
        model.setMeasurementUnits(measurement.order, measurement.value?.toUnitString())
        model.setMeasurementFiles(measurement.order, measurement.value?.toFileURLString())
    }

    // A null dimension id is stored as an empty string in its order slot.
    dimensions.forEach { dimension ->
        model.setDimensions(dimension.order, dimension.dimensionId ?: "")
    }
}

/**
 * validUntil may be null. The other parts are passed to GeoJSONPoint.fromParts as they are.
 */
fun SyncDataLocationAPIModel.toGeoJSONPoint() = GeoJSONPoint.fromParts(
    latitude, longitude, altitude,
    horizontalAccuracy, verticalAccuracy,
    validUntil?.toDate()
)

/**
 * Builds an Extra entity without saving it. Unlike toFact, location may be null here. factId must
 * parse as a UUID, because the extra is tied to its fact through that stub.
 */
fun SyncDataResponseExtraAPIModel.toExtra() = Extra().also { model ->
    model.id = UUID.fromString(id)
    model.dataset = Dataset(datasetId)
    model.referenceDimId = referenceDimensionId
    model.historyId = UUID.fromString(historyId)
    model.location = location?.toGeoJSONPoint()
    model.timestamp = timestamp.toDate()
    model.createdTimestamp = createdTimestamp.toDate()
    model.visit = visitId?.let { Visit(it) }
    model.deleted = isDeleted
    model.comment = comment
    // An empty fileName is stored as null, and any other value is kept.
    model.setFileName(if (fileName == "") null else fileName)
    model.filePublicURL = fileURL
    model.fact = Fact(UUID.fromString(factId))
    model.factRanking = null
    model.state = "synced"
    model.dimUser = FieldTrialsApplication.getCurrentUser()
    model.updatedAttributes = null
    // A present brameTorId is turned into an integer string through toInt before it is used as the
    // stub's id.
    model.brameTor = brameTorId
        ?.let { BrameTor().apply { id = it.toInt().toString() } }


    // Dimensions use the same order-slot rule as in toFact, with a null id stored as an empty
    // string.
    dimensions.forEach { dimension ->
        model.setDimensions(dimension.order, dimension.dimensionId ?: "")
    }
}
