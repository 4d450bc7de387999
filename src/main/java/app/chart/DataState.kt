/*
 * Models a load as loading, success carrying data, or error carrying an exception; the flags and
 * dataOrNull read the subtype, so only success yields data.
 */
package app.chart

sealed class DataState<out T> {
    val isLoading: Boolean
        get() = this is DataStateLoading
    val isSuccess: Boolean
        get() = this is DataStateSuccess
    val isError: Boolean
        get() = this is DataStateError

    val dataOrNull: T?
        get() = (this as? DataStateSuccess)?.data

    data object DataStateLoading : DataState<Nothing>()

    data class DataStateSuccess<out T>(
        val data: T,
    ) : DataState<T>()

    data class DataStateError(
        val exception: Exception,
    ) : DataState<Nothing>()
}
