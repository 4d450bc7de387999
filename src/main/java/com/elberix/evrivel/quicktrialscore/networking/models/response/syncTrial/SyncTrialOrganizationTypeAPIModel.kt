package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The organization type simple model
 */
@Serializable
data class SyncTrialOrganizationTypeAPIModel(

    /**
     * The organization type id
     */
    val id: String,

    /**
     * The user who created this organization type
     */
    @SerialName("created_by_user_name")
    val createdByUser: String,

    /**
     * The user who modified this organization type
     */
    @SerialName("modified_by_user_name")
    val modifiedByUser: String,

    /**
     * Indicates whether the organization type is public or not
     */
    @SerialName("public")
    val isPublic: Boolean,

    /**
     * Indicates whether the organization should use it for breeders or not
     */
    @SerialName("use_for_breeders")
    val shouldUseForBreeders: Boolean,

    /**
     * Indicates whether the organization should use it for producers or not
     */
    @SerialName("use_for_producers")
    val shouldUseForProducers: Boolean,

    /**
     * Indicates whether the organization should use it for customers or not
     */
    @SerialName("use_for_customers")
    val shouldUseForCustomers: Boolean
)
