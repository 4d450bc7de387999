package fields

/**
 * One value a row shows, with whether it is shown at all. The value is null while unknown, for
 * example while its count is still loading.
 */
data class UiField<T>(
    val value: T?,
    val isVisible: Boolean = true,
)
