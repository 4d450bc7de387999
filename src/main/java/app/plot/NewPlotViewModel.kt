/*
 * Holds the form state for adding a plot from a template. The user picks an existing dimension or
 * the extra create-new entry and, for a new one, types a name. save validates the input, then in
 * one database transaction optionally writes the new dimension, records it, and inserts the copied
 * plot. It reports the resulting ids on the main dispatcher.
 */
package app.plot

import app.core.IdGenerator
import app.core.MessageKey
import app.core.MessageResolver
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.SyncDao
import app.models.PlotModel
import app.models.SyncState
import app.cash.sqldelight.Transacter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewPlotViewModel(
    private val uuidProvider: IdGenerator,
    private val stringProvider: MessageResolver,
    private val dimensionStore: SyncDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val plotStore: AnalyticsDao,
    private val createPlotData: CreatePlotData,
    private val transacter: Transacter,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * Guards against overlapping saves. It is set before the coroutine starts and cleared on the
     * main dispatcher after the coroutine ends.
     */
    private val _savingState = MutableStateFlow(false)
    private val savingState = _savingState.asStateFlow()

    /**
     * A single error slot serves both the name check and the selection check.
     */
    private val _nameErrorState = MutableStateFlow<String?>(null)
    val nameErrorState = _nameErrorState.asStateFlow()

    /**
     * Null means nothing is chosen; an index equal to dimensionOptions.size means the create-new
     * entry.
     */
    private val _selectedIndexState = MutableStateFlow<Int?>(null)
    val selectedIndexState = _selectedIndexState.asStateFlow()

    private val _nameState = MutableStateFlow("")
    val nameState = _nameState.asStateFlow()

    val datasetName
        get() = createPlotData.datasetName

    /**
     * Passes the position after the template, so a template numbered 4 yields the argument "5".
     */
    val newPlotName
        get() =
            stringProvider.resolve(
                MessageKey.NEW_PLOT_NAME_POSITION,
                listOf((createPlotData.templatePlot.number + 1).toString()),
            )

    /**
     * The create-new label is appended last, so its index equals dimensionOptions.size, which is
     * what isNewDimensionSelected tests.
     */
    val dimensionOptionNames
        get() =
            createPlotData.dimensionOptions.map {
                it.name
            } +
                stringProvider.resolve(
                    MessageKey.CREATE_NEW_ITEM,
                    listOf(datasetName),
                )

    /**
     * Applies only when create-new is chosen. A blank name gets the required message with its
     * first character uppercased, and a trimmed name over 191 characters gets the too-long
     * message. Otherwise the current error is kept unchanged.
     */
    private fun validateName() {
        _nameErrorState.value =
            if (isNewDimensionSelected()) {
                if (_nameState.value.isBlank()) {
                    stringProvider.resolve(
                        MessageKey.NAME_IS_REQUIRED_FOR_TYPE,
                        listOf(datasetName),
                    ).replaceFirstChar(Char::uppercase)
                } else if (_nameState.value.trim().length > 191) {
                    stringProvider.getString(
                        MessageKey.FIELD_VALUE_TOO_LONG_ERROR,
                    )
                } else {
                    _nameErrorState.value
                }
            } else {
                _nameErrorState.value
            }
    }

    /**
     * A null index sets the selection-required message; any other index leaves the current error
     * as it is.
     */
    private fun validateSelection() {
        _nameErrorState.value =
            if (_selectedIndexState.value ==
                null
            ) {
                stringProvider.resolve(
                    MessageKey.SELECTION_IS_REQUIRED_FOR_TYPE,
                    listOf(datasetName),
                ).replaceFirstChar(Char::uppercase)
            } else {
                _nameErrorState.value
            }
    }

    /**
     * Calls onFinished(null, null) without saving when a save is in progress or validation fails.
     * After a save it passes the new plot id and, only for a newly created dimension, that
     * dimension's id; both are null if the transaction threw.
     */
    fun save(onFinished: (String?, String?) -> Unit) {
        if (_savingState.value) {
            onFinished(null, null)
            return
        }
        // Because neither validator clears an existing message, the reset here lets input that is
        // now valid pass.
        _nameErrorState.value = null
        validateSelection()
        validateName()
        if (_nameErrorState.value != null) {
            onFinished(null, null)
            return
        }

        // Set synchronously before launching, so a second call made meanwhile returns at once.
        _savingState.value = true

        val dimensionName = _nameState.value.trim()
        val isNewCategory = isNewDimensionSelected()

        // Determine final category ID
        val finalDimensionId =
            if (isNewCategory) {
                // The new dimension's id is generated up front so it can be reported back after
                // the transaction.
                uuidProvider.newUuid().replace("-", "")
            } else {
                // The non-null assertion relies on validateSelection having rejected a null index.
                createPlotData.dimensionOptions[_selectedIndexState.value!!].id
            }

        val analyticsId = uuidProvider.newUuid().replace("-", "")
        // A fresh scope on the injected dispatcher runs the writes, separate from any caller
        // scope.
        CoroutineScope(dispatcher).launch {
            var hasError = false

            try {
                // All writes share one transaction, so an exception in any of them rolls back the
                // dimension and the plot together.
                transacter.transaction {
                    if (isNewCategory) {
                        dimensionStore.updateSync(
                            finalDimensionId,
                            dimensionName,
                            createPlotData.dimensionIndex,
                        )
                    }

                    datasetDimensionMetaStore.updateCount(
                        createPlotData.trialId,
                        finalDimensionId,
                        createPlotData.dimensionIndex,
                    )

                    val templatePlotHeader =
                        plotStore.getAnalyticsHandle(
                            createPlotData.datasetWithDetails,
                            createPlotData.templatePlot,
                        )

                    // The new plot copies the template. Number and columnPosition come from the
                    // handle pair (second, first). Only dimensions whose dimensionMetaId equals
                    // dimensionIndex are repointed to the chosen id.
                    plotStore.addAll(
                        listOf(
                            PlotModel(
                                id = analyticsId,
                                name = "",
                                number = templatePlotHeader.second,
                                length = 1,
                                columnPosition = templatePlotHeader.first,
                                rowPosition = createPlotData.templatePlot.rowPosition,
                                state = SyncState.DRAFT,
                                hasCustomName = false,
                                isCustomerPlot = true,
                                isDeleted = false,
                                historyId = uuidProvider.newUuid(),
                                referenceDimensionId = createPlotData.templatePlot.referenceDimensionId,
                                treatmentId = null,
                                dimensions =
                                    createPlotData.templatePlot.dimensions.map {
                                        if (it.dimensionMetaId == createPlotData.dimensionIndex) {
                                            it.copy(dimensionId = finalDimensionId)
                                        } else {
                                            it
                                        }
                                    },
                                trialId = createPlotData.templatePlot.trialId,
                                datasetId = createPlotData.templatePlot.datasetId,
                            ),
                        ),
                    )
                }
            } catch (e: Exception) {
                // Any exception is swallowed here and surfaces only as null ids in the callback.
                hasError = true
            }

            // The flag reset and the callback run on the main dispatcher, so onFinished can update
            // UI state.
            withContext(Dispatchers.Main) {
                _savingState.value = false
                onFinished(
                    if (hasError) {
                        null
                    } else {
                        analyticsId
                    },
                    if (hasError || !isNewCategory) {
                        null
                    } else {
                        finalDimensionId
                    },
                )
            }
        }
    }

    /**
     * Revalidates on every change, but a valid name does not clear an earlier error.
     */
    fun setName(name: String) {
        _nameState.value = name
        validateName()
    }

    fun setSelectedIndex(selectedIndex: Int) {
        _selectedIndexState.value = selectedIndex
        validateSelection()
    }

    /**
     * True only when the index points at the appended create-new entry; a null index never equals
     * the size.
     */
    fun isNewDimensionSelected() = _selectedIndexState.value == createPlotData.dimensionOptions.size
}
