/*
 * Turns server sync payloads and API response models into the app's database entities. Most
 * functions here are extension functions that fill a fresh entity field by field and write it
 * through a DAO taken from the given DatabaseOpenHelper. Related rows are referred to through
 * entities built from an id alone. toExtra and toFact instead return an entity without storing it,
 * and they use a set of local file names to decide which attachments count as uploaded. Functions
 * that also write child rows store the parent first and hand that same object to each child.
 * saveDimension reads attribute metadata through a MetaCache to put each attribute value in its
 * slot.
 */
package app.sync3

import app.messages.android.DateConverter
import app.sync.core.MetaCache
import app.sync.mapping.setDimensionAttr
import app.sync.mapping.setDimensionValue
import app.sync.mapping.setMeasurementFileUrl
import app.sync.mapping.setMeasurementUnit
import app.sync.mapping.setMeasurementUploaded
import app.sync.mapping.setMeasurementValue
import app.sync.mapping.toValidation
import app.sync.mapping.toValueUpdate
import app.syncdata.SyncDataDatasetAPIModel
import app.syncdata.SyncDataDatasetDimensionMetaAPIModel
import app.syncdata.SyncDataDimensionMetaAPIModel
import app.syncdata.SyncDataDocumentAPIModel
import app.syncdata.SyncDataLocationAPIModel
import app.syncdata.SyncDataMeasurementChoiceApiModel
import app.syncdata.SyncDataBrameTorApiModel
import app.syncdata.SyncDataBrameTorPictureAPIModel
import app.syncdata.SyncDataMeasurementType
import app.syncdata.SyncDataPlotModel
import app.syncdata.SyncDataResponseDimensionAPIModel
import app.syncdata.SyncDataResponseExtraAPIModel
import app.syncdata.SyncDataResponseFactAPIModel
import app.syncdata.SyncDataResponsePartnerAPIModel
import app.syncdata.SyncDataScheduledVisitApiModel
import app.syncdata.SyncDataScheduledVisitObservationApiModel
import app.syncdata.SyncDataSiteApiModel
import app.syncdata.SyncDataSiteVisitPermissionAPIModel
import app.syncdata.SyncDataTenantAPIModel
import app.syncdata.SyncDataTreatment
import app.syncdata.SyncDataTrialModel
import app.syncdata.SyncDataVisitAPIModel
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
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
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation
import com.belvania.fieldtrials.backend.db.models.Site
import com.belvania.fieldtrials.backend.db.models.StaffPermission
import com.belvania.fieldtrials.backend.db.models.Tenant
import com.belvania.fieldtrials.backend.db.models.Treatment
import com.belvania.fieldtrials.backend.db.models.TreatmentFactor
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.TrialCustomer
import com.belvania.fieldtrials.backend.db.models.TrialCustomerDimension
import com.belvania.fieldtrials.backend.db.models.TrialDocument
import com.belvania.fieldtrials.backend.db.models.TrialLimitTo
import com.belvania.fieldtrials.backend.db.models.Unit
import com.belvania.fieldtrials.backend.db.models.UnitSystem
import com.belvania.fieldtrials.backend.db.models.Visit
import networking.models.response.ApiBrameTor
import networking.models.response.AttributeChoiceListApiModel
import networking.models.response.AttributeMetaApiModel
import networking.models.response.CropVarietyAPIModel
import networking.models.response.CustomerAPIModel
import networking.models.response.GroupAPIModel
import networking.models.response.TrialCustomerApiModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.UnitAPIModel
import networking.models.response.ValueStrings
import java.util.UUID

//
// ------------- Simple objects
//

fun SyncDataVisitAPIModel.saveVisit(database: DatabaseOpenHelper) {
    // Writes one Visit built from the sync payload, keyed by the payload's own id.
    val visitDao = database.getDao(Visit::class.java)
    val visit = Visit()
    visit.id = this.id
    // The site is optional, and a null siteId leaves the visit without one. The scheduled visit
    // reference on the next line is built from scheduledVisitId in every case.
    visit.site = this.siteId?.let { Dimension(it) }
    visit.scheduledVisit = ScheduledVisit(this.scheduledVisitId)
    // The calendar date goes through convertDate, while both timestamps below go through
    // convertTimestamp. A missing date stays null.
    visit.date = this.date?.let { DateConverter.convertDate(it) }
    visit.timestamp = DateConverter.convertTimestamp(this.timestamp)
    visit.createdTimestamp = DateConverter.convertTimestamp(this.createdTimestamp)
    visit.deleted = this.isDeleted
    // historyId is parsed only when present. A malformed string makes UUID.fromString throw
    // IllegalArgumentException before createOrUpdate runs, so no visit is written.
    visit.historyId = this.historyId?.let { UUID.fromString(it) }
    // Visits, extras, facts and dimensions built in this file all get the literal state "synced".
    visit.state = "synced"
    visit.markedCompleted = this.isCompleted

    visitDao.createOrUpdate(visit)
}

/**
 * Builds an Extra from a sync response but does not store it; the caller decides when to save.
 * localFileNames is only used to work out the upload flag for the attached file.
 */
fun SyncDataResponseExtraAPIModel.toExtra(localFileNames: Set<String>): Extra {
    // A file without a public URL that is present locally has not been uploaded yet
    val isOnlyLocal = this.fileURL == null && localFileNames.contains(this.fileName)
    val extra = Extra()
    // id and historyId are both parsed with UUID.fromString with no null branch, unlike the
    // visit's optional history id. An id that is not a UUID throws and aborts the mapping.
    extra.id = UUID.fromString(this.id)
    extra.dataset = Dataset(this.datasetId)
    extra.referenceDimId = this.referenceDimensionId
    extra.historyId = UUID.fromString(this.historyId)
    // Location is optional for extras and is converted only when present. toFact below converts
    // its location without a null branch.
    extra.setLocation(this.location?.toGeoJsonPoint())
    extra.timestamp = DateConverter.convertTimestamp(this.timestamp)
    extra.createdTimestamp = DateConverter.convertTimestamp(this.createdTimestamp)
    extra.visit = this.visitId?.let { Visit(it) }
    extra.deleted = this.isDeleted
    extra.comment = this.comment
    // An empty file name is stored as null, so "" and a missing name end up the same on the
    // entity.
    extra.setFileName((if (this.fileName != "") this.fileName else null))
    extra.filePublicURL = this.fileURL
    extra.fact = this.factId?.let { Fact(UUID.fromString(it)) }
    // factRanking and updatedAttributes are not taken from the payload. Both are set to null.
    extra.factRanking = null
    extra.state = "synced"
    extra.updatedAttributes = null
    // The id goes through toInt() before becoming a string, so the stored key has the same integer
    // form as other BrameTor references built this way.
    extra.brameTor = this.brameTorId?.let {
        val m = BrameTor()
        m.id = it.toInt().toString()
        m
    }
    // Example: if fileURL is null and fileName "a.jpg" is in localFileNames, isOnlyLocal is true
    // and fileUploaded is false. If fileURL is non-null, or the name is not found locally,
    // fileUploaded is true.
    extra.fileUploaded = !isOnlyLocal
    // Each dimension slot named by its index is written. A null value becomes "", so the slot is
    // set to an empty string rather than skipped.
    for (dimension in this.dimensions) {
        val index = dimension.index
        val value = dimension.value ?: ""

        setDimensionValue(extra, index, value)
    }

    return extra
}

/**
 * Builds a Fact from a sync response without storing it. localFileNames is passed into
 * toValueUpdate so each measurement's upload flag reflects files still held on the device.
 */
fun SyncDataResponseFactAPIModel.toFact(localFileNames: Set<String>): Fact {
    val fact = Fact()
    fact.id = UUID.fromString(this.id)
    fact.dataset = Dataset(this.datasetId)
    fact.referenceDimId = this.referenceDimensionId
    fact.historyId = UUID.fromString(this.historyId)
    // Unlike toExtra, the location is converted with no null branch.
    fact.setLocation(this.location.toGeoJsonPoint())
    fact.timestamp = DateConverter.convertTimestamp(this.timestamp)
    fact.createdTimestamp = DateConverter.convertTimestamp(this.createdTimestamp)
    fact.visit = this.visitId?.let { Visit(it) }
    fact.deleted = this.isDeleted
    fact.state = "synced"
    fact.updatedAttributes = null
    // The treatment id goes through toInt() before becoming a string, the same normalisation this
    // file uses for other references built from numeric ids.
    fact.treatment = this.treatmentId?.let {
        Treatment(it.toInt().toString())
    }

    // A measurement is skipped when its value is null or when toValueUpdate returns null.
    // Otherwise the value, unit, file URL and upload flag are all written at the same index from
    // one update, so the four slots stay in step.
    for (metaValue in this.measurements) {
        metaValue.value?.toValueUpdate(localFileNames)?.let {
            setMeasurementValue(fact, metaValue.index, it.value)
            setMeasurementUnit(fact, metaValue.index, it.unitId)
            setMeasurementFileUrl(fact, metaValue.index, it.fileUrl)
            setMeasurementUploaded(fact, metaValue.index, it.isUploaded)
        }
    }

    // Dimension values are written the same way as in toExtra, with null stored as "".
    for (dimension in this.dimensions) {
        val index = dimension.index
        val value = dimension.value ?: ""

        setDimensionValue(fact, index, value)
    }
    return fact
}

/**
 * Builds the point from six parts in this order: latitude, longitude, altitude, horizontal
 * accuracy, vertical accuracy, then validity time. validUntil is converted only when present and
 * is otherwise passed as null.
 */
fun SyncDataLocationAPIModel.toGeoJsonPoint(): GeoJSONPoint {
    return GeoJSONPoint.fromParts(
        this.latitude,
        this.longitude,
        this.altitude,
        this.horizontalAccuracy,
        this.verticalAccuracy,
        this.validUntil?.let { DateConverter.convertTimestamp(it) }
    )
}

//
// ------------- Standard objects (using networking.models)
//

fun AttributeChoiceListApiModel.saveAttributeChoiceList(database: DatabaseOpenHelper) {
    // The list row is written before its choices, and each choice is given this same list object
    // as its parent.
    val choiceListDao = database.getDao(AttributeChoiceList::class.java)
    val choiceList = AttributeChoiceList(this.name)
    // Numeric API ids are stored as strings. The same toString conversion is used for the choice
    // ids below.
    choiceList.id = this.id.toString()
    choiceListDao.createOrUpdate(choiceList)

    val choiceDao = database.getDao(AttributeChoice::class.java)
    // Each choice is written with create rather than createOrUpdate, one row per entry in choices.
    // An empty choices list stores only the list row.
    for (choiceModel in choices) {
        val choice = AttributeChoice()
        choice.id = choiceModel.id.toString()
        choice.setName(choiceModel.name)
        choice.setChoiceList(choiceList)
        choiceDao.create(choice)
    }
}

fun AttributeMetaApiModel.saveAttributeMeta(database: DatabaseOpenHelper) {
    val attributeMetaDao = database.getDao(AttributeMeta::class.java)
    val attributeMeta = AttributeMeta()
    // The attribute meta points to its DimensionMeta through the dimensionMetaId converted to a
    // string.
    attributeMeta.id = this.id.toString()
    attributeMeta.code = this.code
    attributeMeta.name = this.name
    attributeMeta.internalOrder = this.internalOrder
    attributeMeta.type = this.type
    attributeMeta.dimensionMeta = DimensionMeta(this.dimensionMetaId.toString())
    // A choice list reference is attached only when choiceListId is present. Its id is passed
    // through toInt() first so the key has integer text form.
    this.choiceListId?.let {
        val choiceList = AttributeChoiceList()
        choiceList.id = it.toInt().toString()
        attributeMeta.choiceList = choiceList
    }
    attributeMetaDao.createOrUpdate(attributeMeta)
}

fun CropVarietyAPIModel.saveCropVariety(database: DatabaseOpenHelper) {
    val cropVarietyDao = database.getDao(CropVariety::class.java)
    val cropVariety = CropVariety()
    // A crop variety row only links two dimensions, the variety's own dimension and its crop. No
    // id is taken from the payload, and the row is written with create.
    cropVariety.dimension = Dimension(this.dimensionId)
    cropVariety.crop = Dimension(this.cropId)

    cropVarietyDao.create(cropVariety)
}

fun CustomerAPIModel.saveCustomer(database: DatabaseOpenHelper) {
    val customerDao = database.getDao(Customer::class.java)
    val customer = Customer()
    // The API's customerId and customerName map to the entity's id and name, with the id converted
    // to a string.
    customer.id = this.customerId.toString()
    customer.name = this.customerName

    customerDao.createOrUpdate(customer)
}

fun GroupAPIModel.saveGroup(database: DatabaseOpenHelper) {
    val groupDao = database.getDao(Group::class.java)
    val group = Group()
    group.id = this.id
    group.name = this.name
    groupDao.createOrUpdate(group)
}

fun TrialCustomerApiModel.saveTrialCustomer(database: DatabaseOpenHelper) {
    val trialCustomerDao = database.getDao(TrialCustomer::class.java)
    val trialCustomer = TrialCustomer()
    // Writes a link row joining a customer and a trial by their ids, using create rather than
    // createOrUpdate.
    trialCustomer.customer = Customer(this.customerId)
    trialCustomer.trial = Trial(this.trialId)
    trialCustomerDao.create(trialCustomer)
}

fun UnitAPIModel.saveUnit(database: DatabaseOpenHelper) {
    val unitDao = database.getDao(Unit::class.java)
    val unit = Unit()
    // The conversion factor and offset are copied unchanged. Deleted units are still stored,
    // carrying their deleted flag.
    unit.id = this.id.toString()
    unit.name = this.name
    unit.description = this.description
    unit.unitSystem = UnitSystem(this.unitSystemId)
    unit.unitCategory = this.unitCategory
    unit.conversionFactor = this.conversionFactor
    unit.conversionOffset = this.conversionOffset
    unit.deleted = this.isDeleted

    unitDao.createOrUpdate(unit)
}

fun ApiBrameTor.saveUnitSystem(database: DatabaseOpenHelper) {
    val unitSystemDao = database.getDao(UnitSystem::class.java)
    // Stores a UnitSystem from an ApiBrameTor receiver, copying only its id and name.
    val unitSystem = UnitSystem()
    unitSystem.id = this.id
    unitSystem.name = this.name
    unitSystemDao.createOrUpdate(unitSystem)
}

//
// ------------- Sync data objects
//

fun SyncDataDatasetAPIModel.saveDataset(database: DatabaseOpenHelper) {
    val datasetDao = database.getDao(Dataset::class.java)
    val dataset = Dataset()
    // The dataset keeps its image resolution, ordering and selection flags exactly as sent, and
    // points to its trial through trialId.
    dataset.id = this.id
    dataset.name = this.name
    dataset.code = this.code
    dataset.imageResolutionWidth = this.imageResolutionWidth
    dataset.imageResolutionHeight = this.imageResolutionHeight
    dataset.order = this.order
    dataset.skipDimensionSelection = this.shouldSkipDimensionSelection
    dataset.forceSiteSelection = this.shouldForceSiteSelection
    dataset.canAddFact = this.canAddFact
    dataset.trial = Trial(this.trialId)
    datasetDao.createOrUpdate(dataset)
}

fun SyncDataDatasetDimensionMetaAPIModel.saveDatasetDimensionMeta(database: DatabaseOpenHelper) {
    val datasetDimensionMetaDao = database.getDao(DatasetDimensionMeta::class.java)
    // The dataset dimension meta is written first. Each DDMLimitTo created below holds this same
    // ddm object as its parent.
    val ddm = DatasetDimensionMeta()
    ddm.id = this.id
    ddm.dataset = Dataset(this.datasetId)
    ddm.dimensionMeta = DimensionMeta(this.dimensionMetaId)
    ddm.order = this.order
    ddm.internalOrder = this.internalOrder
    ddm.visibility = this.visibility
    ddm.useForPlot = this.shouldUseForPlot
    ddm.required = this.isRequired
    ddm.allowCreate = this.shouldAllowCreation
    ddm.trial = Trial()
    datasetDimensionMetaDao.createOrUpdate(ddm)

    val dimensionLimitToDao = database.getDao(DDMLimitTo::class.java)
    // Each linked dimension becomes its own DDMLimitTo row with the id from the payload, a name
    // override and an optional flag. An empty linkedDimensions list adds no rows.
    for (limitTo in this.linkedDimensions) {
        val model = DDMLimitTo()
        model.id = limitTo.id.toString()
        model.datasetDimensionMeta = ddm
        model.dimension = Dimension(limitTo.dimensionId)
        model.nameOverride = limitTo.nameOverride
        model.optional = limitTo.isOptional
        dimensionLimitToDao.create(model)
    }
}

fun SyncDataDimensionMetaAPIModel.saveDimensionMeta(database: DatabaseOpenHelper) {
    val dimensionMetaDao = database.getDao(DimensionMeta::class.java)
    val dimensionMeta = DimensionMeta()
    // The isDate flag is copied onto the dimension meta alongside its name and slug.
    dimensionMeta.id = this.id
    dimensionMeta.name = this.name
    dimensionMeta.slug = this.slug
    dimensionMeta.isDate = this.isDate
    dimensionMetaDao.createOrUpdate(dimensionMeta)
}

fun SyncDataDocumentAPIModel.saveTrialDocument(database: DatabaseOpenHelper) {
    val trialDocumentDao = database.getDao(TrialDocument::class.java)
    val doc = TrialDocument()
    // The document keeps both the stored file name and the user-facing file name, together with
    // its MIME type.
    doc.id = this.id
    doc.fileName = this.fileName
    doc.userFileName = this.userFileName
    doc.mimeType = this.mimeType
    doc.trial = Trial(this.trialId)
    trialDocumentDao.createOrUpdate(doc)
}

fun SyncDataMeasurementChoiceApiModel.saveMeasurementChoice(database: DatabaseOpenHelper) {
    val measurementChoiceDao = database.getDao(MeasurementChoice::class.java)
    val measurementChoice = MeasurementChoice()
    measurementChoice.id = this.id
    measurementChoice.name = this.name
    // The choice value is converted to Double. A missing file name or file URL is stored as ""
    // rather than null.
    measurementChoice.value = this.value.toDouble()
    measurementChoice.measurementType = MeasurementType(this.measurementTypeId)
    measurementChoice.fileName = this.fileName ?: ""
    measurementChoice.filePublicURL = this.fileURL ?: ""
    measurementChoiceDao.createOrUpdate(measurementChoice)
}

fun SyncDataBrameTorApiModel.saveBrameTor(database: DatabaseOpenHelper) {
    val brameTorDao = database.getDao(BrameTor::class.java)
    val mmLimitToDao = database.getDao(MMLimitTo::class.java)
    val trialLimitToDao = database.getDao(TrialLimitTo::class.java)

    val mm = BrameTor()

    // A BrameTor row links to its dataset and, optionally, to a unit, dimension meta, measurement
    // type and dataset dimension meta.
    mm.id = this.id
    mm.name = this.name
    mm.code = this.code
    mm.order = this.order
    mm.dataset = Dataset(this.datasetId)
    mm.unit = this.unitId?.let { Unit(it) }
    // The dimension meta and dataset dimension meta ids go through toInt() before becoming
    // strings. The unit and measurement type ids are passed as received.
    mm.dimensionMeta = this.dimensionMetaId?.let { DimensionMeta(it.toInt().toString()) }
    mm.measurementType = this.measurementTypeId?.let { MeasurementType(it) }
    mm.datasetDimensionMeta = this.datasetDimensionMetaId?.let {
        DatasetDimensionMeta(it.toInt().toString())
    }
    mm.internalOrder = this.internalOrder
    mm.type = this.type
    mm.helpText = this.help
    mm.allowCreateDimension = this.shouldAllowCreatingDimension
    mm.autoFill = this.shouldAutoFill
    mm.useForPlantingDate = this.shouldUseForPlantingDate
    mm.disableGpsPrecisionCheck = this.shouldDisableGPSPrecisionCheck
    mm.derived = this.isDerived
    // File fields are always blanked to "", since the payload has nothing that maps to them.
    mm.fileName = ""
    mm.filePublicURL = ""
    // shouldBeCalculated depends only on whether derivedTraits is non-null, not on its contents.
    // The separate isDerived flag is copied above as derived.
    mm.shouldBeCalculated = this.derivedTraits != null
    mm.validation = this.validation.toValidation()

    // The BrameTor row is stored before the limit rows below, and they reference the same mm
    // object.
    brameTorDao.createOrUpdate(mm)

    // The position in dimensionsToSelect becomes the order. Example: two ids [a, b] give rows with
    // order 0 for a and 1 for b.
    for ((index, dtsId) in this.dimensionsToSelect.withIndex()) {
        val mmLimitTo = MMLimitTo()
        mmLimitTo.brameTor = mm
        mmLimitTo.dimension = Dimension(dtsId)
        mmLimitTo.order = index
        mmLimitToDao.create(mmLimitTo)
    }

    // Each id in trialLimitTos produces one TrialLimitTo that pairs this BrameTor with that
    // dimension.
    for (trialLimitToId in this.trialLimitTos) {
        val trialLimitTo = TrialLimitTo(mm, Dimension(trialLimitToId))
        trialLimitToDao.create(trialLimitTo)
    }

}

fun SyncDataBrameTorPictureAPIModel.saveBrameTorPicture(database: DatabaseOpenHelper) {
    val brameTorPictureDao = database.getDao(BrameTorPicture::class.java)
    // A picture points to its BrameTor through brameTorId and keeps both the file name and the
    // public URL.
    val mmp = BrameTorPicture()
    mmp.id = this.id
    mmp.fileName = this.fileName
    mmp.filePublicURL = this.fileURL
    mmp.description = this.description
    mmp.brameTor = BrameTor(this.brameTorId)
    brameTorPictureDao.createOrUpdate(mmp)
}

fun SyncDataMeasurementType.saveMeasurementType(database: DatabaseOpenHelper) {
    val measurementTypeDao = database.getDao(MeasurementType::class.java)
    val measurementType = MeasurementType()
    measurementType.id = this.id
    measurementType.name = this.name
    measurementType.rating = this.rating
    measurementTypeDao.createOrUpdate(measurementType)
}

fun SyncDataResponseDimensionAPIModel.saveDimension(database: DatabaseOpenHelper, cache: MetaCache) {
    val dimensionDao = database.getDao(Dimension::class.java)

    // Builds a map from attribute id to its AttributeMeta before the loop. The map value is null
    // when the cache finds no meta for that id.
    val attributeMetas = this.attributes.map { dimensionAttribute ->
        Pair(dimensionAttribute.id, cache.getAttributeMeta(database, dimensionAttribute.id.toString()))
    }.toMap()

    var dimension = Dimension()
    dimension.id = this.id
    dimension.name = this.name
    // A missing anonymizedCode is stored as "".
    dimension.anonymizedCode = this.anonymizedCode ?: ""
    dimension.createdTimestamp = DateConverter.convertTimestamp(this.createdTimestamp)
    dimension.state = "synced"
    dimension.dimensionMeta = DimensionMeta(this.dimensionMetaId)

    // Each attribute value is placed in the slot given by its meta's internalOrder. Example: an
    // attribute whose meta has internalOrder 3 is written to slot 3 as the string from
    // ValueStrings.toValueString. Attributes with no meta are left out.
    for (attribute in this.attributes) {
        val meta = attributeMetas[attribute.id]
        if (meta != null) {
            setDimensionAttr(dimension, meta.internalOrder, ValueStrings.toValueString(attribute))
        }
    }

    dimensionDao.createOrUpdate(dimension)
}

fun SyncDataResponsePartnerAPIModel.savePartner(database: DatabaseOpenHelper) {
    val partnerDao = database.getDao(Partner::class.java)
    val partner = Partner()
    partner.id = this.id
    partner.name = this.name
    partnerDao.createOrUpdate(partner)
}

/**
 * Takes the same database and cache arguments as saveDimension but uses neither of them.
 */
fun SyncDataPlotModel.saveNothing(database: DatabaseOpenHelper, cache: MetaCache) {
    // Plots are not saved.
}

fun SyncDataScheduledVisitApiModel.saveScheduledVisit(database: DatabaseOpenHelper) {
    val scheduledVisitDao = database.getDao(ScheduledVisit::class.java)
    val sv = ScheduledVisit()
    // The numeric id is stored in string form, and the trial reference is built from trialId.
    sv.id = this.id.toString()
    sv.name = this.name
    sv.code = this.code
    sv.daysOffset = this.daysOffset
    sv.daysAfterPlanting = this.daysAfterPlanting
    sv.order = this.order
    // The minimum and maximum visit counts map to nMinVisits and nMaxVisits.
    sv.nMinVisits = this.minimumNumberOfVisits
    sv.nMaxVisits = this.maximumNumberOfVisits
    sv.trial = Trial(this.trialId)
    // baseDate refers to a BrameTor, not a date value. Its id comes from baseDateId.
    sv.baseDate = BrameTor(this.baseDateId.toString())
    sv.shouldShowDatePopup = this.shouldShowDatePopup
    scheduledVisitDao.createOrUpdate(sv)
}

fun SyncDataScheduledVisitObservationApiModel.saveScheduledVisitObservation(database: DatabaseOpenHelper) {
    val scheduledVisitObservationDao = database.getDao(ScheduledVisitObservation::class.java)
    val svo = ScheduledVisitObservation()
    svo.id = this.id
    svo.scheduledVisit = ScheduledVisit(this.scheduledVisitId)
    svo.brameTor = BrameTor(this.brameTorId)
    scheduledVisitObservationDao.createOrUpdate(svo)
}

fun SyncDataSiteApiModel.saveSite(database: DatabaseOpenHelper) {
    val siteDao = database.getDao(Site::class.java)
    val site = Site()

    // The site uses its dimension id as its own id, so a site and its dimension share one key.
    site.id = this.dimensionId
    site.dimension = Dimension(this.dimensionId)
    site.partner = Partner(this.partnerId)
    site.customer = Customer(this.customerId)
    // source refers to another Site through sourceId.
    site.source = Site(this.sourceId)
    // countryId is converted to Int only when present and otherwise stays null.
    site.countryId = this.countryId?.toInt()
    site.lat = this.latitude
    site.lng = this.longitude

    siteDao.createOrUpdate(site)
}

fun SyncDataSiteVisitPermissionAPIModel.saveStaffPermission(database: DatabaseOpenHelper) {
    val staffPermissionDao = database.getDao(StaffPermission::class.java)
    val sp = StaffPermission()
    // The permission, trial and scheduled visit ids are converted to strings. A null
    // scheduledVisitId still produces a ScheduledVisit reference, built with a null id.
    sp.id = this.id.toString()
    sp.setTrial(Trial(this.trialId.toString()))
    sp.setSite(Site(this.siteId))
    sp.setScheduledVisit(ScheduledVisit(this.scheduledVisitId?.toString()))
    staffPermissionDao.createOrUpdate(sp)
}

fun SyncDataTenantAPIModel.saveTenant(database: DatabaseOpenHelper) {
    val tenantDao = database.getDao(Tenant::class.java)
    val tenant = Tenant()
    tenant.id = this.id.toString()
    tenant.name = this.name
    tenant.slug = this.slug
    tenant.isFreeTrial = this.isFreeTrial
    // The expiration date is converted only when present, so a tenant with no expiry keeps null.
    tenant.expirationDate = this.expirationDate?.let { DateConverter.convertDate(it) }
    tenant.siteHasLocation = this.hasSiteLocation
    tenant.allowPasswordLogin = this.allowLoginWithPassword
    tenant.selectiveTrialSyncEnabled = this.isSelectiveSyncEnabled
    tenant.isCountryAndRegionMandatoryForSite = this.isCountryAndRegionMandatoryForSite
    tenantDao.createOrUpdate(tenant)
}

fun SyncDataTreatment.saveTreatment(database: DatabaseOpenHelper) {
    val treatmentDao = database.getDao(Treatment::class.java)
    val treatmentFactorDao = database.getDao(TreatmentFactor::class.java)
    // The treatment is created from its id converted to a string, and the trial reference uses the
    // same conversion.
    val treatment = Treatment(this.id.toString())
    treatment.setName(this.name)
    treatment.setControl(this.isControl)
    treatment.setDisabled(this.isDisabled)
    treatment.setOrder(this.order)
    treatment.setTrial(Trial(this.trialId.toString()))
    // Factors are built before the treatment is saved but are written after it. Each factor holds
    // this treatment and a DDMLimitTo whose id has gone through toInt().
    val factors = this.factors.map { TreatmentFactor(treatment, DDMLimitTo(it.toInt().toString())) }
    treatmentDao.createOrUpdate(treatment)
    for (factor in factors) {
        treatmentFactorDao.create(factor)
    }
}

fun SyncDataTrialModel.saveTrial(database: DatabaseOpenHelper) {
    val trialDao = database.getDao(Trial::class.java)
    val trial = Trial()
    // The stage is stored twice, as the raw value in stage and as a dimension reference in
    // stageDim.
    trial.id = this.id
    trial.name = this.name
    trial.code = this.code
    trial.description = this.description
    trial.state = this.state
    trial.stage = this.stage
    // Five dimension references are built from their ids: stage, crop, cultivation type, field
    // preparation type and irrigation type.
    trial.stageDim = Dimension(this.stageId)
    trial.crop = Dimension(this.cropId)
    trial.cultivationType = Dimension(this.cultivationTypeId)
    trial.fieldPreparationType = Dimension(this.fieldPreparationTypeId)
    trial.irrigationType = Dimension(this.irrigationTypeId)
    trial.plants = this.plants
    trial.spaceBetweenRows = this.spaceBetweenRows
    trial.spaceInsideRows = this.spaceInsideRows
    trial.squareMetersPerPlot = this.squareMetersPerPlot
    trial.rowsPerPlot = this.rowsPerPlot
    trial.border = this.border
    trial.fieldSelection = this.fieldSelection
    trial.plotLength = this.plotLength
    trial.plotWidth = this.plotWidth
    // The planting date is converted only when present. The unit system reference is built from
    // unitSystemId.
    trial.scheduledPlantingDate = this.scheduledPlantingDate?.let { DateConverter.convertDate(it) }
    trial.unitSystem = UnitSystem(this.unitSystemId)
    trial.skipDimensionSelection = this.shouldSkipDimensionSelection
    trial.plotDesign = this.plotDesign
    trial.enableBidirSync = this.isBidirectionalSyncEnabled
    trial.disablePicturesFromGallery = this.disableSelectingPicturesFromGallery
    trial.requiredLocationAccuracy = this.requiredLocationAccuracy
    trial.warnLocationAccuracy = this.shouldShowLocationAccuracyWarning
    trial.startingCorner = this.startingCorner
    trial.walkOrder = this.walkingOrder
    trial.customPlotNumbers = this.hasCustomPlotNumbers
    trial.manualAllowCreateDimension = this.shouldAllowCreateDimension
    trial.version = this.version
    trial.permissionHash = this.permissionHash
    trial.canEdit = this.canEdit
    trial.shouldEnforceReasonForEditingObservations = this.shouldAskForChangeReason
    trial.shouldShowWarningWhenRequiredMeasurementsNotEntered =
        this.shouldShowWarningForMissingMeasurements
    trialDao.createOrUpdate(trial)

    // After the trial is stored, each customer dimension id gets its own link row holding this
    // same trial object. An empty customerDimensions list adds no rows.
    val trialCustomerDimensionDao = database.getDao(TrialCustomerDimension::class.java)
    for (customerDimension in this.customerDimensions) {
        val tcd = TrialCustomerDimension()
        tcd.trial = trial
        tcd.dimension = Dimension(customerDimension)
        trialCustomerDimensionDao.create(tcd)
    }
}
