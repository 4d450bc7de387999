/*
 * Tracks one form field's input mode and its validation state. set picks the mode and clears
 * whichever of value or newName that mode does not use. save stores a value only in CREATE mode,
 * and validate fills both error fields that hasError then reads.
 */
package com.elberix.evrivel.quicktrialscore.utils

import com.elberix.evrivel.quicktrialscore.models.interfaces.GenericFieldRepresentation

data class EditableField(
    var fieldType: EditableFieldType = EditableFieldType.EMPTY,
    var value: GenericFieldRepresentation? = null,
    var error: FieldValidationError? = null,
    var newName: String? = null,
    var newNameError: FieldValidationError? = null,
) {
    /**
     * Leaves error and newNameError untouched, so they keep the last validate result until
     * validate runs again.
     */
    fun set(fieldType: EditableFieldType, value: GenericFieldRepresentation?, name: String?) {
        this.fieldType = fieldType
        when (fieldType) {
            EditableFieldType.EMPTY -> {
                this.value = null
                this.newName = null
            }

            EditableFieldType.CREATE -> {
                this.value = null
                this.newName = name
            }

            EditableFieldType.SELECT -> {
                this.value = value
                this.newName = null
            }

            else -> {}
        }
    }

    /**
     * Ignored unless the field is in CREATE mode; in EMPTY or SELECT the passed value is dropped.
     */
    fun save(value: GenericFieldRepresentation) {
        when (fieldType) {
            EditableFieldType.CREATE -> {
                this.value = value
            }

            else -> {}
        }
    }

    /**
     * Only EMPTY sets error, and only CREATE can set newNameError; every other case resets them to
     * null.
     */
    fun validate() {
        error = when (fieldType) {
            EditableFieldType.EMPTY -> FieldValidationError.RequiredFieldError
            else -> null
        }
        newNameError = when (fieldType) {
            EditableFieldType.CREATE -> {
                when {
                    newName.isNullOrBlank() -> {
                        FieldValidationError.RequiredFieldError

                    }

                    // Blank names are caught above, so newName is non-null here; a 191-character
                    // name passes and 192 fails.
                    newName!!.length > MAX_NAME_LENGTH -> {
                        FieldValidationError.NameTooLongError
                    }

                    else -> null
                }
            }

            else -> null
        }
    }

    fun hasError(): Boolean {
        return error != null || newNameError != null
    }

    companion object {
        const val MAX_NAME_LENGTH = 191
    }
}
