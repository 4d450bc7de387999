package app.api.requests

/** Plot counts of a dataset at one site; a null site stands for the dataset's non-site part. */
data class DatasetSiteKey(
    val datasetId: Int,
    val siteId: String?,
)
