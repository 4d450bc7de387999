package app.ui2

/**
 * Strings by resource id without holding a Context; StringResourceProvider is the implementation.
 */
interface ResourceProvider {
    fun getString(id: Int): String

    fun getFormattedString(id: Int, vararg formatArguments: Any?): String
}
