/*
 * Serializable singleton key that identifies the about destination for type-safe navigation.
 */
package app.about2

import kotlinx.serialization.Serializable

@Serializable
data object AboutRoute
