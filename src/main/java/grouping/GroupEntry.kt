package grouping

/**
 * One group of a grouped read: the group's key and, per sub-key, the values collected under it
 * (MeasurementModel.listGroupMembers: brameTorId to dimensionMetaId to dimension ids).
 */
data class GroupEntry<K, S, V>(
    val key: K,
    val values: Map<S, List<V>>,
)
