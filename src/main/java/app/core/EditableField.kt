/*
 * Holds the state of one form field, which can be left empty, filled by selecting an existing
 * descriptor, or filled by creating a new name. Callers change the state only through setState and
 * setValue, then call validate to compute the errors that hasError reports. Changing the state
 * does not recompute errors, so validate must run after the last change. Equality and hashing
 * cover all five properties.
 */
package app.core

import app.core.EntryMode.CREATE
import app.core.EntryMode.EMPTY
import app.core.EntryMode.SELECT
import app.core.FieldError.RequiredFieldError
import app.dataset.dimension.FieldDescriptor

class EditableField(
    fieldType: EntryMode = EMPTY,
    value: FieldDescriptor? = null,
    error: FieldError? = null,
    newName: String? = null,
    newNameError: FieldError? = null
) {
    var fieldType: EntryMode = fieldType
        private set

    var value: FieldDescriptor? = value
        private set

    var error: FieldError? = error
        private set

    var newName: String? = newName
        private set

    var newNameError: FieldError? = newNameError
        private set


    fun hasError() = error != null || newNameError != null


    /**
     * Has no effect unless the mode is CREATE.
     */
    fun setValue(value: FieldDescriptor) {
        if (fieldType != CREATE) return
       this.value = value
    }

    /**
     * Clears whichever of value and newName the chosen mode does not use, so input from an earlier
     * mode never survives a switch; errors are left as they were.
     */
    fun setState(fieldType: EntryMode, value: FieldDescriptor?, newName: String?) {
        this.fieldType = fieldType
        when (fieldType) {
            EMPTY -> {
                this.value = null
                this.newName = null
            }
            CREATE -> {
                this.value = null
                this.newName = newName
            }
            SELECT -> {
                this.value = value
                this.newName = null
            }
        }
    }

    // the field error is set if the field type is EMPTY, while the new
    // name error is set if the field type is CREATE and the new name is blank.
    // the new name too long error is set if the field type is CREATE and the
    // new name is longer than 191 characters
    fun validate() {
        error = if (fieldType == EMPTY) RequiredFieldError else null
        // In CREATE mode a null, empty or whitespace-only name is required; a 192-character name
        // gives NameTooLongError, while a 191-character one gives no error.
        newNameError = if (fieldType == CREATE && (newName.isNullOrBlank()))
            RequiredFieldError
        else if (fieldType == CREATE && newName!!.length > 191) {
            FieldError.NameTooLongError
        } else {
            null
        }
    }

    companion object {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EditableField) return false
        if (fieldType != other.fieldType) return false
        if (value != other.value) return false
        if (error != other.error) return false
        if (newName != other.newName) return false
        if (newNameError != other.newNameError) return false
        return true
    }

/**
 * Combines the same five properties that equals compares, so equal fields hash equally.
 */
override fun hashCode(): Int {
    var result = fieldType.hashCode()
    result = 31 * result + (value?.hashCode() ?: 0)
    result = 31 * result + (error?.hashCode() ?: 0)
    result = 31 * result + (newName?.hashCode() ?: 0)
    result = 31 * result + (newNameError?.hashCode() ?: 0)
    return result
}

    override fun toString(): String {
        return "EditableField(fieldType=$fieldType, value=$value, error=$error, " +
                "newName=$newName, newNameError=$newNameError)"
    }
}
