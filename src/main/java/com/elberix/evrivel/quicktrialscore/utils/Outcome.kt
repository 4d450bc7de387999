/*
 * Models a success-or-failure value: Success carries a value, Failure carries a Throwable, and
 * getOrNull or throwableOrNull returns whichever side is present. toOutcome converts a Kotlin
 * Result into this form.
 */
package com.elberix.evrivel.quicktrialscore.utils

sealed class Outcome<out T> {
    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    fun getOrNull(): T? {
        return when (this) {
            is Success -> value
            is Failure -> null
        }
    }

    val throwableOrNull: Throwable? get() {
        return when (this) {
            is Success -> null
            is Failure -> exception
        }
    }

    /**
     * Both constructors are internal, so only code in this module creates instances.
     */
    data class Success<out T> internal constructor(val value: T): Outcome<T>()

    data class Failure<out T> internal constructor(val exception: Throwable): Outcome<T>()
}

fun <T> Result<T>.toOutcome(defaultValue: () -> T): Outcome<T> {
    return if (isSuccess) {
        // A successful Result holding null becomes Success(defaultValue()) instead.
        val value = getOrNull() ?: defaultValue()

        Outcome.Success(value)
    } else {
        val error = exceptionOrNull() ?: Throwable("failed without exception")
        Outcome.Failure(error)
    }
}
