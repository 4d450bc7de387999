package com.belvania.fieldtrials.mvvm.persistence

import com.belvania.fieldtrials.backend.db.models.Tenant

interface TenantManagerInterface {
    fun getBySlug(slug: String): Tenant?
}
