/*
 * Maps each row type of the v1 sync answer to the shared store's model through a toEntity
 * extension, plus properties listing the answer's trial ids. The functions are independent of one
 * another, and a caller maps each list of the answer row by row. Plots, facts and extras need
 * context the caller must build first: the plot dataset id, the maps between dimension meta id and
 * internal order, the measurement data keyed by order, and the names of files still on the device.
 * Ids sent as text are parsed with toInt, which throws NumberFormatException on non-numeric text
 * and ends that call. Every row from the server is stored as SYNCED.
 */
package app.syncdata

import app.models.AttributeMetaModel
import app.models.EntryDimensionModel
import app.models.PlotModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponsePlotAPIModel
import app.models.Dataset2
import app.models.TreatmentModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataTreatmentAPIModel
import app.models.BrameTorLimitModel
import app.models.BrameTorModel
import app.models.DerivedTraitModel
import app.models.DimensionAttributeReferenceModel
import app.models.MeasurementType2
import app.models.ObservationReferenceModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.AbstractSyntaxTreeAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataBrameTorAPIModel
import app.models.BrameTorPictureModel
import app.models.CountryModel
import app.models.CropVarietyModel
import app.models.CustomerModel
import app.models.MeasurementChoiceModel
import app.models.MeasurementTypeModel
import app.models.PartnerModel
import app.models.StaffPermissionModel
import app.models.TrialDocumentModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CountryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CropVarietyAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.CustomerAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.UnitSystemAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataBrameTorPictureAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataDocumentAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataMeasurementChoiceAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataMeasurementTypeAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponsePartnerAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataSiteVisitPermissionAPIModel
import app.models.AttributeType
import app.models.DatasetDimensionMetaLimitModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DimensionAttributeValueModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.Observation
import app.models.ScheduledVisitModel
import app.models.SiteModel
import app.models.SyncState
import app.models.TenantFeatureModel
import app.models.TenantModel
import app.models.TrialCustomerModel
import app.models.TrialModel
import app.models.UnitSystemModel
import app.models.VisitModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionAttributeValueAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.TrialCustomerAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataDatasetAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataDatasetDimensionMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataDimensionMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse.SyncDataWithSyncBackResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponseDimensionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataScheduledVisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataScheduledVisitObservationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataSiteAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataTenantAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataTrialAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataVisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse
import app.models.ExtraModel
import app.models.FactModel
import app.models.toFactMeasurementModel
import app.models.toIdDimension
import app.models.AttributeChoiceListModel
import app.models.AttributeChoiceModel
import app.trait.action.PlaySoundTraitActionModel
import app.trait.action.SetValueTraitActionModel
import app.trait.action.TraitActionModel
import app.trait.action.TraitActionType
import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeChoiceListAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementValueAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.GeometryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.PlaySoundTraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.SetValueTraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.TraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponseExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponseFactAPIModel
import networking.models.response.FactAttributeDto

/*
 * The v1 sync answer (the core's SyncDataResponse, which ActualSyncService decodes) as the shared store's models,
 * for app/sync10/StoreSynchronizer. Written from the v2 trial answer's mappers (sync/trial), whose models carry the
 * same fields; the v1 answer sends most ids as text and its lists flat for all trials, each row with its trial id.
 */

/** The trials this answer carries (the trials StoreSynchronizer deletes and writes again). */
val SyncDataWithSyncBackResponse.trialIds: List<String> get() = trials.map { it.id }

/** The v1 form of SyncDataWithoutSyncBackResponse has only the saved flag. */
val SyncDataResponse.SyncDataWithoutSyncBackResponse.hasChanges: Boolean get() = isSaved

/**
 * Copies the tenant under the store's field names; for example, hasSiteLocation becomes
 * sitesHaveLocation and allowLoginWithPassword becomes isPasswordLoginEnabled. Each entry of
 * features turns into one TenantFeatureModel of its key and value, in the order the entries
 * iterate.
 */
fun SyncDataTenantAPIModel.toEntity() = TenantModel(
    id = id,
    name = name,
    slug = slug,
    expirationDate = expirationDate,
    isFreeTrial = isFreeTrial,
    sitesHaveLocation = hasSiteLocation,
    isPasswordLoginEnabled = allowLoginWithPassword,
    isSelectiveSyncEnabled = isSelectiveSyncEnabled,
    isCountryAndRegionMandatoryForSites = isCountryAndRegionMandatoryForSite,
    features = features.map { TenantFeatureModel(it.key, it.value) },
)

/** As sync/trial toSyncTrial: the unit system starts at the default. */
fun SyncDataTrialAPIModel.toEntity() = TrialModel(
    id = id.toInt(),
    name = name,
    description = description,
    code = code,
    plants = plants,
    spaceBetweenRows = spaceBetweenRows,
    spaceInsideRows = spaceInsideRows,
    squareMetersPerPlot = squareMetersPerPlot,
    rowsPerPlot = rowsPerPlot,
    plotLength = plotLength,
    plotWidth = plotWidth,
    plotDesign = plotDesign,
    border = border,
    scheduledPlantingDate = scheduledPlantingDate,
    fieldSelection = fieldSelection,
    disablePicturesFromGallery = disableSelectingPicturesFromGallery,
    requiredLocationAccuracy = requiredLocationAccuracy,
    warnLocationAccuracy = shouldShowLocationAccuracyWarning,
    walkOrder = walkingOrder,
    startingCorner = startingCorner,
    hasCustomPlotNumbers = hasCustomPlotNumbers,
    allowCreateDimension = shouldAllowCreateDimension,
    shouldEnforceReasonForEditingObservations = shouldAskForChangeReason,
    showWarningForMissingRequiredMeasurements = shouldShowWarningForMissingMeasurements,
    canEdit = canEdit,
    state = state,
    version = version,
    permissionHash = permissionHash,
    enableBidirectionalSync = isBidirectionalSyncEnabled,
    stageId = stageId,
    cropId = cropId,
    cultivationTypeId = cultivationTypeId,
    fieldPreparationTypeId = fieldPreparationTypeId,
    irrigationTypeId = irrigationTypeId,
    unitSystemId = UnitSystemModel.defaultUnitSystem().id,
    customerDimensions = customerDimensions,
)

/**
 * The dataset's id and trialId arrive as text and are parsed. For example, "42" gives 42, while
 * non-numeric text throws NumberFormatException. The parsed trialId links the dataset to its
 * TrialModel in the store.
 */
fun SyncDataDatasetAPIModel.toEntity() = DatasetModel(
    id = id.toInt(),
    name = name,
    code = code,
    imageResolutionHeight = imageResolutionHeight,
    imageResolutionWidth = imageResolutionWidth,
    order = order,
    shouldSkipDimensionSelection = shouldSkipDimensionSelection,
    shouldForceSiteSelection = shouldForceSiteSelection,
    canAddFact = canAddFact,
    trialId = trialId.toInt(),
)

/**
 * id, datasetId and dimensionMetaId are parsed from text, and order and internalOrder are copied
 * unchanged. Each linked dimension becomes one DatasetDimensionMetaLimitModel with its id, name
 * override, optional flag and dimension id, in the answer's order. shouldUseForPlot is stored as
 * shouldBeUsedForPlot.
 */
fun SyncDataDatasetDimensionMetaAPIModel.toEntity() = DatasetDimensionMetaModel(
    id = id.toInt(),
    order = order,
    internalOrder = internalOrder,
    visibility = visibility,
    isRequired = isRequired,
    shouldBeUsedForPlot = shouldUseForPlot,
    shouldAllowCreation = shouldAllowCreation,
    datasetId = datasetId.toInt(),
    dimensionMetaId = dimensionMetaId.toInt(),
    limits = linkedDimensions.map { DatasetDimensionMetaLimitModel(it.id, it.nameOverride, it.isOptional, it.dimensionId) },
)

/**
 * Only the id needs parsing; name, slug and the isDate flag are copied unchanged.
 */
fun SyncDataDimensionMetaAPIModel.toEntity() = DimensionMetaModel(id = id.toInt(), name = name, slug = slug, isDate = isDate)

/** Server rows count as SYNCED; unlike the v2 answer, the v1 one sends the creation time. */
fun SyncDataResponseDimensionAPIModel.toEntity() = DimensionModel(
    id = id,
    name = name,
    anonymizedCode = anonymizedCode,
    state = SyncState.SYNCED,
    createdTimestamp = createdTimestamp,
    dimensionMetaId = dimensionMetaId.toInt(),
    attributes = attributes.map { it.toEntity() },
)

/**
 * Picks the model subclass from the API subclass. Five kinds keep their name, while the numeric
 * API value becomes the decimal model, and each keeps the attribute id and the value as given. The
 * when is an expression with no else branch, so a subclass added to the API type breaks
 * compilation here until it gets its own mapping.
 */
fun DimensionAttributeValueAPIModel.toEntity(): DimensionAttributeValueModel = when (this) {
    is DimensionAttributeValueAPIModel.DimensionAttributeChoiceValueAPIModel -> DimensionAttributeValueModel.DimensionAttributeChoiceValueModel(id, value)
    is DimensionAttributeValueAPIModel.DimensionAttributeDateValueAPIModel -> DimensionAttributeValueModel.DimensionAttributeDateValueModel(id, value)
    is DimensionAttributeValueAPIModel.DimensionAttributeLocationValueAPIModel -> DimensionAttributeValueModel.DimensionAttributeLocationValueModel(id, value)
    is DimensionAttributeValueAPIModel.DimensionAttributeNumericValueAPIModel -> DimensionAttributeValueModel.DimensionAttributeDecimalValueModel(id, value)
    is DimensionAttributeValueAPIModel.DimensionAttributeStringValueAPIModel -> DimensionAttributeValueModel.DimensionAttributeStringValueModel(id, value)
    is DimensionAttributeValueAPIModel.DimensionAttributeTimestampValueAPIModel -> DimensionAttributeValueModel.DimensionAttributeTimestampValueModel(id, value)
}

/**
 * The site is keyed by its dimension's id, so it shares that id with the dimension row of the same
 * site. The API's sourceId is stored as sourceSiteId. Partner, customer and country ids are
 * optional: null stays null, and otherwise the text must parse as Int.
 */
fun SyncDataSiteAPIModel.toEntity() = SiteModel(
    id = dimensionId,
    latitude = latitude,
    longitude = longitude,
    partnerId = partnerId?.toInt(),
    customerId = customerId?.toInt(),
    countryId = countryId?.toInt(),
    sourceSiteId = sourceId,
)

/**
 * id and baseDateId pass through unchanged, and only trialId is parsed. shouldShowDatePopup
 * becomes isDateRequired. minimumNumberOfVisits and maximumNumberOfVisits become minVisitsCount
 * and maxVisitsCount.
 */
fun SyncDataScheduledVisitAPIModel.toEntity() = ScheduledVisitModel(
    id = id,
    name = name,
    code = code,
    order = order,
    daysAfterPlanting = daysAfterPlanting,
    daysOffset = daysOffset,
    minVisitsCount = minimumNumberOfVisits,
    maxVisitsCount = maximumNumberOfVisits,
    isDateRequired = shouldShowDatePopup,
    baseDateId = baseDateId,
    trialId = trialId.toInt(),
)

/**
 * Links one measurement to one scheduled visit. All three ids are parsed from text, and the API's
 * brameTorId is stored in the model's dimensionId field.
 */
fun SyncDataScheduledVisitObservationAPIModel.toEntity() =
    Observation(id = id.toInt(), scheduledVisitId = scheduledVisitId.toInt(), dimensionId = brameTorId.toInt())

/**
 * A server visit is stored as SYNCED, with the deleted and completed flags and the dates the
 * server sent. historyId may be missing in the answer, but the model takes a non-null value, so a
 * missing one is replaced by "". scheduledVisitId is parsed from text, while siteId is kept as
 * given.
 */
fun SyncDataVisitAPIModel.toEntity() = VisitModel(
    id = id,
    date = date,
    timestamp = timestamp,
    createdTimestamp = createdTimestamp,
    state = SyncState.SYNCED,
    isDeleted = isDeleted,
    isCompleted = isCompleted,
    historyId = historyId ?: "",
    scheduledVisitId = scheduledVisitId.toInt(),
    siteId = siteId,
)

/**
 * Links a trial to a customer; both ids arrive as text and are parsed.
 */
fun TrialCustomerAPIModel.toEntity() = TrialCustomerModel(trialId = trialId.toInt(), customerId = customerId.toInt())

/** As app/models toAttributeMetaModel (of the v2 answer's copy of the model): unknown labels fall back to STRING. */
fun AttributeMetaAPIModel.toEntity() = AttributeMetaModel(
    id = id,
    name = name,
    code = code,
    type = AttributeType.fromLabel(type) ?: AttributeType.STRING,
    internalOrder = internalOrder,
    dimensionMetaId = dimensionMetaId,
    choiceListId = choiceListId,
)

/**
 * Only the partner id is parsed; the name is copied.
 */
fun SyncDataResponsePartnerAPIModel.toEntity() = PartnerModel(id = id.toInt(), name = name)

/**
 * Unlike the partner and country mappers, this keeps the customer id as given, without parsing.
 */
fun CustomerAPIModel.toEntity() = CustomerModel(id = id, name = name)

/**
 * Parses the country id from text; name and isoCode are copied unchanged.
 */
fun CountryAPIModel.toEntity() = CountryModel(id = id.toInt(), name = name, isoCode = isoCode)

/**
 * Parses the unit system id from text; the name is copied unchanged.
 */
fun UnitSystemAPIModel.toEntity() = UnitSystemModel(id = id.toInt(), name = name)

/** The API's dimensionId becomes the model's varietyId. */
fun CropVarietyAPIModel.toEntity() = CropVarietyModel(cropId = cropId, varietyId = dimensionId)

/**
 * A permission may lack a scheduled visit, so a null scheduledVisitId stays null, and only that id
 * is parsed. id, trialId and siteId pass through as given.
 */
fun SyncDataSiteVisitPermissionAPIModel.toEntity() =
    StaffPermissionModel(id = id, trialId = trialId, scheduledVisitId = scheduledVisitId?.toInt(), siteId = siteId)

/**
 * Parses the id from text, and copies the name and the isRating flag unchanged.
 */
fun SyncDataMeasurementTypeAPIModel.toEntity() = MeasurementTypeModel(id = id.toInt(), name = name, isRating = isRating)

/**
 * id and trialId are parsed from text. fileName and userFileName are stored as filename and
 * userFilename, and mimeType is copied.
 */
fun SyncDataDocumentAPIModel.toEntity() = TrialDocumentModel(
    id = id.toInt(), mimeType = mimeType, filename = fileName, userFilename = userFileName, trialId = trialId.toInt(),
)

/** value arrives as text, as in the v2 answer; the v1 answer sends no deleted choices. */
fun SyncDataMeasurementChoiceAPIModel.toEntity() = MeasurementChoiceModel(
    id = id.toInt(),
    name = name,
    value = value.toDouble(),
    filename = fileName,
    fileUrl = fileURL,
    isDeleted = false,
    measurementTypeId = measurementTypeId.toInt(),
)

/**
 * Links a picture to its measurement through brameTorId. id and brameTorId are parsed from text,
 * while description, file name and URL are copied.
 */
fun SyncDataBrameTorPictureAPIModel.toEntity() = BrameTorPictureModel(
    id = id.toInt(), description = description, filename = fileName, fileUrl = fileURL, brameTorId = brameTorId.toInt(),
)

/** As sync/trial toTrialMeasurement: an unknown type falls back to TEXT; limit order is the position in the list. */
fun SyncDataBrameTorAPIModel.toEntity() = BrameTorModel(
    id = id.toInt(),
    name = name,
    code = code,
    order = order,
    internalOrder = internalOrder,
    type = MeasurementType2.fromValue(type) ?: MeasurementType2.TEXT,
    isRequired = validation.isRequired,
    numberMinValue = validation.minimumValueForNumber,
    numberMaxValue = validation.maximumValueForNumber,
    dateMinValue = validation.minimumValueForDate,
    dateMaxValue = validation.maximumValueForDate,
    precisionDigits = validation.precision.maximumNumberOfDigits,
    precisionDecimals = validation.precision.maximumDecimalPoint,
    helpText = help,
    shouldBeUsedForPlantingDate = shouldUseForPlantingDate,
    isLocationPrecisionCheckDisabled = shouldDisableGPSPrecisionCheck,
    shouldAutoFill = shouldAutoFill,
    shouldAllowCreatingDimension = shouldAllowCreatingDimension,
    isDerived = isDerived,
    shouldBeCalculated = derivedTraits != null,
    derivedTraitFormula = derivedTraits?.toEntity(),
    derivedTraitUnit = derivedTraitUnits?.toEntity(),
    datasetId = datasetId.toInt(),
    unitId = unitId?.toInt(),
    measurementTypeId = measurementTypeId?.toInt(),
    datasetDimensionMetaId = datasetDimensionMetaId,
    dimensionMetaId = dimensionMetaId,
    dimensionsToSelect = dimensionsToSelect.mapIndexed { index, dimensionId -> BrameTorLimitModel(id.toInt(), dimensionId, index) },
    trialLimits = trialLimitTos,
)

/** As networking's toDomainModel of the v2 answer's copy of the tree: the constant passed on as text. */
fun AbstractSyntaxTreeAPIModel.toEntity(): DerivedTraitModel = DerivedTraitModel(
    operation,
    constValue?.toString(), constUnit,
    plotDimensionAttribute?.let { DimensionAttributeReferenceModel(it.dimensionCode, it.dimensionAttributeCode) },
    observationReference?.let { ObservationReferenceModel(it.brameTorCode, it.datasetCode, it.scheduledVisitCode) },
    children.map { it.toEntity() },
)

/** As sync/trial toDomainTreatment: the id stored as text, each factor id wrapped in Dataset2. */
fun SyncDataTreatmentAPIModel.toEntity() = TreatmentModel(
    id = id.toString(),
    name = name,
    order = order,
    isControl = isControl,
    isDisabled = isDisabled,
    factors = factors.map { Dataset2(it) },
    trialId = trialId,
)

/**
 * As sync/trial toPlotModel: server plots are SYNCED and stored under the trial's plot (master) dataset, each
 * dimension with its meta's internal order there. The v1 answer may leave name, number and length out (the OrmLite
 * save stores nulls); the shared store's model needs values: "", 0 and 1.
 */
fun SyncDataResponsePlotAPIModel.toEntity(datasetId: Int, dimensionMetaIdToInternalOrder: Map<Int, Int>) = PlotModel(
    id = id,
    name = name ?: "",
    number = number ?: 0,
    length = length ?: 1,
    columnPosition = columnPosition,
    rowPosition = rangePosition,
    state = SyncState.SYNCED,
    hasCustomName = hasCustomName ?: false,
    isCustomerPlot = isCustomerPlot ?: false,
    isDeleted = isDeleted,
    historyId = historyId,
    referenceDimensionId = referenceDimensionId,
    treatmentId = treatmentId?.toString(),
    dimensions = dimensions.map {
        // The dimension's internal order comes from the caller's map, keyed by dimension meta id.
        // A meta id missing from the map throws IllegalArgumentException, so the whole plot fails.
        // For example, with the map {7 to 2}, a dimension of meta 7 becomes EntryDimensionModel(2,
        // dimensionMetaId = 7, its dimensionId), and one of meta 8 throws.
        EntryDimensionModel(
            dimensionMetaIdToInternalOrder[it.dimensionMetaId] ?: throw IllegalArgumentException("Required value was null."),
            dimensionMetaId = it.dimensionMetaId,
            dimensionId = it.dimensionId,
        )
    },
    trialId = trialId.toInt(),
    datasetId = datasetId,
)

/**
 * A v1 fact as the v2 fact mapper builds it (sync/trial/FactResponseMapper): SYNCED, neither invalid nor optional.
 * Its measurements come keyed by order, as the v2 fact's; their values are converted to the networking copy of the
 * same value types and read by the v2 measurement mapper, which drops those without a value or a known order.
 */
fun SyncDataResponseFactAPIModel.toEntity(
    brameTorOrderToData: Map<Int, Pair<Int, MeasurementType2>>,
    dimensionMetaInternalOrderToId: Map<Int, Int>,
    localFiles: List<String>,
) = FactModel(
    id = id,
    timestamp = timestamp,
    createdTimestamp = createdTimestamp,
    latitude = location.latitude,
    longitude = location.longitude,
    altitude = location.altitude,
    horizontalAccuracy = location.horizontalAccuracy,
    verticalAccuracy = location.verticalAccuracy,
    locationValidUntil = location.validUntil,
    updatedAttributes = null,
    state = SyncState.SYNCED,
    isDeleted = isDeleted,
    isInvalid = false,
    isOptional = false,
    historyId = historyId,
    dimensions = dimensions.map { it.toIdDimension(dimensionMetaInternalOrderToId) },
    measurements = measurements.mapNotNull {
        // Each answer measurement becomes a FactAttributeDto keyed by its order. Its value is
        // first turned into the networking copy by toNetworkModel, and a null value stays null.
        // For example, order 3 with a simple value becomes FactAttributeDto(3, simple value),
        // which toFactMeasurementModel then resolves through brameTorOrderToData at key 3, with
        // localFiles passed along.
        FactAttributeDto(it.order, it.value?.toNetworkModel()).toFactMeasurementModel(brameTorOrderToData, localFiles)
    },
    referenceDimensionId = referenceDimensionId,
    visitId = visitId,
    treatmentId = treatmentId?.toString(),
    datasetId = datasetId.toInt(),
)

/** The core's value types field for field as the networking copy (a picture with a file URL is the "with file" value). */
private fun FactMeasurementValueAPIModel.toNetworkModel(): networking.models.response.FactMeasurementValueAPIModel = when (this) {
    is FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel ->
        networking.models.response.FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel(value, unitId)
    is FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel ->
        networking.models.response.FactMeasurementValueAPIModel.FactMeasurementWithFileValueAPIModel(fileName, fileURL)
    is FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel ->
        networking.models.response.FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel(value.map {
            // Every picture in the list is copied field for field, in the same position. Each
            // keeps its id, URL, name, comment and both timestamps.
            networking.models.response.MultiPictureValueAPIModel(it.id, it.url, it.name, it.comment, it.modifiedAt, it.createdAt)
        })
    is FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel ->
        networking.models.response.FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel(
            type,
            when (val g = geometry) {
                is GeometryAPIModel.PointGeometryValueAPIModel ->
                    networking.models.response.GeometryAPIModel.PointGeometryValueAPIModel(g.type, g.coordinates, g.accuracies)
                is GeometryAPIModel.PolygonGeometryValueAPIModel ->
                    networking.models.response.GeometryAPIModel.PolygonGeometryValueAPIModel(g.type, g.coordinates, g.accuracies)
            },
            properties?.let { networking.models.response.GeometryValuePropertiesAPIModel(it.area) },
        )
}

/** A v1 extra as the v2 extra mapper builds it (sync/trial/ExtraResponseMapper): SYNCED, not created locally. */
fun SyncDataResponseExtraAPIModel.toEntity(dimensionMetaInternalOrderToId: Map<Int, Int>, localFiles: List<String?>) = ExtraModel(
    id = id,
    timestamp = timestamp,
    createdTimestamp = createdTimestamp,
    latitude = location?.latitude,
    longitude = location?.longitude,
    altitude = location?.altitude,
    horizontalAccuracy = location?.horizontalAccuracy,
    verticalAccuracy = location?.verticalAccuracy,
    locationValidUntil = location?.validUntil,
    updatedAttributes = null,
    filename = fileName,
    url = fileURL,
    comment = comment,
    state = SyncState.SYNCED,
    isCreatedLocally = false,
    isDeleted = isDeleted,
    // Uploaded when the server has a URL, or when no local file waits under this name.
    isUploaded = fileURL != null || !localFiles.contains(fileName),
    historyId = historyId,
    referenceDimensionId = referenceDimensionId,
    visitId = visitId,
    datasetId = datasetId.toInt(),
    factId = factId,
    brameTorId = brameTorId,
    dimensions = dimensions.map { it.toIdDimension(dimensionMetaInternalOrderToId) },
)

/** As app/trait/action/TraitActionMapper: the type follows the subclass. */
fun TraitActionAPIModel.toEntity(): TraitActionModel = when (this) {
    is SetValueTraitActionAPIModel -> SetValueTraitActionModel(
        id = id, type = TraitActionType.SET_VALUE, trigger = trigger, sourceBrameTorId = sourceTraitId,
        targetBrameTorId = targetTraitId, trialId = trialId, targetValue = targetValue,
    )
    is PlaySoundTraitActionAPIModel -> PlaySoundTraitActionModel(
        id = id, type = TraitActionType.PLAY_SOUND, trigger = trigger, sourceBrameTorId = sourceTraitId,
        targetBrameTorId = targetTraitId, trialId = trialId, targetValue = targetValue, soundName = soundName,
    )
}

/**
 * The list id and name are copied, and each choice keeps its id and name, in the order the list
 * gives them.
 */
fun AttributeChoiceListAPIModel.toEntity() =
    AttributeChoiceListModel(id = id, name = name, choices = choices.map { AttributeChoiceModel(id = it.id, name = it.name) })

/** The trials the server still holds for this device: those it sent and those unchanged since the last sync. */
val SyncDataWithSyncBackResponse.keptTrialIds: List<Int> get() = (trials.map { it.id } + unchangedTrials).map { it.toInt() }
