package app.mainfilter

import android.os.Bundle
import android.util.Base64
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavType
import androidx.navigation.toRoute
import app.filter.SearchListArgs
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

/**
 * The nested graph of the main filter; its back-stack entry owns the FilterViewModel that the
 * summary and the search screen share.
 */
@Serializable
object MainFilterGraphRoute

/**
 * The search list screen, with its arguments.
 */
@Serializable
data class SearchListRoute(val args: SearchListArgs) {
    companion object {
        /**
         * SearchListArgs is not a built-in navigation type, so it travels as one encoded string,
         * as CreateVisitSummaryRoute does with its arguments.
         */
        val typeMap = mapOf(
            typeOf<SearchListArgs>() to object : NavType<SearchListArgs>(isNullableAllowed = false) {
                override fun put(bundle: Bundle, key: String, value: SearchListArgs) {
                    bundle.putString(key, serializeAsValue(value))
                }

                override fun get(bundle: Bundle, key: String): SearchListArgs? {
                    return bundle.getString(key)?.let(::parseValue)
                }

                override fun serializeAsValue(value: SearchListArgs): String {
                    return Base64.encodeToString(
                        Json.encodeToString(value).toByteArray(),
                        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                    )
                }

                override fun parseValue(value: String): SearchListArgs {
                    return Json.decodeFromString(String(Base64.decode(value, Base64.URL_SAFE)))
                }
            }
        )

        fun fromSavedState(savedStateHandle: SavedStateHandle): SearchListRoute {
            return savedStateHandle.toRoute<SearchListRoute>(typeMap = typeMap)
        }
    }
}
