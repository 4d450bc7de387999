/*
 * A trial site, linked to its trial through trialId.
 */
package com.belvania.fieldtrials.mvvm.persistence.models

class TrialSiteDataModel(
    val name: String,
    val trialId: String,
    val customer: String?,
    val partner: String?
)
