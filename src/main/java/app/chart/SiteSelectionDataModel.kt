/*
 * Bundles the trial, optional dataset details, visit ids, overview items and site-selection flags.
 */
package app.chart

import app.models.TrialModel
import app.trial4.OverviewVisitItem

/**
 * expandedSiteIds accepts null entries.
 */
data class SiteSelectionDataModel(
    val trial: TrialModel,
    val datasetWithDetails: DatasetWithDetails?,
    val scheduledVisitIds: List<String>,
    val visitIdsIfHasDate: Set<String>,
    val expandedSiteIds: Set<String?>,
    val allItems: List<OverviewVisitItem>,
    val hasHeaders: Boolean,
    val canCreateSite: Boolean,
    val hasOptionalDimensions: Boolean,
)
