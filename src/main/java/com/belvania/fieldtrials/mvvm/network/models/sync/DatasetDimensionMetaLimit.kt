/*
 * Holds one dimension-meta limit decoded by Jackson from sync JSON; fields bind to snake_case
 * keys, and unknown keys are ignored instead of failing.
 */
package com.belvania.fieldtrials.mvvm.network.models.sync

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class DatasetDimensionMetaLimit(

    @JsonProperty("id")
    val id: Int,

    @JsonProperty("dimension_id")
    val dimensionId: String,

    @JsonProperty("optional")
    val optional: Boolean,

    @JsonProperty("name_override")
    val nameOverride: String,
)
