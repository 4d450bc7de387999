/*
 * Argument-free serializable object with a pinned serial name, unaffected by renaming the class.
 */
package app.mainfilter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.belvania.fieldtrials.mvvm.ui.main.filter.navigation.FilterSummaryRoute")
object FilterSummaryRoute
