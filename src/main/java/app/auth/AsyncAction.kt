package app.auth

/**
 * Single-method action in the coroutine style: execute suspends and returns the result.
 */
interface AsyncAction<T> {
    suspend fun execute(): T
}
