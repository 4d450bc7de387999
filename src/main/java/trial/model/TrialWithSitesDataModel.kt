/*
 * Combines one trial summary with a list of site records into a single value.
 */
package trial.model

data class TrialWithSitesDataModel(
    val trial: TrialIndexDataModel,
    val sites: List<TrialSiteDataModel>
)
