/*
 * Holds the state of a plot-creation form: a name plus one editable input per field, with the
 * field count, labels, option lists and create permission supplied by subclasses. Callers change a
 * field by its index with selectValue, createValue or removeSelectedValue. They then run
 * validateName and validateDimensions and read hasError.
 */
package com.elberix.evrivel.quicktrialscore.plot

import com.elberix.evrivel.quicktrialscore.models.interfaces.DatasetDimensionMetaRepresentation
import com.elberix.evrivel.quicktrialscore.models.interfaces.GenericFieldRepresentation
import com.elberix.evrivel.quicktrialscore.utils.EditableField
import com.elberix.evrivel.quicktrialscore.utils.EditableFieldType
import com.elberix.evrivel.quicktrialscore.utils.FieldValidationError

abstract class PlotCreationDataProvider(val datasetDimensionMetas: List<DatasetDimensionMetaRepresentation>) {
    /**
     * Site dimensions are dropped here, and subclasses may index their fields into this list.
     */
    val visibleDatasetDimensionMetas = datasetDimensionMetas.filterNot { it.dimensionMetaValue.isSite }
    var nameError: FieldValidationError? = null
    /**
     * This must stay lazy because numberOfFields is abstract, and subclass properties it reads are
     * set only after this base constructor finishes; an eager call could see them uninitialized.
     */
    private val fields: List<EditableField> by lazy { MutableList(numberOfFields()) { EditableField(EditableFieldType.EMPTY) } }

    var name = ""

    abstract fun fieldName(index: Int): String

    abstract fun dimensionOptions(index: Int): List<GenericFieldRepresentation>

    abstract fun canCreateDimension(index: Int): Boolean

    abstract fun numberOfFields(): Int

    fun validateDimensions() {
        fields.forEach { it.validate() }
    }

    fun validateName() {
        // A 191-character name passes and a 192-character one gets NameTooLongError; an empty name
        // gets RequiredFieldError.
        nameError = if (name.isEmpty()) FieldValidationError.RequiredFieldError else if (name.length > 191) FieldValidationError.NameTooLongError else null
    }

    fun getInputValue(index: Int): EditableField {
        // The index is not range-checked, so an index outside 0 until numberOfFields() throws.
        return fields[index]
    }

    fun selectValue(index: Int, value: GenericFieldRepresentation) {
        fields[index].set(EditableFieldType.SELECT, value, null)
    }

    fun removeSelectedValue(index: Int) {
        fields[index].set(EditableFieldType.EMPTY, null, null)
    }

    fun createValue(index: Int, name: String) {
        fields[index].set(EditableFieldType.CREATE, null, name)
    }

    fun hasError(): Boolean {
        // This reflects only the last validation runs, since nameError stays null until
        // validateName is called.
        return nameError != null || fields.any { it.hasError() }
    }
}
