/*
 * Turns a tenant sync response and its nested lists into database models, then writes or clears
 * them. Each map extension copies fields into a new model, turning numeric ids into strings.
 * saveAll saves the tenant and every mapped item, then a default unit system, then records the
 * minimum version. deleteAll calls the unit, crop variety, customer and partner sync deletes,
 * leaving the tenant, dimensions and dimension metas untouched.
 */
package com.belvania.fieldtrials.mvvm.network.models.sync

import Fc.MetaCache
import Qc.ChangeReasonLogs
import Qc.DateConverter
import networking.models.response.CropVarietyAPIModel
import networking.models.response.CustomerAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionMetaResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.UnitAPIModel
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.models.CropVariety
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.DimensionMeta
import com.belvania.fieldtrials.backend.db.models.Partner
import com.belvania.fieldtrials.backend.db.models.Tenant
import com.belvania.fieldtrials.backend.db.models.UnitSystem
import com.belvania.fieldtrials.sync.api.data.SyncCropVariety
import com.belvania.fieldtrials.sync.api.data.SyncCustomer
import com.belvania.fieldtrials.sync.api.data.SyncPartner
import com.belvania.fieldtrials.sync.api.data.SyncUnit
import tenant.sync.SyncDimension
import tenant.sync.SyncPartnerResponse
import tenant.sync.SyncTenantResponse
import java.util.Date

fun SyncTenantResponse.deleteAll(db: DatabaseOpenHelper) {
    SyncUnit.deleteAll(db)
    SyncCropVariety.deleteAll(db)
    SyncCustomer.deleteAll(db)
    SyncPartner.deleteAll(db)
}

/**
 * The numeric tenantId becomes a string, for example 42 becomes "42"; the expiration date stays
 * null when the response has none, otherwise DateConverter parses it.
 */
fun SyncTenantResponse.map() = Tenant().apply {
    this.id = this@map.tenantId.toString()
    this.name = this@map.name
    this.slug = this@map.slug
    this.isFreeTrial = this@map.isFreeTrial
    this.expirationDate = this@map.expirationDate?.let { DateConverter.toDate(it) }
    this.siteHasLocation = this@map.hasSiteLocation
    this.allowPasswordLogin = this@map.allowLoginWithPassword
    this.selectiveTrialSyncEnabled = this@map.isSelectiveSyncEnabled
    this.isCountryAndRegionMandatoryForSite = this@map.isCountryAndRegionMandatoryForSite
}

fun SyncTenantResponse.saveAll(db: DatabaseOpenHelper, cache: MetaCache) {
    map().save(db, cache)
    // Dimensions are saved without the cache, unlike every other list here.
    dimensions.map { it.map() }.map { it.save(db) }
    dimensionMetas.map { it.map() }.map { it.save(db, cache) }
    units.map { it.map() }.map { it.save(db, cache) }
    cropVarieties.map { it.map() }.map { it.save(db, cache) }
    customers.map { it.map() }.map { it.save(db, cache) }
    partners.map { it.map() }.map { it.save(db, cache) }

    // A unit system with id "1" named "Default" is saved on every sync, whatever the response
    // holds.
    UnitSystem().apply {
        id = "1"
        name = "Default"
    }.save(db, cache)

    // Runs after all saves, so the minimum version changes only if none of the saves above throws.
    ChangeReasonLogs.instance.updateMinimumVersion(minimumVersion.value())
}

fun SyncDimension.map() = Dimension().apply {
    this.id = this@map.id
    // The meta is referenced through a DimensionMeta built from just its id string.
    this.dimensionMeta = DimensionMeta(this@map.dimensionMetaId.toString())
    this.name = this@map.name
    // A missing anonymized code is stored as an empty string, the timestamp is the mapping time,
    // and the state is "synced".
    this.anonymizedCode = this@map.anonymizedCode ?: ""
    this.createdTimestamp = Date()
    this.state = "synced"
}

fun DimensionMetaResponse.map() = DimensionMeta().apply {
    this.id = this@map.id.toString()
    this.name = this@map.name
    this.slug = this@map.slug
    this.isDate = this@map.isDate
}

fun UnitAPIModel.map() = com.belvania.fieldtrials.backend.db.models.Unit().apply {
    this.id = this@map.id.toString()
    this.name = this@map.name
    this.description = this@map.description
    // The unit system is referenced by id only.
    this.unitSystem = com.belvania.fieldtrials.backend.db.models.UnitSystem(this@map.unitSystemId)
    this.unitCategory = this@map.unitCategory
    this.conversionFactor = this@map.conversionFactor
    this.conversionOffset = this@map.conversionOffset
    this.deleted = this@map.deleted
}

fun CropVarietyAPIModel.map() = CropVariety().apply {
    // Only the crop and dimension references are set; no other CropVariety field is assigned here.
    this.crop = Dimension(this@map.cropId)
    this.dimension = Dimension(this@map.dimensionId)
}

fun CustomerAPIModel.map() = com.belvania.fieldtrials.backend.db.models.Customer().apply {
    // The id comes from customerId as a string and the name from customerName.
    this.id = this@map.customerId.toString()
    this.name = this@map.customerName
}

fun SyncPartnerResponse.map() = Partner().apply {
    id = this@map.id.toString()
    name = this@map.name
}
