/*
 * Declares a serializable singleton navigation route that carries no arguments.
 */
package createvisit.navigation

import kotlinx.serialization.Serializable

@Serializable
data object CreateVisitMainRoute
