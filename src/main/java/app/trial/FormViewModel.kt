package app.trial

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.chart.DropDownSelectionItem
import app.chart.SiteCreationDataModel
import app.chart.SiteCreationInputModel
import app.chart.SiteNameAndLocationModel
import app.core.LabelFormatter
import app.core.MessageKey
import app.core.MessageResolver
import app.core.NumberFormats
import app.data2.DataProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class FormViewModel(
    private val formId: Int,
    private val dataProvider: DataProvider,
    private val stringProvider: MessageResolver,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) {
    private val isLoading = MutableStateFlow(false)

    /**
     * Set by the last successful loadForm. It stays null until then, and a failed load keeps the
     * previous value.
     */
    private var data: SiteCreationDataModel? = null

    /**
     * Puts an entry with a null id and the SELECT label at position 0, so 3 items become 4. An
     * empty list is returned as is, so a placeholder never appears alone. The select methods undo
     * this offset with toZeroBasedIndex.
     */
    private fun prependSelectOption(list: List<DropDownSelectionItem>): List<DropDownSelectionItem> {
        return if (list.isNotEmpty()) {
            listOf(DropDownSelectionItem(null, LabelFormatter.format(stringProvider, MessageKey.SELECT)))
                .plus(list)
        } else {
            list
        }
    }

    fun getSubsectionOptions(): List<DropDownSelectionItem> {
        return prependSelectOption((data?.sourceSiteOptions ?: emptyList()).map {
            DropDownSelectionItem(it.id, it.name)
        })
    }

    /**
     * The index counts the placeholder. Index 0 maps to -1, and getOrNull gives null, so the
     * earlier choice stays. Index 1 picks the first source site. The chosen site's countryId also
     * becomes the selected country, which clears the country error below.
     */
    fun selectSubsection(index: Int) {
        val country = data?.sourceSiteOptions?.getOrNull(toZeroBasedIndex(index))
        if (country != null) {
            selectedSubsectionState.value = country.id
            selectedIdState.value = country.countryId // propagate country
        }
        validateSubsection()
        updateRegionOptions()
    }

    /**
     * Sets isLoading around the fetch. Any Exception is logged and reported as
     * createSiteLoadFailed rather than thrown, so callers learn about a failure only through empty
     * options or isFormEnabled.
     */
    suspend fun loadForm(): Unit = withContext(dispatcher) {
        isLoading.value = true
        try {
            data = dataProvider.loadSnapshot(formId)
        } catch (t: Exception) {
            logger.logError(t)
            logger.log(AnalyticEvent.createSiteLoadFailed(t, formId))
        } finally {
            isLoading.value = false
        }
    }

    // Submitting state
    private val isSubmittingState = MutableStateFlow(false)
    val submittingFlow: StateFlow<Boolean> = isSubmittingState.asStateFlow()

    // Selected state for country (typed as country id)
    private val selectedIdState = MutableStateFlow<Int?>(null)
    val selectedIdFlow: StateFlow<Int?> = selectedIdState.asStateFlow()

    // Error for the country selection
    private val regionOptionsState = MutableStateFlow<String?>(null)
    val regionOptionsFlow: StateFlow<String?> = regionOptionsState.asStateFlow()

    // Name state variables
    private val nameErrorState = MutableStateFlow<String?>(null)
    val nameErrorFlow: StateFlow<String?> = nameErrorState.asStateFlow()

    private val nameTextState = MutableStateFlow("")
    val nameTextFlow: StateFlow<String> = nameTextState.asStateFlow()

    private val subsectionErrorState = MutableStateFlow<String?>(null)
    val subsectionErrorFlow: StateFlow<String?> = subsectionErrorState.asStateFlow()
    private val selectedSubsectionState = MutableStateFlow<String?>(null)
    val selectedSubsectionFlow: StateFlow<String?> = selectedSubsectionState.asStateFlow()

    // Coordinates state
    private val coordinatesErrorState = MutableStateFlow<String?>(null)
    val coordinatesErrorFlow: StateFlow<String?> = coordinatesErrorState.asStateFlow()
    /**
     * Null until setCoordinates is first called. After that, either half of the pair may still be
     * null.
     */
    private val coordinatesState = MutableStateFlow<Pair<Double?, Double?>?>(null)
    val coordinatesFlow: StateFlow<Pair<Double?, Double?>?> = coordinatesState.asStateFlow()

    private val selectedRegionIdState = MutableStateFlow<Int?>(null)
    val selectedRegionIdFlow: StateFlow<Int?> = selectedRegionIdState.asStateFlow()
    private val selectedCategoryIdState = MutableStateFlow<Int?>(null)
    val selectedCategoryIdFlow: StateFlow<Int?> = selectedCategoryIdState.asStateFlow()

    /**
     * A name of 191 characters passes validateName, and 192 fails.
     */
    private val maxNameLength = 191
    private val requiredFieldError = LabelFormatter.format(stringProvider, MessageKey.REQUIRED_FIELD_ERROR)
    private val nameTooLongError = LabelFormatter.format(stringProvider, MessageKey.FIELD_VALUE_TOO_LONG_ERROR)

    // helper functions
    private fun toZeroBasedIndex(index: Int): Int {
        return index - 1
    }

    /**
     * A name is generated only while dirty, no name is typed and a region is chosen. It is the
     * region name, then latitude and longitude passed to formatDecimal with 3, joined by " - ". If
     * either coordinate is missing, it is just the region name. Otherwise the typed text is
     * returned. first throws if the selected region id is not among the loaded customers.
     */
    private fun buildDisplayName(): String {
        if (dirty && nameTextState.value.isEmpty() && selectedRegionIdState.value != null) {
            val regionName = data?.customers?.first { it.id == selectedRegionIdState.value }?.name ?: ""
            val (lat, long) = coordinatesState.value ?: Pair(null, null)
            if (lat != null && long != null) {
                return regionName + " - " +
                    NumberFormats.formatDecimal(lat, 3) + " - " +
                    NumberFormats.formatDecimal(long, 3)
            } else {
                return regionName
            }
        } else {
            return nameTextState.value
        }
    }

    /**
     * A country is required only when the snapshot marks it mandatory, so no error appears before
     * loading.
     */
    private fun updateRegionOptions() {
        val requiresCountry = data?.isCountryMandatory ?: false
        val shouldShow = requiresCountry && selectedIdState.value == null
        regionOptionsState.value = if (shouldShow) requiredFieldError else null
    }

    /**
     * Checks every field, including ones the user never touched, so submitForm sees current
     * errors.
     */
    private fun validateAll() {
        validateName()
        validateSubsection()
        updateRegionOptions()
        validateCoordinates()
    }

    /**
     * Uses the same mandatory flag as the country check. When it is set, both values must be
     * present, so a pair with one null still fails.
     */
    private fun validateCoordinates() {
        val (lat, long) = coordinatesState.value ?: Pair<Double?, Double?>(null, null)
        val requiresCountry = data?.isCountryMandatory ?: false
        coordinatesErrorState.value = if (requiresCountry && (lat == null || long == null)) requiredFieldError else null
    }

    /**
     * Checks the name that would be sent, whether generated or typed. A blank name takes
     * precedence over a long one, and only one error is set.
     */
    private fun validateName() {
        nameErrorState.value = null
        val text = buildDisplayName()
        if (text.isBlank()) {
            nameErrorState.value = requiredFieldError
            return
        }
        if (text.length > maxNameLength) {
            nameErrorState.value = nameTooLongError
        }
    }

    private fun validateSubsection() {
        subsectionErrorState.value = if (selectedSubsectionFlow.value == null) requiredFieldError else null
    }

    val isFormEnabled: Boolean
        get() = data?.siteHasLocation ?: false

    /**
     * Country ids become strings for the item. The select methods read ids from the snapshot, not
     * from these items.
     */
    fun getTypeOptions(): List<DropDownSelectionItem> {
        return prependSelectOption((data?.countries ?: emptyList()).map {
            DropDownSelectionItem(it.id.toString(), it.name)
        })
    }

    /**
     * Uses the same placeholder offset as selectSubsection. Choosing the placeholder keeps the
     * earlier country.
     */
    fun selectType(index: Int) {
        val country = data?.countries?.getOrNull(toZeroBasedIndex(index))
        if (country != null) {
            selectedIdState.value = country.id
        }
        updateRegionOptions()
    }

    fun getRegionOptions(): List<DropDownSelectionItem> {
        return prependSelectOption((data?.customers ?: emptyList()).map {
            DropDownSelectionItem(it.id.toString(), it.name)
        })
    }

    /**
     * Turns name generation back on, so a region-based name replaces an empty typed name.
     */
    fun selectRegion(index: Int) {
        val customer = data?.customers?.getOrNull(toZeroBasedIndex(index))
        if (customer != null) {
            selectedRegionIdState.value = customer.id
        }
        dirty = true
        validateName()
    }

    /**
     * Starts true, so choosing a region before typing gives a generated name.
     */
    private var dirty = true // whether the name is generated from the region and coordinates

    /**
     * Even an empty string sets dirty to false. The name then stays blank and required until a
     * region or coordinates change.
     */
    fun setName(name: String) {
        nameTextState.value = name
        dirty = false
        validateName()
    }

    /**
     * Sets dirty but revalidates only the coordinates, so the name error can lag until the next
     * name check or submit.
     */
    fun setCoordinates(lat: Double?, long: Double?) {
        coordinatesState.value = Pair(lat, long)
        dirty = true
        validateCoordinates()
    }

    fun getCategoryOptions(): List<DropDownSelectionItem> {
        return prependSelectOption((data?.partners ?: emptyList()).map {
            DropDownSelectionItem(it.id.toString(), it.name)
        })
    }

    /**
     * Not validated, so the category is optional for submission.
     */
    fun selectCategory(index: Int) {
        val partner = data?.partners?.getOrNull(toZeroBasedIndex(index))
        if (partner != null) {
            selectedCategoryIdState.value = partner.id
        }
    }

    val hints: List<SiteNameAndLocationModel>
        get() = data?.otherSites ?: emptyList()

    /**
     * Returns false without sending if any of the four error flows is set, and those errors stay
     * in place for the UI. Validation and the coordinate read run on the caller's context; only
     * the save runs on the dispatcher. require throws IllegalArgumentException if no snapshot is
     * loaded.
     */
    suspend fun submitForm(): Boolean {
        // validation required
        validateAll()
        if (nameErrorFlow.value == null
            && subsectionErrorFlow.value == null
            && coordinatesErrorFlow.value == null
            && regionOptionsFlow.value == null) {
            // check form is loaded

            require(data != null)

            // validation passed, send
            val (lat, long) = coordinatesState.value ?: Pair<Double?, Double?>(null, null)
            return withContext(dispatcher) {
                isSubmittingState.value = true
                try {
                    // Missing snapshot meta values default to 0, and an unset source site becomes
                    // an empty string. buildDisplayName is called again here, so it gives the name
                    // that validation checked.
                    dataProvider.saveDraft(
                        SiteCreationInputModel(
                            trialId = formId,
                            name = buildDisplayName(),
                            dimensionMetaId = data?.siteDimensionMetaId ?: 0,
                            datasetDimensionMetaOrder = data?.siteDatasetDimensionMetaOrder ?: 0,
                            latitude = lat,
                            longitude = long,
                            partnerId = selectedCategoryIdState.value,
                            customerId = selectedRegionIdState.value,
                            countryId = selectedIdState.value,
                            sourceSiteId = selectedSubsectionState.value ?: ""
                        )
                    )
                    true
                } catch (t: Exception) {
                    // Save failures are logged and reported, not thrown, so the caller only sees
                    // false.
                    logger.logError(t)
                    logger.log(AnalyticEvent.siteCreationFailed(t, formId))
                    false
                } finally {
                    // Reset after both success and failure.
                    isSubmittingState.value = false
                }
            }
        }
        return false
    }
}
