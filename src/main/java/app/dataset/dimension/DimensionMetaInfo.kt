package app.dataset.dimension

/**
 * A dimension meta as the plot and measurement screens read it: its id as text, its name and its
 * role (site, replication, crop variety).
 */
interface DimensionMetaInfo {
    val idValue: String
    val name: String
    val isSite: Boolean
    val isReplication: Boolean
    val isCropVariety: Boolean
}
