package app.trial

import app.inappmessaging.storage.SelectableBrameTorOptions
import app.inappmessaging.storage.TrialPlotDimension
import app.models.ExtraModel
import app.models.SyncState
import android.text.TextUtils
import app.changereason.ChangeReasonOption
import app.chart.FactLocationModel
import app.chart.Severity
import app.data.ValidationResult
import app.models.DimensionMetaModel
import app.trial4.ColumnGroup
import app.chart.TrialAndDatasetDetails
import app.data2.LookupSource
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.SelectableBrameTorWithOptionsModel
import app.plot.GridFactory
import app.plot.PlotGridModel
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.UnitModel
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture
import com.belvania.fieldtrials.backend.db.models.Extra
import com.belvania.fieldtrials.overview.edit.data.ExtraEdit
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit
import com.belvania.fieldtrials.utils.JSONUtils
import java.io.File
import kotlinx.datetime.Instant
import app.models.MeasurementType2
import com.belvania.fieldtrials.backend.db.models.BrameTorType
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper
import com.belvania.fieldtrials.utils.ExceptionRunnable
import java.util.Date
import app.plot.filter.ViewType
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.dao.DatabaseTask
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.overview.data.FactSaverInterface
import com.belvania.fieldtrials.overview.data.OverviewData
import com.belvania.fieldtrials.overview.data.SharedStore
import com.belvania.fieldtrials.overview.data.OverviewDataProviderInterface
import com.belvania.fieldtrials.overview.data.OverviewVisitDataProviderInterface
import com.belvania.fieldtrials.overview.data.TraitActionHandlerInterface
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters
import com.belvania.fieldtrials.overview.filters.model.PersistentFiltersStoreInterface
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface
import com.belvania.fieldtrials.utils.Dao
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitViewModel
import com.elberix.evrivel.quicktrialscore.grid.GridIndexGenerator
import com.elberix.evrivel.quicktrialscore.traitLimit.TraitLimitHandler
import java.sql.SQLException
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The overview data model under the names the Gen-B views, adapters and editors call. The grid
 * itself is overview/data/OverviewData (its Gen-A twin, one copy built): reload() loads it the way
 * OverviewPresenter did, and each member here reads or changes that grid.
 */
internal class TrialDataController(
    private val overviewDataProvider: OverviewDataProviderInterface,
    private val trialDetailProvider: TrialDetailProviderInterface,
    private val overviewVisitDataProvider: OverviewVisitDataProviderInterface,
    private val persistentFiltersStore: PersistentFiltersStoreInterface,
    private val analytics: EvriVelAnalyticsInterface,
    private val resourceProvider: ResourceProviderInterface,
    private val traitActionHandler: TraitActionHandlerInterface,
    private val gridIndexGenerator: GridIndexGenerator,
    private val traitLimitHandler: TraitLimitHandler,
    private val factSaver: FactSaverInterface,
    private val derivedTraitViewModel: DerivedTraitViewModel,
    private val trialStore: ExperimentDao,
    private val trialDetailSource: LookupSource,
    private val brameTorStore: GroupDao,
    private val gridFactory: GridFactory,
    private val trialId: String,
    private val siteId: String?,
    private val visitId: String?,
) {
    /** The loaded grid; set by reload(). */
    lateinit var data: OverviewData
        private set
    private lateinit var filters: PersistentFilters
    // What the Gen-B filters and plots layout screens read; loaded with the grid.
    private lateinit var details: TrialAndDatasetDetails
    private lateinit var filterOptions: List<SelectableBrameTorWithOptionsModel>
    private val changedIndices = MutableSharedFlow<Int>(extraBufferCapacity = 64)

    /** Loads (again) the filters and the grid off the main thread, then runs onLoaded. */
    fun reload(onLoaded: () -> Unit) {
        if (::data.isInitialized) data.startLoading()
        filters = persistentFiltersStore.load(trialId)
        Dao.trial.runThrowing(Callable {
            details = runBlocking { trialDetailSource.load(trialStore.getExperiment(trialId.toInt()), siteId, visitId) }
            filterOptions = brameTorStore.listGroupsWith(trialId.toInt(), null)
                .filterIsInstance<SelectableBrameTorWithOptionsModel>()
            overviewDataProvider.getOverviewData(
                trialDetailProvider, overviewVisitDataProvider, analytics, resourceProvider,
                traitActionHandler, factSaver, gridIndexGenerator, traitLimitHandler,
                derivedTraitViewModel, filters, trialId, siteId, visitId
            )
        }, DatabaseTask.OnSuccess { loaded ->
            data = loaded
            extraEdits.clear()
            onLoaded()
        })
    }

    fun getChangedIndices(): Flow<Int> = changedIndices

    // Grid shape: header rows, plots (rows) and value columns.
    fun getPlotCount(): Int = data.countPlots()
    fun getCellsPerPlot(): Int = data.nCols()
    fun getColumnCount(): Int = data.headerHeight()
    fun getHeaderRowCount(): Int = data.headerHeight()
    fun findDefaultDimension(): Int = data.observationRowIdx
    fun isCellCounted(headerRow: Int): Boolean = data.isHeaderRowVisible(headerRow)
    fun getCellCodeLabel(headerRow: Int): String? = data.headerRowName(headerRow)
    fun getCellSize(headerRow: Int): Int = data.countHeaders(headerRow)
    fun getCellWeight(headerRow: Int, header: Int): Int = data.headerRowSpanCount(headerRow, header)
    fun getCellRank(headerRow: Int, header: Int): Int = data.headerRowSpanCount(headerRow, header)
    fun getCellRef(headerRow: Int, header: Int): String? = data.headerLabel(headerRow, header)
    fun getCellCode(headerRow: Int, header: Int): String? = data.headerLabel(headerRow, header)
    fun getCellNameByIndex(headerRow: Int, header: Int): String? = data.headerLabel(headerRow, header)
    fun getCellName(headerRow: Int, header: Int, column: Int): String? = data.headerByCol(headerRow, column)
    fun getFileName(headerRow: Int, column: Int): String? = data.headerByCol(headerRow, column)
    fun getCellPriority(headerRow: Int, header: Int): Int = data.headerColorNumber(headerRow, header)
    fun isCellVisible(headerRow: Int, header: Int): Boolean = data.headerHasMenu(headerRow, header)
    fun isCellActive(headerRow: Int, header: Int): Boolean = data.headerCanAdd(headerRow, header)
    fun isCellEditableFlag(headerRow: Int, header: Int): Boolean = data.headerCanDelete(headerRow, header)
    fun isRowRemovable(headerRow: Int): Boolean = data.headerCanChangeDate(headerRow)

    // Plot rows.
    fun formatCellName(row: Int): String? = data.plot(row)
    fun getRowCount(): Int = data.countPlotDetails()
    /** The detail row's dimension meta id, as the plot groups of the linear view key it. */
    fun getCellOwner(detail: Int): Int? = data.plotDMId(detail)?.toIntOrNull()
    fun getCellDimension(detail: Int): String? = data.plotDMName(detail)
    fun hasMultiplePlots(row: Int): Boolean = data.showPlotLength(row)
    fun getCellVersionNumber(row: Int): Int = data.plotLengthCount(row)
    fun getPlotCodeLabel(row: Int): String? = data.treatmentName(row)
    fun isLastPlot(row: Int, detail: Int): Boolean = data.highlightPlotDetail(row, detail)
    fun getPlotLabel(row: Int, detail: Int): String? = data.plotDetail(row, detail)
    fun canSubmit(): Boolean = data.canAddPlot()
    fun isSyncing(): Boolean = data.canAddPlot()
    fun canAddPlot(): Boolean = data.canAddPlot()
    /** Manual-layout trials have a fixed plot layout; the others have variable-length rows. */
    fun hasFixedPlotLayout(): Boolean = data.trial.isManualLayoutTrial
    fun getPlotIdAt(row: Int): String? = data.plotId(row)
    /** The master dataset's reference dimension meta a new plot is added under. */
    fun getSelectedIndex(): String? = data.referenceDDMId()
    fun indexOfPlot(plotId: String?): Int? = data.plotRowFromId(plotId)
    fun indexOfDimensions(dimensionIds: List<String>): Int? = data.plotRowFromDimensions(dimensionIds)
    fun containsPlot(plotId: String?): Boolean = data.hasPlotWithId(plotId)

    // Values, by value index (row * columns + column).
    fun formatCellValue(index: Int): String? = data.value(index)
    fun isCellSelectable(index: Int): Boolean = data.active(index)
    fun isCellFlagged(index: Int): Boolean = data.hasExtras(index)
    fun isCellValueSet(index: Int): Boolean = data.isDisabled(index)
    fun isCellPending(index: Int): Boolean = data.cantEdit(index)
    fun isCellExtraPresent(index: Int): Boolean = TextUtils.isEmpty(data.value(index))
    /**
     * The plot groups of the linear view: each group's datasets give its columns, with its plot rows
     * and dimension metas. Gen-A groups have no hierarchy level; their dimension count stands in.
     */
    fun getCellsList(): List<ColumnGroup> = data.values.norm.normalizedRowGroups.map { group ->
        val datasetIds = group.datasets.map { it.id }.toSet()
        ColumnGroup(
            (0 until data.nCols()).filter { data.dataset(it).id in datasetIds }.toSet(),
            group.rowIdxs,
            group.dmIds.map { it.toIntOrNull() }.toSet(),
            group.dmIds.size,
            0,
            group.datasets.minOfOrNull { it.order } ?: 0,
            group.hasSite
        )
    }
    fun toCellIndexWithOffset(index: Int): Int = data.values.norm.normValueIdx(index)
    fun findNextEmptyCell(index: Int): Int = data.nextEmptyIdx(index)
    fun isReadOnly(index: Int): Boolean = data.cantEdit(index)
    fun isLocked(index: Int): Boolean = data.isDisabled(index)
    fun selectCell(index: Int) = data.activate(index)
    fun stopEditing() = data.deactivate()

    // Screen state.
    fun getTrialName(): String? = data.siteName()
    fun getSubtitle(): String? = data.siteName()
    fun getObservationCount(): String? = data.siteName()
    fun getFilterCount(): Int = data.countFilters()
    fun isSubmitting(): Boolean = data.isPreview
    fun isStatusVisible(): Boolean = data.isPreview
    fun getCellFlagSet(): StateFlow<String?> = MutableStateFlow(data.errorMessage)
    fun getMissingFact(): StateFlow<String?> = MutableStateFlow(data.errorMessage)
    fun getSaveState(): StateFlow<Boolean> = MutableStateFlow(data.isLoading)
    fun getActionsEnabled(): StateFlow<Boolean> = MutableStateFlow(data.isLoading)
    fun reset() = data.setErrorMessage(null)
    fun getMenuItems(): Boolean = data.hasDerivedTraitsToCalculate
    fun getViewType(): ViewType = ViewType.fromValue(filters.viewType)
    fun getTrialType(): ViewType = getViewType()

    // The Gen-B filters screen: the trial's datasets, its choice measurements with their options,
    // and the scheduled visit of the visit shown.
    fun getFilters(): TrialAndDatasetDetails = details
    fun getFilterOptions(): List<SelectableBrameTorWithOptionsModel> = filterOptions
    fun getVisitFilters(visitId: String?): Int? =
        visitId?.let { SharedStore.scheduledVisitIdOfVisit(it)?.toIntOrNull() }

    /** The plots of the shown site laid out on the master dataset (opened from a site's overview). */
    fun getPlotsLayout(): PlotGridModel = gridFactory.create(details.trial, details.masterDatasetWithDetails!!, siteId!!)

    /** Stores the chosen view type with the trial's filters. */
    fun setViewType(viewType: ViewType, onDone: () -> Unit) {
        // The presenter may choose the view type before the first load.
        if (!::filters.isInitialized) filters = persistentFiltersStore.load(trialId)
        filters.viewType = viewType.value
        filters.store(trialId)
        onDone()
    }

    // Location accuracy (the trial's required accuracy in metres).
    fun toInt(accuracy: Double?): Int? = accuracy?.let { Math.round(it).toInt() }
    fun getDecimalPlaces(): Int = data.requiredLocationAccuracy()
    fun canEditCell(index: Int): Boolean = data.warnLocationAccuracy(index)

    /** NORMAL when the trial asks for no accuracy or the current one is within it. */
    fun getCellStatus(accuracy: Double?): Severity {
        val required = data.requiredLocationAccuracy()
        val current = toInt(accuracy)
        return if (required == -1 || current != null && current <= required) Severity.NORMAL else Severity.WARNING
    }

    /** Calculates the derived traits, then calls back. */
    fun save(onDone: () -> Unit) = data.calculateDerivedTraits { onDone() }

    /** Tells whether data still waits for upload, off the main thread. */
    fun loadGlobalMenu(onLoaded: (Boolean) -> Unit) {
        Dao.trial.runThrowing(Callable { SharedStore.needsUpload() }, DatabaseTask.OnSuccess { needSync -> onLoaded(needSync) })
    }

    // Editing a value.
    /** Location and date measurements get an automatic value before editing. */
    fun requiresNewRow(index: Int): Boolean = when (BrameTorType.fromString(data.mm(index).type())) {
        BrameTorType.LOCATION, BrameTorType.DATE -> true
        else -> false
    }

    fun createRow(index: Int, location: FactLocationModel?, onDone: () -> Unit) {
        data.autoFillValue(index, location.toPoint())
        onDone()
    }

    /** (store?, ask for a change reason?, previous value) for the value now in the cell. */
    fun checkChangeReason(index: Int): Triple<Boolean, Boolean, FactMeasurementValue?> {
        val check = data.shouldStoreAndAskForChangeReason(index, data.parsedValue(index))
        return Triple(check.first, check.second, toFactValue(index, check.third))
    }

    fun getReasonOptions(): List<ChangeReasonOption> =
        data.changeReasons.map { ChangeReasonOption(it.localizedText, it.code) }

    /** The measurement's name, asked about before copy and fill. */
    fun getChangeReasonOptions(index: Int): String? = data.mm(index).name()

    fun saveValue(index: Int, location: FactLocationModel?, reason: String?, unused: Any?, onDone: () -> Unit) {
        data.storeFact(index, data.parsedValue(index), location.toPoint(), reason)
        changedIndices.tryEmit(index)
        onDone()
    }

    /** Copies the value into the empty cells below it, then calls back. */
    fun confirmValue(index: Int, location: FactLocationModel?, reason: String?, onDone: () -> Unit) =
        data.copyAndFill(index, location.toPoint()) { onDone() }

    /** Puts the stored value back into the cell. */
    fun discardChange(index: Int) {
        val fact = data.getFact(index)
        data.setValue(index, fact?.let { data.mm(index).getValue(it) }, null)
    }

    fun restoreValue(index: Int, original: FactMeasurementValue?) =
        data.setValue(index, original?.let { DynamicValuesHelper.stringToObject(data.mm(index).type(), it.value) }, null)

    fun duplicateRow(row: Int, column: Int, location: FactLocationModel?, onDone: () -> Unit) =
        data.duplicate(row, column, location.toPoint()) { onDone() }

    /** Counts what deleting would remove; confirmation then calls deleteEntry. */
    fun deleteRow(row: Int, column: Int, onCounted: (Int) -> Unit) =
        data.countDelete(row, column) { count -> onCounted(count) }

    fun deleteEntry(row: Int, column: Int, onDone: () -> Unit) {
        Dao.trial.runThrowing(ExceptionRunnable { data.delete(row, column) }, Runnable { onDone() })
    }

    fun addDimension(dimension: Dimension) = data.addDimension(dimension)

    /** A scanned barcode runs the trial's barcode actions (set a value, play a sound) on the grid. */
    fun updateFactLocation(barcode: String?, location: FactLocationModel?) {
        data.onBarcodeRead(barcode, location.toPoint())
    }

    // The open cell as the editors read it.
    fun getCellType(index: Int): MeasurementType2? = MeasurementType2.fromValue(data.mm(index).type())
    fun getCellRemark(index: Int): String? = data.mm(index).name()
    fun getCellNote(index: Int): String? = data.unit(index)?.name
    fun getCellUnit(index: Int): UnitModel? = data.unit(index)?.let {
        UnitModel(it.id.toInt(), it.name, it.description ?: "", it.unitCategory ?: "", it.conversionFactor,
            it.conversionOffset, it.deleted, it.unitSystem?.id?.toIntOrNull() ?: 0)
    }
    fun getCellFlagCount(index: Int): Int = data.dataset(index).imageResolutionHeight
    fun getCellWidth(index: Int): Int = data.dataset(index).imageResolutionWidth
    fun isNotInDataset(index: Int): Boolean = TextUtils.isEmpty(data.value(index))
    fun hasCellValue(index: Int): Boolean = data.hasHelpText(index)
    fun isCellRequired(index: Int): Boolean = !data.isPreview && data.mm(index).canAddDimension()
    fun isNotLocked(): Boolean = data.showPicturesFromGallery()
    fun getCellDatasetEntry(index: Int): DimensionMetaModel? = data.mm(index).dmToAdd()?.let {
        DimensionMetaModel(it.id.toInt(), it.name, it.slug, it.isDate)
    }

    /** Copy and fill is offered for plain values, not for pictures, signatures or files. */
    fun isNotAttachment(index: Int): Boolean {
        val type = data.mm(index).type()
        return !BrameTorType.isMultiPicturesType(type) && !BrameTorType.isPictureType(type) &&
            !BrameTorType.isSignatureType(type) && !BrameTorType.isFileType(type)
    }

    fun getCellFactOrNull(index: Int): FactMeasurementModel? = toFactValue(index, data.parsedValue(index))?.let {
        FactMeasurementModel(null, data.mm(index).dbId().toInt(), data.mm(index).order(), it)
    }

    /** Parses and checks typed text as the Gen-A edit does; a valid value lands in the cell. */
    fun validateCell(text: String?, index: Int): ValidationResult {
        val edit = ObservationEdit.fetch(data, index, analytics)
        edit.setInputValue(text, null)
        val error = edit.validationError()
        return ValidationResult(if (error.isNullOrEmpty()) null else error, toFactValue(index, data.parsedValue(index)))
    }

    fun setCellValue(index: Int, value: FactMeasurementValue?) {
        data.setValue(index, value?.let { DynamicValuesHelper.stringToObject(data.mm(index).type(), it.value) }, null)
        changedIndices.tryEmit(index)
    }

    fun getCellFormat(index: Int): String? = data.helpText(index)

    /** The cell as the Gen-A edit screens (help, barcode) read it. */
    fun fetchEdit(index: Int): ObservationEdit = ObservationEdit.fetch(data, index, analytics)

    /** An area in square metres in the cell's unit. */
    fun convertValue(area: Double, index: Int): Double {
        val unit = data.unit(index)
        val squareMeters = SharedStore.squareMeters()
        return if (unit == null || squareMeters == null) area else unit.convert(area, squareMeters)
    }

    fun getCellExtras(index: Int): List<SelectableBrameTorOptions> = data.mm(index).choices().map {
        SelectableBrameTorOptions(it.value ?: "", it.name ?: "", it.value?.toDoubleOrNull() ?: 0.0, it.image?.name)
    }

    fun getCellMap(index: Int): Map<String?, String?> = data.mm(index).choices().associate { it.value to it.name }
    fun getCellsForPlot(index: Int): List<BrameTorPicture> = data.mm(index).helpPictures()
    fun getCellCount(index: Int): Int = data.countHelpPictures(index)
    fun getCellExtraLabel(index: Int, picture: Int): String? = data.mm(index).helpPictures()[picture].fileName
    fun getCellLabel(index: Int, picture: Int): String? = data.mm(index).helpPictures()[picture].description

    // The picture extras of a cell, kept by the Gen-A ExtraEdit, which writes each change through.
    private val extraEdits = mutableMapOf<Int, ExtraEdit>()

    private fun extras(index: Int): ExtraEdit = extraEdits.getOrPut(index) { ExtraEdit.open(data, index) }

    fun getExtrasForCell(index: Int): List<ExtraModel> = extras(index).extras().map { it.toModel(index) }

    fun buildCellFact(index: Int, location: FactLocationModel?): ExtraModel =
        data.makeExtra(index, location.toPoint()).toModel(index)

    /** A position past the list adds a picture (the empty extra is reused first). */
    fun addFileExtra(index: Int, position: Int, filename: String, location: FactLocationModel?) {
        val edit = extras(index)
        edit.setPicture(if (position < edit.count()) position else -1, File(filename), location.toPoint())
    }

    fun setCellComment(index: Int, position: Int, comment: String?, location: FactLocationModel?) =
        extras(index).setComment(position, comment, location.toPoint())

    /** Removes the picture at position (the first extra only loses its file). */
    fun applyExtra(index: Int, position: Int, location: FactLocationModel?) =
        extras(index).removePicture(position, location.toPoint())

    /** A Gen-A extra as the picture editors list it; its dimension ids are not carried over. */
    private fun Extra.toModel(index: Int): ExtraModel {
        val point = location
        return ExtraModel(
            id.toString(),
            Instant.fromEpochMilliseconds((timestamp ?: Date()).time),
            Instant.fromEpochMilliseconds((createdTimestamp ?: Date()).time),
            point?.coordinates?.getOrNull(1),
            point?.coordinates?.getOrNull(0),
            point?.coordinates?.getOrNull(2),
            point?.horizontal_accuracy,
            point?.vertical_accuracy,
            point?.valid_at?.let { Instant.fromEpochMilliseconds(it.time) },
            updatedAttributes?.let { JSONUtils.mapper.readValue(it, Array<String>::class.java).toList() },
            filename,
            filePublicURL,
            comment,
            SyncState.fromApiValue(state ?: "") ?: SyncState.DRAFT,
            createdLocally,
            deleted,
            fileUploaded,
            historyId?.toString() ?: "",
            data.referenceDimId(index),
            visit?.id,
            dataset?.id?.toIntOrNull() ?: 0,
            brameTor?.id?.toIntOrNull(),
            fact?.id?.toString(),
            emptyList(),
        )
    }

    private fun FactLocationModel?.toPoint(): GeoJSONPoint? = this?.let {
        GeoJSONPoint.fromParts(it.latitude, it.longitude, it.altitude, it.horizontalAccuracy, it.verticalAccuracy,
            it.validUntil?.let { at -> Date(at.toEpochMilliseconds()) })
    }

    /** A Gen-A cell value as the model the editors use (same stored text). */
    private fun toFactValue(index: Int, value: Any?): FactMeasurementValue? {
        val type = data.mm(index).type()
        val text = DynamicValuesHelper.objectToString(type, value) ?: return null
        val measurementType = MeasurementType2.fromValue(type) ?: return null
        return FactMeasurementValue.create(measurementType, text, true, data.unit(index)?.id?.toIntOrNull())
    }

    fun hasPendingUploads(): Boolean = try {
        SharedStore.needsUpload()
    } catch (e: SQLException) {
        false
    }

    private class ActionRunner(private val action: () -> Unit) {
        fun run() = action()
    }

    private class ItemDateComparator : Comparator<SelectableBrameTorOptions> {
        override fun compare(a: SelectableBrameTorOptions, b: SelectableBrameTorOptions): Int {
            // Sorts ascending by value; compareValues puts null before any non-null value.
            return compareValues(a.value, b.value)
        }
    }

    private class FlagObserver(private val emitter: (Boolean) -> Unit) {
        suspend fun invokeWithFlag(flag: Boolean) {
            // The emitter always runs on the Main dispatcher, whatever context the caller is in.
            withContext(Dispatchers.Main) {
                emitter.invoke(flag)
            }
        }
    }

    private class ItemOrderComparator : Comparator<TrialPlotDimension> {
        override fun compare(a: TrialPlotDimension, b: TrialPlotDimension): Int {
            // Sorts ascending by plot dimension order; null orders come first.
            return compareValues(a.plotDimension.order, b.plotDimension.order)
        }
    }

    private class CallbackRunner(private val callback: () -> Unit) {
        fun run() = callback()
    }
}
