/*
 * Pairs a tenant feature name with whether it is enabled.
 */
package app.models

data class TenantFeatureModel(
    val feature: String,
    val isEnabled: Boolean,
)
