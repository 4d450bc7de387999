package app.measurement.items

import app.models.ExtraModel
import app.models.FactModel
import app.models.PlotModel

/**
 * One entry of the measurement form: a fact, the plot it was taken on and its extras (comment and
 * photos). PlotEditorState finds items by equality, so a changed item is a copy.
 */
data class MeasurementItem(
    val fact: FactModel,
    val plot: PlotModel?,
    val extras: List<ExtraModel>,
    val highlighted: Boolean,
    val isDraft: Boolean
) {
    /** The extra that carries the item's comment: the first one. */
    val mainExtra: ExtraModel
        get() = extras.first()
}
