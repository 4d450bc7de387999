/*
 * A serializable singleton that serves as the type-safe key for the main list destination.
 */
package ui.navigation.main

import kotlinx.serialization.Serializable

@Serializable
data object MainListScreenRoute
