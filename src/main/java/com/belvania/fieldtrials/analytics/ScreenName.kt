/*
 * Screen identifiers stored under screen_name; Firebase receives them as their enum names.
 */
package com.belvania.fieldtrials.analytics

enum class ScreenName {
    LOGIN,
    SELECT_TENANT,
    TRIAL_LIST_V1,
    TRIAL_LIST_V2,
    TRIAL_DETAIL,
    DATASET_SELECTION,
    SITE_SELECTION,
    OVERVIEW_SITE_SELECTION,
    OVERVIEW,
    SYNC_V2,
    SYNC_V1,
    TRIAL_FILTER_V2,
    CHOICE_IMAGE_FULLSCREEN
}
