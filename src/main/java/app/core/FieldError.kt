/*
 * The closed set of validation errors that a form field can carry.
 */
package app.core

sealed class FieldError {
    data object RequiredFieldError : FieldError()

    data object NameTooLongError : FieldError()
}
