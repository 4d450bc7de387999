/*
 * Stores the tenant through TenantQueries and its feature flags through TenantFeatureQueries.
 * setSource and saveItem write the tenant row, then one feature row per feature. get and
 * getContent read the tenant back by slug, and reset deletes features before tenants.
 */
package app.facts

import app.models.Model
import app.inappmessaging.storage.ContentProvider
import app.models.TenantModel
import app.trial3.TenantFeatureQueries
import app.trial3.TenantQueries

class FeatureStore(
    private val queries: TenantQueries,
    private val featureQueries: TenantFeatureQueries
) : ContentProvider {

    override fun setSource(model: Model) {
        // A model that is not a TenantModel throws ClassCastException here.
        saveItem(model as TenantModel)
    }

    /**
     * The stored tenant, or null when none is stored.
     */
    override fun get(): TenantModel? = queries.getFirstSlug().executeAsOneOrNull()?.let { getContent(it) }

    /**
     * executeAsOne expects exactly one settings row, and its two columns come back as a Pair.
     */
    override fun getResourceLoader() =
        queries.getSiteLocationSettings().executeAsOne().let { settings ->
            settings.first to settings.second
        }

    /**
     * executeAsOne expects exactly one tenant for the slug. The result always has an empty
     * features list, whatever feature rows are stored.
     */
    override fun getContent(slug: String): TenantModel {
        val af = queries.getBySlug(slug).executeAsOne()
        return TenantModel(
            id = af.id,
            name = af.name,
            slug = af.slug,
            expirationDate = af.expirationDate,
            isFreeTrial = af.isFreeTrial,
            sitesHaveLocation = af.sitesHaveLocation,
            isPasswordLoginEnabled = af.isPasswordLoginEnabled,
            isSelectiveSyncEnabled = af.isSelectiveSyncEnabled,
            isCountryAndRegionMandatoryForSites = af.isCountryAndRegionMandatoryForSites,
            features = emptyList(),
        )
    }

    override fun reset() {
        featureQueries.deleteAllTenantFeatures()
        queries.deleteAllTenants()
    }

    fun saveItem(value: TenantModel) {
        queries.updateTenant(
            value.name,
            value.slug,
            value.expirationDate,
            value.isFreeTrial,
            value.sitesHaveLocation,
            value.isPasswordLoginEnabled,
            value.isSelectiveSyncEnabled,
            value.isCountryAndRegionMandatoryForSites,
            value.id
        )

        value.features.forEach { f ->
            featureQueries.insertTenantFeature(value.id, f.feature, f.isEnabled)
        }
    }
}
