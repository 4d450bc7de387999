/*
 * Base for a row of dimension cells. Subclasses give the cell count and each cell's label, options
 * and editability. This class owns the cell states and a validation error for the free-text filter
 * name. At construction it splits site metas from the rest and pairs the site meta with the given
 * site id.
 */
package app.plot

import app.core.EditableField
import app.core.EntryMode
import app.core.FieldError
import app.dataset.dimension.DatasetDimensionMeta2
import app.dataset.dimension.FieldDescriptor

abstract class DimensionGridModel(
    private val datasetDimensionMetas: List<DatasetDimensionMeta2>,
    siteId: String
) {
    abstract fun getCellCount(): Int
    abstract fun isEditable(index: Int): Boolean
    abstract fun getOptions(index: Int): List<FieldDescriptor>
    abstract fun getLabel(index: Int): String

    var validationError: FieldError? = null
        private set

    var filterText: String = ""

    val nonSiteMetas: List<DatasetDimensionMeta2> = datasetDimensionMetas.filter { !it.dimensionMetaValue.isSite }
    /**
     * `first` throws NoSuchElementException when no meta is marked as site.
     */
    val siteDimension = datasetDimensionMetas.first { it.dimensionMetaValue.isSite } to siteId

    /**
     * Lazy so that getCellCount, an override that reads subclass fields, runs only after the
     * subclass constructor has set them.
     */
    private val cells: List<EditableField> by lazy {
        List(getCellCount()) { EditableField(EntryMode.EMPTY) }
    }

    fun getCell(index: Int) = cells[index]

    fun setCellName(index: Int, name: String) {
        getCell(index).setState(EntryMode.CREATE, null, name)
    }

    fun clearCell(index: Int) {
        getCell(index).setState(EntryMode.EMPTY, null, null)
    }

    fun selectCellValue(index: Int, value: FieldDescriptor) {
        getCell(index).setState(EntryMode.SELECT, value, null)
    }

    fun hasAnyValue() = validationError != null || cells.any { it.hasError() }

    fun resetCells() {
        cells.forEach { it.validate() }
    }

    // The name must be non-empty and at most 191 characters long
    fun validate() {
        // For example, an empty name gives RequiredFieldError and a 192-character name gives
        // NameTooLongError.
        validationError = when {
            filterText.isEmpty() -> FieldError.RequiredFieldError
            filterText.length > 191 -> FieldError.NameTooLongError
            else -> null
        }
    }
}
