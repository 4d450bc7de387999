/*
 * Builds named analytics events, each a name plus a parameter map, through companion factory
 * functions, so call sites for data-fetch errors, initialization timings, network failures and
 * database upload problems produce consistent names and keys. Each factory fixes the event name
 * and fills the map from its arguments using shared key constants. List arguments are flattened to
 * comma-separated strings before they go in, while numbers and some collections are stored as they
 * are. Events are plain values: nothing here sends them, and they reach a destination only when
 * passed to AnalyticService.log.
 */
package com.elberix.evrivel.quicktrialscore.analytics

import com.elberix.evrivel.quicktrialscore.traitLimit.DimensionWithOrder

/**
 * params defaults to an empty map, so an event can carry only a name, as the upload-no-file event
 * does. Values are typed Any, so strings, Ints, Longs, a Pair and a Map can all sit side by side
 * in one event.
 */
data class AnalyticEvent(
    val name: String,
    val params: Map<String, Any> = emptyMap()
) {
    companion object {

        /**
         * Keys are private, so code outside this class cannot reference them and gets consistent
         * spelling by going through the factories below. The same key, such as reason or request,
         * is reused across many event names.
         */
        private const val REASON_PARAM = "reason"
        private const val DATASET_ID_PARAM = "dataset_id"
        private const val SITE_ID_PARAM = "site_id"
        private const val SITE_ORDER_PARAM = "site_order"
        private const val TRIAL_ID_PARAM = "trial_id"
        private const val TRIAL_IDS_PARAM = "trial_ids"
        private const val REQUEST_PARAM = "request"
        private const val MESSAGE_PARAM = "message"
        private const val TIME_PARAM = "time"
        private const val STATUS_CODE_PARAM = "status"
        private const val SCHEDULED_VISIT_ID_PARAM = "scheduled_visit_id"
        private const val DIMENSIONS_AND_ORDERS_PARAM = "dimension_orders"
        private const val UPLOAD_FILE_PARAM = "file_name"

        /**
         * The three country error factories carry only the reason string under reason, with no
         * trial or dataset context.
         */
        fun updateCountriesError(reason: String): AnalyticEvent = AnalyticEvent(
            name = "update_countries_error",
            mapOf(REASON_PARAM to reason)
        )

        fun getCountriesError(reason: String): AnalyticEvent = AnalyticEvent(
            name = "get_countries_error",
            mapOf(REASON_PARAM to reason)
        )

        fun removeCountriesError(reason: String): AnalyticEvent = AnalyticEvent(
            name = "remove_countries_error",
            mapOf(REASON_PARAM to reason)
        )

        /**
         * Trial ids are joined with a comma and no spaces, so listOf("a", "b") becomes "a,b"; an
         * empty list still produces the trial_ids key. The same pattern repeats in every
         * list-based dataset-id and count factory that follows.
         */
        fun getPlotDatasetIdsError(trialIds: List<String>, reason: String): AnalyticEvent {
            return AnalyticEvent(
                name = "get_plot_dataset_ids_error",
                mapOf(
                    REASON_PARAM to reason,
                    TRIAL_IDS_PARAM to trialIds.joinToString(",")
                )
            )
        }

        fun getSiteDatasetIdsError(trialIds: List<String>, reason: String): AnalyticEvent {
            return AnalyticEvent(
                name = "get_site_dataset_ids_error",
                mapOf(
                    REASON_PARAM to reason,
                    TRIAL_IDS_PARAM to trialIds.joinToString(",")
                )
            )
        }

        fun getMasterDatasetIdsError(trialIds: List<String>, reason: String): AnalyticEvent {
            return AnalyticEvent(
                name = "get_master_dataset_ids_error",
                mapOf(
                    REASON_PARAM to reason,
                    TRIAL_IDS_PARAM to trialIds.joinToString(",")
                )
            )
        }

        fun getPlotsCountError(trialIds: List<String>, reason: String): AnalyticEvent {
            return AnalyticEvent(
                name = "get_plot_counts_error",
                mapOf(
                    REASON_PARAM to reason,
                    TRIAL_IDS_PARAM to trialIds.joinToString(",")
                )
            )
        }

        fun getNonPlotCombinationCountsError(trialIds: List<String>, reason: String): AnalyticEvent {
            return AnalyticEvent(
                name = "get_non_plot_combination_counts_error",
                mapOf(
                    REASON_PARAM to reason,
                    TRIAL_IDS_PARAM to trialIds.joinToString(",")
                )
            )
        }

        fun getObservationCountError(trialIds: List<String>, reason: String): AnalyticEvent {
            return AnalyticEvent(
                name = "get_observation_count_error",
                mapOf(
                    REASON_PARAM to reason,
                    TRIAL_IDS_PARAM to trialIds.joinToString(",")
                )
            )
        }

        fun getVisitsCountError(trialIds: List<String>, reason: String): AnalyticEvent {
            return AnalyticEvent(
                name = "get_visits_count_error",
                mapOf(
                    REASON_PARAM to reason,
                    TRIAL_IDS_PARAM to trialIds.joinToString(",")
                )
            )
        }

        fun getSiteOrderForPlotsError(trialIds: List<String>, reason: String): AnalyticEvent {
            return AnalyticEvent(
                name = "get_site_order_for_plots_error",
                mapOf(
                    REASON_PARAM to reason,
                    TRIAL_IDS_PARAM to trialIds.joinToString(",")
                )
            )
        }

        /**
         * Unlike the list-based factories, this identifies a single trial, scheduled visit and
         * site, each stored under its own key.
         */
        fun getDisabledPlotsError(
            trialId: String,
            scheduledVisitId: String,
            siteId: String,
            reason: String
        ): AnalyticEvent =
            AnalyticEvent(
                name = "get_disabled_plots_error",
                mapOf(
                    REASON_PARAM to reason,
                    TRIAL_ID_PARAM to trialId,
                    SCHEDULED_VISIT_ID_PARAM to scheduledVisitId,
                    SITE_ID_PARAM to siteId
                )
            )

        fun getSiteOrderError(datasetId: String, reason: String): AnalyticEvent =
            AnalyticEvent(
                name = "get_site_order_error",
                mapOf(
                    REASON_PARAM to reason,
                    DATASET_ID_PARAM to datasetId
                )
            )

        /**
         * siteOrder is stored as an Int, not converted to text, so this map mixes string and
         * numeric values; any AnalyticService implementation receives both kinds.
         */
        fun getCountDisabledPlotsError(
            datasetId: String,
            siteId: String,
            siteOrder: Int,
            reason: String
        ): AnalyticEvent =
            AnalyticEvent(
                name = "count_disabled_plots_error",
                mapOf(
                    REASON_PARAM to reason,
                    DATASET_ID_PARAM to datasetId,
                    SITE_ID_PARAM to siteId,
                    SITE_ORDER_PARAM to siteOrder
                )
            )

        /**
         * Each DimensionWithOrder becomes dimensionId:order and the entries are comma-joined, so
         * two entries with ids d1 and d2 and orders 1 and 2 give "d1:1,d2:2".
         */
        fun getDisabledPlotIdsError(
            datasetId: String,
            dimensionWithOrders: List<DimensionWithOrder>,
            reason: String
        ): AnalyticEvent =
            AnalyticEvent(
                name = "get_disabled_plot_ids_error",
                mapOf(
                    REASON_PARAM to reason,
                    DATASET_ID_PARAM to datasetId,
                    DIMENSIONS_AND_ORDERS_PARAM to dimensionWithOrders.joinToString(",") {
                        "${it.dimensionId}:${it.order}"
                    }
                )
            )

        fun getTraitLimitsError(datasetId: String, reason: String): AnalyticEvent =
            AnalyticEvent(
                name = "get_trait_limits_error",
                mapOf(
                    REASON_PARAM to reason,
                    DATASET_ID_PARAM to datasetId
                )
            )

        /**
         * The caller passes time as a Long, and it is stored as is without unit conversion. The
         * trial ids are comma-joined and stored under the trial_id key; the scheduled date
         * provider factory below follows the same shape.
         */
        fun getTotalCounterInitialize(trialIds: List<String>, time: Long): AnalyticEvent =
            AnalyticEvent(
                name = "total_measurements_init",
                mapOf(
                    TRIAL_ID_PARAM to trialIds.joinToString(separator = ","),
                    TIME_PARAM to time
                )
            )

        fun getScheduledDateProviderInitialize(trialIds: List<String>, time: Long): AnalyticEvent =
            AnalyticEvent(
                name = "scheduled_date_provider_init",
                mapOf(
                    TRIAL_ID_PARAM to trialIds.joinToString(separator = ","),
                    TIME_PARAM to time
                )
            )

        /**
         * Request-level failures all key on the request string. The redirect, request-error and
         * server-error factories below add the numeric status as an Int, while the JSON and
         * unknown errors add a message instead.
         */
        fun getRequestTimeoutError(request: String): AnalyticEvent =
            AnalyticEvent(
                name = "timeout_error",
                mapOf(REQUEST_PARAM to request)
            )

        fun getRedirectError(request: String, status: Int): AnalyticEvent =
            AnalyticEvent(
                name = "redirect_response",
                mapOf(
                    REQUEST_PARAM to request,
                    STATUS_CODE_PARAM to status
                )
            )

        fun getRequestError(request: String, status: Int): AnalyticEvent =
            AnalyticEvent(
                name = "request_error_response",
                mapOf(
                    REQUEST_PARAM to request,
                    STATUS_CODE_PARAM to status
                )
            )

        fun getServerError(request: String, status: Int): AnalyticEvent =
            AnalyticEvent(
                name = "server_error_response",
                mapOf(
                    REQUEST_PARAM to request,
                    STATUS_CODE_PARAM to status
                )
            )

        fun getJsonConvertError(request: String, message: String): AnalyticEvent =
            AnalyticEvent(
                name = "json_convert_error",
                mapOf(
                    REQUEST_PARAM to request,
                    MESSAGE_PARAM to message
                )
            )

        /**
         * Token failures record only the request, with no status or message.
         */
        fun getTokenTimeoutError(request: String): AnalyticEvent =
            AnalyticEvent(
                name = "token_timeout_error",
                mapOf(
                    REQUEST_PARAM to request
                )
            )

        fun getInvalidTokenError(request: String): AnalyticEvent =
            AnalyticEvent(
                name = "invalid_token_error",
                mapOf(
                    REQUEST_PARAM to request
                )
            )

        fun getUnknownRequestError(request: String, message: String): AnalyticEvent =
            AnalyticEvent(
                name = "unknown_request_error",
                mapOf(
                    REQUEST_PARAM to request,
                    MESSAGE_PARAM to message
                )
            )

        /**
         * The file pair is stored as one Pair object under file_name rather than being split or
         * joined, so its text form follows Pair.toString, giving something like (a, b).
         */
        fun getUploadFileError(
            file: Pair<String, String>,
            reason: String
        ): AnalyticEvent =
            AnalyticEvent(
                name = "upload_database_file_error",
                mapOf(
                    UPLOAD_FILE_PARAM to file,
                    REASON_PARAM to reason
                )
            )

        /**
         * The whole files map goes in as a single value under the same file_name key that the
         * single-file upload error uses for one pair.
         */
        fun getDatabaseUploadConfirmationFailed(files: Map<String, String>): AnalyticEvent =
            AnalyticEvent(
                name = "confirm_database_upload_failed",
                mapOf(UPLOAD_FILE_PARAM to files)
            )

        /**
         * Relies on the default empty params, so only the event name is recorded.
         */
        fun getDatabaseUploadEmptyFileError(): AnalyticEvent =
            AnalyticEvent(name = "upload_database_no_file")
    }
}
