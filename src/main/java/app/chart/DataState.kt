package app.chart

sealed class DataState {
    val isLoading: Boolean
        get() = this is Loading
    val isSuccess: Boolean
        get() = this is Success
    val isError: Boolean
        get() = this is Error

    /**
     * Null both for non-Success states and for a Success holding null data.
     */
    val dataOrNull
        get() = (this as? Success)?.data

    data object Loading : DataState()

    data class Success(
        val data: Any?,
    ) : DataState()

    data class Error(
        val exception: Exception,
    ) : DataState()
}
