/*
 * Defines a navigation route that carries a CreateVisitArgs value, stored as URL-safe Base64 of
 * its JSON. The companion's typeConverters map tells the navigation library how to put, read and
 * parse that argument. create rebuilds the route from a SavedStateHandle with the same map, so
 * every place that registers or reads this route must use typeConverters.
 */
package createvisit.navigation

import android.os.Bundle
import android.util.Base64
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavType
import androidx.navigation.toRoute
import app.createvisit.CreateVisitArgs
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

@Serializable
data class CreateVisitSummaryRoute(val args: CreateVisitArgs) {
    companion object {
        val typeConverters = mapOf(
            typeOf<CreateVisitArgs>() to object : NavType<CreateVisitArgs>(isNullableAllowed = false) {
                override fun put(bundle: Bundle, key: String, value: CreateVisitArgs) {
                    bundle.putString(key, serializeAsValue(value))
                }

                override fun get(bundle: Bundle, key: String): CreateVisitArgs? {
                    return bundle.getString(key)?.let(::parseValue)
                }

                override fun serializeAsValue(value: CreateVisitArgs): String {
                    val jsonString = Json.encodeToString(value)
                    // URL_SAFE with no padding or wrapping keeps '+', '/', '=' and newlines out of
                    // the string placed in the route.
                    return Base64.encodeToString(
                        jsonString.toByteArray(),
                        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                    )
                }

                override fun parseValue(value: String): CreateVisitArgs {
                    // Decodes with the same URL_SAFE alphabet the encoder used; malformed Base64
                    // or JSON makes this call throw.
                    return Json.decodeFromString(String(Base64.decode(value, Base64.URL_SAFE)))
                }
            }
        )

        /**
         * Without typeMap, toRoute has no way to read the custom CreateVisitArgs field back out of
         * the saved state.
         */
        fun create(savedStateHandle: SavedStateHandle): CreateVisitSummaryRoute {
            return savedStateHandle.toRoute<CreateVisitSummaryRoute>(typeMap = typeConverters)
        }
    }
}
