/*
 * Analytics property map whose only entry, "tenants", is the size of the given list;
 * onTenantsLoaded builds it only for a non-null list.
 */
package com.belvania.fieldtrials.activities;

import java.util.HashMap;
import java.util.List;

/**
 * Analytics properties carrying the number of loaded tenants.
 */
class TenantCountMap extends HashMap {

    final SelectTenantActivity.TenantListFragment fragment;
    final List list;

    TenantCountMap(SelectTenantActivity.TenantListFragment fragment, List list) {
        super();
        this.fragment = fragment;
        this.list = list;
        this.put("tenants", list.size());
    }
}
