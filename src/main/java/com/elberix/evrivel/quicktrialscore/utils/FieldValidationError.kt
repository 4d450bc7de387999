/*
 * Validation failures: a missing required value or a name that is too long.
 */
package com.elberix.evrivel.quicktrialscore.utils

sealed class FieldValidationError {
    data object RequiredFieldError : FieldValidationError()
    data object NameTooLongError : FieldValidationError()
}
