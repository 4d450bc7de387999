/*
 * Holds one trial row for the list: its display fields, two flags and click callbacks that are
 * each forwarded with the trial id. Derived properties turn the fields into visibility decisions,
 * and equality compares only the data fields.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.triallist

import android.view.View
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.ui.views.list.ListItemData

class TrialItemData(
    override val id: String,
    val title: String,
    val cropName: String,
    val trialTypeName: String?,
    val description: String?,
    val scheduledPlantingDate: String?,
    val measurementsCount: Int?,
    val measurementsToCollect: Int?,
    var syncEnabled: Boolean,
    var toggleSyncOn: Boolean,
    private val onItemClick: (String) -> Unit,
    private val onItemLongClick: (String) -> Unit,
    private val onCheckBoxClick: (String, Boolean) -> Unit,
    override val layoutId: Int = R.layout.item_view_triallist_by_trial,
) : ListItemData {
    /**
     * True only when sync toggling is off and both counts exist with a nonzero total; counts 3 and
     * 0 hide it.
     */
    val showMeasurementCount: Boolean
        get() = !toggleSyncOn && measurementsCount != null && measurementsToCollect != null && measurementsToCollect != 0
    /**
     * Null and empty descriptions both collapse the view to GONE.
     */
    val descriptionVisibility: Int
        get() = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE

    fun itemClicked() = onItemClick(id)
    /**
     * Runs the long-click callback, then always returns true.
     */
    fun itemLongClicked(): Boolean {
        onItemLongClick(id)
        return true
    }

    /**
     * Passes the opposite of the current flag, so an unchecked row (false) sends true.
     */
    fun checkBoxClicked() = onCheckBoxClick(id, !syncEnabled)

    /**
     * Callbacks and layoutId are ignored, so rows with different lambdas but equal data compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TrialItemData) return false
        return id == other.id && title == other.title && cropName == other.cropName && trialTypeName == other.trialTypeName && description == other.description && scheduledPlantingDate == other.scheduledPlantingDate && measurementsCount == other.measurementsCount && measurementsToCollect == other.measurementsToCollect && syncEnabled == other.syncEnabled && toggleSyncOn == other.toggleSyncOn
    }

    /**
     * Mixes the same fields as equals, with each null adding 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + cropName.hashCode()
        result = 31 * result + (trialTypeName?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (scheduledPlantingDate?.hashCode() ?: 0)
        result = 31 * result + (measurementsCount ?: 0)
        result = 31 * result + (measurementsToCollect ?: 0)
        result = 31 * result + syncEnabled.hashCode()
        result = 31 * result + toggleSyncOn.hashCode()
        return result
    }

}
