/*
 * Holds one dataset record as read-only constructor properties and gives it value semantics
 * through handwritten equals, hashCode and toString. Nothing is computed or validated when an
 * instance is built, so every non-null Int, String and Boolean must be supplied, while each
 * nullable property may be null on its own. equals and hashCode both walk every constructor
 * property in declaration order, so equality depends on property values rather than identity, and
 * instances can serve as map keys or set members. toString renders the same properties as one line
 * for logging.
 */
package app.trial3

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import app.models.MeasurementType2
import app.models.SyncState

/**
 * This is a plain class, not a data class, so it gets no generated copy or componentN functions;
 * the three overrides below supply the value behavior instead. All properties are val, so a built
 * instance's fields cannot be reassigned, which keeps its hashCode stable while it sits in a
 * hash-based collection, provided the property values themselves do not change.
 */
class DatasetWithDetails(
    val id: Int,
    val name: String,
    val code: String,
    val imageResolutionHeight: Int,
    val imageResolutionWidth: Int,
    val order: Int,
    val shouldSkipDimensionSelection: Boolean,
    val shouldForceSiteSelection: Boolean,
    val canAddFact: Boolean,
    val trialId: Int,
    val variantId: Int?,
    val orderOverride: Int?,
    val internalOrder: Int?,
    val visibility: String?,
    val isRequired: Boolean?,
    val shouldBeUsedForPlot: Boolean?,
    val shouldAllowCreation: Boolean?,
    val datasetId: Int?,
    val dimensionMetaId: Int?,
    val metaId: Int?,
    val nameOverride: String?,
    val isOptional: Boolean?,
    val datasetDimensionMetaId: Int?,
    val dimensionId: String?,
    val ownerId: String?,
    val displayName: String?,
    val anonymizedCode: String?,
    val state: SyncState?,
    val createdTimestamp: Instant?,
    val dimensionMetaIdAlt: Int?,
    val secondaryId: Int?,
    val alternateName: String?,
    val slug: String?,
    val isDate: Boolean?,
    val tertiaryId: Int?,
    val localizedName: String?,
    val shortCode: String?,
    val sortOrder: Int?,
    val internalOrderAlt: Int?,
    val type: MeasurementType2?,
    val isRequiredAlt: Boolean?,
    val numberMinValue: Double?,
    val numberMaxValue: Double?,
    val dateMinValue: LocalDate?,
    val dateMaxValue: LocalDate?,
    val precisionDigits: Int?,
    val precisionDecimals: Int?,
    val helpText: String?,
    val shouldBeUsedForPlantingDate: Boolean?,
    val isLocationPrecisionCheckDisabled: Boolean?,
    val shouldAutoFill: Boolean?,
    val shouldAllowCreatingDimension: Boolean?,
    val isDerived: Boolean?,
    val shouldBeCalculated: Boolean?,
    val parentDatasetId: Int?,
    val measurementTypeId: Int?,
    val unitId: Int?,
    val dimensionMetaIdOverride: Int?,
    val linkedDatasetDimensionMetaId: Int?,
    val displayOrder: Int?,
    val brameTorId: Int?,
    val parentDimensionId: String?,
    val brameTorIdOverride: Int?,
    val rootDimensionId: String?,
) {
    // Compares property by property in declaration order and returns false at the first mismatch,
    // so the leading Int id check can reject a pair before any String is compared. Any property
    // added to the constructor must also be added here and in hashCode, or instances differing
    // only in that property would compare equal.
    override fun equals(other: Any?): Boolean {
        // Identity short-circuit: the same reference is equal without reading any property.
        if (this === other) return true
        // Rejects null and other types; because the class is final, the is check accepts only
        // DatasetWithDetails itself, which keeps the comparison symmetric.
        if (other !is DatasetWithDetails) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (code != other.code) return false
        if (imageResolutionHeight != other.imageResolutionHeight) return false
        if (imageResolutionWidth != other.imageResolutionWidth) return false
        if (order != other.order) return false
        if (shouldSkipDimensionSelection != other.shouldSkipDimensionSelection) return false
        if (shouldForceSiteSelection != other.shouldForceSiteSelection) return false
        if (canAddFact != other.canAddFact) return false
        if (trialId != other.trialId) return false
        // For nullable properties Kotlin's != treats two nulls as equal and a null against any
        // value as unequal, so null acts as a distinct value here, not a wildcard.
        if (variantId != other.variantId) return false
        if (orderOverride != other.orderOverride) return false
        if (internalOrder != other.internalOrder) return false
        if (visibility != other.visibility) return false
        if (isRequired != other.isRequired) return false
        if (shouldBeUsedForPlot != other.shouldBeUsedForPlot) return false
        if (shouldAllowCreation != other.shouldAllowCreation) return false
        if (datasetId != other.datasetId) return false
        if (dimensionMetaId != other.dimensionMetaId) return false
        if (metaId != other.metaId) return false
        if (nameOverride != other.nameOverride) return false
        if (isOptional != other.isOptional) return false
        if (datasetDimensionMetaId != other.datasetDimensionMetaId) return false
        if (dimensionId != other.dimensionId) return false
        if (ownerId != other.ownerId) return false
        if (displayName != other.displayName) return false
        if (anonymizedCode != other.anonymizedCode) return false
        // state and type are compared through their own equals implementations.
        if (state != other.state) return false
        // kotlinx.datetime Instant and LocalDate values compare by the moment or date they hold,
        // not by reference.
        if (createdTimestamp != other.createdTimestamp) return false
        if (dimensionMetaIdAlt != other.dimensionMetaIdAlt) return false
        if (secondaryId != other.secondaryId) return false
        if (alternateName != other.alternateName) return false
        if (slug != other.slug) return false
        if (isDate != other.isDate) return false
        if (tertiaryId != other.tertiaryId) return false
        if (localizedName != other.localizedName) return false
        if (shortCode != other.shortCode) return false
        if (sortOrder != other.sortOrder) return false
        if (internalOrderAlt != other.internalOrderAlt) return false
        if (type != other.type) return false
        if (isRequiredAlt != other.isRequiredAlt) return false
        if (numberMinValue != other.numberMinValue) return false
        if (numberMaxValue != other.numberMaxValue) return false
        if (dateMinValue != other.dateMinValue) return false
        if (dateMaxValue != other.dateMaxValue) return false
        if (precisionDigits != other.precisionDigits) return false
        if (precisionDecimals != other.precisionDecimals) return false
        if (helpText != other.helpText) return false
        if (shouldBeUsedForPlantingDate != other.shouldBeUsedForPlantingDate) return false
        if (isLocationPrecisionCheckDisabled != other.isLocationPrecisionCheckDisabled) return false
        if (shouldAutoFill != other.shouldAutoFill) return false
        if (shouldAllowCreatingDimension != other.shouldAllowCreatingDimension) return false
        if (isDerived != other.isDerived) return false
        if (shouldBeCalculated != other.shouldBeCalculated) return false
        if (parentDatasetId != other.parentDatasetId) return false
        if (measurementTypeId != other.measurementTypeId) return false
        if (unitId != other.unitId) return false
        if (dimensionMetaIdOverride != other.dimensionMetaIdOverride) return false
        if (linkedDatasetDimensionMetaId != other.linkedDatasetDimensionMetaId) return false
        if (displayOrder != other.displayOrder) return false
        if (brameTorId != other.brameTorId) return false
        if (parentDimensionId != other.parentDimensionId) return false
        if (brameTorIdOverride != other.brameTorIdOverride) return false
        if (rootDimensionId != other.rootDimensionId) return false
        // Reached only after every property has matched.
        return true
    }

    // Folds every property into one Int with the 31 * result + field pattern, reading the same
    // properties in the same order as equals. Int arithmetic wraps on overflow; only the final bit
    // pattern matters, so large intermediate values are not an error.
    override fun hashCode(): Int {
        // Seeds the hash with id directly, since an Int is its own hash code.
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + code.hashCode()
        // Non-null Int properties are added directly; for example, a running result of 2 followed
        // by imageResolutionHeight 480 becomes 31 * 2 + 480 = 542.
        result = 31 * result + imageResolutionHeight
        result = 31 * result + imageResolutionWidth
        result = 31 * result + order
        // Non-null Booleans use Boolean.hashCode, which on the JVM is 1231 for true and 1237 for
        // false, so flipping shouldSkipDimensionSelection changes this step's contribution by 6
        // before later multiplications scale it.
        result = 31 * result + shouldSkipDimensionSelection.hashCode()
        result = 31 * result + shouldForceSiteSelection.hashCode()
        result = 31 * result + canAddFact.hashCode()
        result = 31 * result + trialId
        // Nullable Ints contribute 0 when null, so variantId null and variantId 0 add the same
        // amount here; equals still tells them apart, so this only makes their hashes collide.
        result = 31 * result + (variantId ?: 0)
        result = 31 * result + (orderOverride ?: 0)
        result = 31 * result + (internalOrder ?: 0)
        // Nullable objects contribute their own hashCode or 0 when null, matching the null
        // handling in equals.
        result = 31 * result + (visibility?.hashCode() ?: 0)
        result = 31 * result + (isRequired?.hashCode() ?: 0)
        result = 31 * result + (shouldBeUsedForPlot?.hashCode() ?: 0)
        result = 31 * result + (shouldAllowCreation?.hashCode() ?: 0)
        result = 31 * result + (datasetId ?: 0)
        result = 31 * result + (dimensionMetaId ?: 0)
        result = 31 * result + (metaId ?: 0)
        result = 31 * result + (nameOverride?.hashCode() ?: 0)
        result = 31 * result + (isOptional?.hashCode() ?: 0)
        result = 31 * result + (datasetDimensionMetaId ?: 0)
        result = 31 * result + (dimensionId?.hashCode() ?: 0)
        result = 31 * result + (ownerId?.hashCode() ?: 0)
        result = 31 * result + (displayName?.hashCode() ?: 0)
        result = 31 * result + (anonymizedCode?.hashCode() ?: 0)
        result = 31 * result + (state?.hashCode() ?: 0)
        result = 31 * result + (createdTimestamp?.hashCode() ?: 0)
        result = 31 * result + (dimensionMetaIdAlt ?: 0)
        result = 31 * result + (secondaryId ?: 0)
        result = 31 * result + (alternateName?.hashCode() ?: 0)
        result = 31 * result + (slug?.hashCode() ?: 0)
        result = 31 * result + (isDate?.hashCode() ?: 0)
        result = 31 * result + (tertiaryId ?: 0)
        result = 31 * result + (localizedName?.hashCode() ?: 0)
        result = 31 * result + (shortCode?.hashCode() ?: 0)
        result = 31 * result + (sortOrder ?: 0)
        result = 31 * result + (internalOrderAlt ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (isRequiredAlt?.hashCode() ?: 0)
        // Double properties hash through Double.hashCode, which on the JVM combines the high and
        // low halves of the value's 64-bit pattern into one Int.
        result = 31 * result + (numberMinValue?.hashCode() ?: 0)
        result = 31 * result + (numberMaxValue?.hashCode() ?: 0)
        result = 31 * result + (dateMinValue?.hashCode() ?: 0)
        result = 31 * result + (dateMaxValue?.hashCode() ?: 0)
        result = 31 * result + (precisionDigits ?: 0)
        result = 31 * result + (precisionDecimals ?: 0)
        result = 31 * result + (helpText?.hashCode() ?: 0)
        result = 31 * result + (shouldBeUsedForPlantingDate?.hashCode() ?: 0)
        result = 31 * result + (isLocationPrecisionCheckDisabled?.hashCode() ?: 0)
        result = 31 * result + (shouldAutoFill?.hashCode() ?: 0)
        result = 31 * result + (shouldAllowCreatingDimension?.hashCode() ?: 0)
        result = 31 * result + (isDerived?.hashCode() ?: 0)
        result = 31 * result + (shouldBeCalculated?.hashCode() ?: 0)
        result = 31 * result + (parentDatasetId ?: 0)
        result = 31 * result + (measurementTypeId ?: 0)
        result = 31 * result + (unitId ?: 0)
        result = 31 * result + (dimensionMetaIdOverride ?: 0)
        result = 31 * result + (linkedDatasetDimensionMetaId ?: 0)
        result = 31 * result + (displayOrder ?: 0)
        result = 31 * result + (brameTorId ?: 0)
        result = 31 * result + (parentDimensionId?.hashCode() ?: 0)
        result = 31 * result + (brameTorIdOverride ?: 0)
        result = 31 * result + (rootDimensionId?.hashCode() ?: 0)
        // Nothing is cached, so each call recomputes the hash over all properties.
        return result
    }

    // Builds a one-line description of every property, but the labels do not all match the
    // property names: the header reads GetDatasetWithDetails, and many properties print under
    // underscore-suffixed labels, for example variantId as id_, metaId as id__, ownerId as id___,
    // displayName as name_ and rootDimensionId as dimensionId__. Search logs by these labels
    // rather than the Kotlin names, and give any new property an entry here too.
    override fun toString(): String =
        "GetDatasetWithDetails(id=$id, name=$name, code=$code, imageResolutionHeight=$imageResolutionHeight" +
            ", imageResolutionWidth=$imageResolutionWidth, order=$order" +
            ", shouldSkipDimensionSelection=$shouldSkipDimensionSelection" +
            ", shouldForceSiteSelection=$shouldForceSiteSelection, canAddFact=$canAddFact, trialId=$trialId" +
            ", id_=$variantId, order_=$orderOverride, internalOrder=$internalOrder, visibility=$visibility" +
            ", isRequired=$isRequired, shouldBeUsedForPlot=$shouldBeUsedForPlot" +
            ", shouldAllowCreation=$shouldAllowCreation, datasetId=$datasetId, dimensionMetaId=$dimensionMetaId" +
            ", id__=$metaId, nameOverride=$nameOverride, isOptional=$isOptional" +
            ", datasetDimensionMetaId=$datasetDimensionMetaId, dimensionId=$dimensionId, id___=$ownerId" +
            ", name_=$displayName, anonymizedCode=$anonymizedCode, state=$state" +
            ", createdTimestamp=$createdTimestamp, dimensionMetaId_=$dimensionMetaIdAlt, id____=$secondaryId" +
            ", name__=$alternateName, slug=$slug, isDate=$isDate, id_____=$tertiaryId, name___=$localizedName" +
            ", code_=$shortCode, order__=$sortOrder, internalOrder_=$internalOrderAlt, type=$type" +
            ", isRequired_=$isRequiredAlt, numberMinValue=$numberMinValue, numberMaxValue=$numberMaxValue" +
            ", dateMinValue=$dateMinValue, dateMaxValue=$dateMaxValue, precisionDigits=$precisionDigits" +
            ", precisionDecimals=$precisionDecimals, helpText=$helpText" +
            ", shouldBeUsedForPlantingDate=$shouldBeUsedForPlantingDate" +
            ", isLocationPrecisionCheckDisabled=$isLocationPrecisionCheckDisabled, shouldAutoFill=$shouldAutoFill" +
            ", shouldAllowCreatingDimension=$shouldAllowCreatingDimension, isDerived=$isDerived" +
            ", shouldBeCalculated=$shouldBeCalculated, datasetId_=$parentDatasetId" +
            ", measurementTypeId=$measurementTypeId, unitId=$unitId, dimensionMetaId__=$dimensionMetaIdOverride" +
            ", datasetDimensionMetaId_=$linkedDatasetDimensionMetaId, order___=$displayOrder" +
            ", brameTorId=$brameTorId, dimensionId_=$parentDimensionId" +
            ", brameTorId_=$brameTorIdOverride, dimensionId__=$rootDimensionId)"
}
