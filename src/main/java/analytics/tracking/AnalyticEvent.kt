/*
 * Builds analytics events, each a name string plus a map of non-null parameter values, through one
 * factory function per situation in the companion object. Each factory fixes the event name and
 * parameter keys, so a caller supplies only the values that vary. Failure factories share two
 * private helpers. errorDetails turns an Exception into message, cause and stack entries, and
 * reasonWithVersion tags sync failures with a reason and a version of "1" or "2". Several
 * factories reuse one event name and differ only in their parameters, so a consumer has to read
 * the params to tell them apart.
 */
package analytics.tracking

import app.trait.action.CanopyType

/**
 * Immutable event value. As a data class, two events are equal when both name and params are
 * equal, and params defaults to an empty map so an event without parameters needs only a name.
 * Map<String, Any> forbids null values, which is why the factories below replace nullable inputs
 * with fallback strings before storing them.
 */
data class AnalyticEvent(
    val name: String,
    val params: Map<String, Any> = emptyMap()
) {
    /**
     * The companion is named Factory, so factories can be called directly on the class, as
     * AnalyticEvent.screenOpened(...). Each public function here builds and returns a new
     * AnalyticEvent and has no side effects.
     */
    companion object Factory {
        /**
         * The screen name is stored as given with no check, so an empty string is logged as an
         * empty screen_name.
         */
        fun screenOpened(screenName: String): AnalyticEvent =
            AnalyticEvent(
                name = "screen_opened",
                params = mapOf(
                    "screen_name" to screenName
                )
            )

        /**
         * The provider string is stored verbatim. Unlike reauthenticationAttempt, it cannot be
         * null here.
         */
        fun signInAttempt(provider: String): AnalyticEvent =
            AnalyticEvent(
                name = "sign_in_attempt",
                params = mapOf(
                    "provider" to provider
                )
            )

        /**
         * A null provider is stored as an empty string through orEmpty, because params cannot hold
         * null. As a result, null and "" produce equal events.
         */
        fun reauthenticationAttempt(provider: String?): AnalyticEvent =
            AnalyticEvent(
                name = "reauthentication_attempt",
                params = mapOf(
                    "provider" to provider.orEmpty()
                )
            )

        /**
         * Takes no arguments and always reports the fixed reason "email is null". It shares its
         * event name with reauthenticationEmailMismatch, which differs by its two email entries
         * and its own reason text.
         */
        fun reauthenticationFailed(): AnalyticEvent =
            AnalyticEvent(
                name = "reauthentication_failed",
                params = mapOf(
                    "reason" to "email is null"
                )
            )

        fun tenantSelected(slug: String): AnalyticEvent =
            AnalyticEvent(
                name = "tenant_selected",
                params = mapOf(
                    "tenant" to slug
                )
            )

        /**
         * Shares the name tenant_selection_failed with tenantSelectionFailedEmailNull. Only the
         * reason value, "tenant not found" versus "email is null", separates the two.
         */
        fun tenantSelectionFailed(): AnalyticEvent =
            AnalyticEvent(
                name = "tenant_selection_failed",
                params = mapOf(
                    "reason" to "tenant not found"
                )
            )

        fun tenantSelectionFailedEmailNull(): AnalyticEvent =
            AnalyticEvent(
                name = "tenant_selection_failed",
                params = mapOf(
                    "reason" to "email is null"
                )
            )

        /**
         * Logged under reauthentication_failed like reauthenticationFailed, but it carries both
         * email strings and a mismatch reason, so a consumer can compare the two values.
         */
        fun reauthenticationEmailMismatch(
            previousEmail: String,
            currentEmail: String
        ): AnalyticEvent =
            AnalyticEvent(
                name = "reauthentication_failed",
                params = mapOf(
                    "previous_email" to previousEmail,
                    "current_email" to currentEmail,
                    "reason" to "previous and current emails do not match."
                )
            )

        /**
         * Combines errorDetails with a user_id entry using Map plus, which builds a new map. On a
         * duplicate key the right-hand map wins. errorDetails only produces message, cause and
         * stack, so user_id never collides with them.
         */
        fun loginFailedForUser(
            userId: String,
            e: Exception
        ): AnalyticEvent =
            AnalyticEvent(
                name = "login_failed",
                params = errorDetails(e) +
                    mapOf("user_id" to userId)
            )

        /**
         * The second producer of login_failed. It carries only a fixed reason and none of the
         * errorDetails keys, so its params differ in shape from those of loginFailedForUser.
         */
        fun loginFailedNoFirebaseUser(): AnalyticEvent =
            AnalyticEvent(
                name = "login_failed",
                params = mapOf(
                    "reason" to "firebase user does not exist or has no email."
                )
            )

        /**
         * A null error yields an event with empty params instead of failing. A non-null error
         * contributes message, cause and stack through errorDetails.
         */
        fun fetchTenantsFailed(error: Exception?): AnalyticEvent {
            val params: Map<String, Any> =
                error?.let { errorDetails(it) } ?: emptyMap()

            return AnalyticEvent(
                name = "fetch_tenants_failed",
                params = params
            )
        }

        /**
         * A null error string is stored as "unknown", which keeps the value non-null. A non-null
         * string, even an empty one, passes through unchanged.
         */
        fun emailVerificationSendFailed(error: String?): AnalyticEvent =
            AnalyticEvent(
                name = "email_verification_send_failed",
                params = mapOf(
                    "error" to (error ?: "unknown")
                )
            )

        /**
         * Marker event without parameters. Its params is the empty map, which equals the
         * constructor default.
         */
        fun locationAutoFillNull(): AnalyticEvent =
            AnalyticEvent(
                name = "location_auto_fill_null",
                params = emptyMap()
            )

        /**
         * Same shape as deleteVisitFailed and duplicateVisitFailed: errorDetails plus visit_id.
         * Only the event name differs among the three.
         */
        fun updateVisitStatusFailed(
            exception: Exception,
            visitId: String
        ): AnalyticEvent =
            AnalyticEvent(
                name = "update_visit_status_failed",
                params = errorDetails(exception) +
                    mapOf("visit_id" to visitId)
            )

        fun deleteVisitFailed(
            exception: Exception,
            visitId: String
        ): AnalyticEvent =
            AnalyticEvent(
                name = "delete_visit_failed",
                params = errorDetails(exception) +
                    mapOf("visit_id" to visitId)
            )

        fun duplicateVisitFailed(
            exception: Exception,
            visitId: String
        ): AnalyticEvent =
            AnalyticEvent(
                name = "duplicate_visit_failed",
                params = errorDetails(exception) +
                    mapOf("visit_id" to visitId)
            )

        /**
         * isFileType1 true maps to version "1" and false to "2", the same rule reasonWithVersion
         * applies. The exception's message is stored directly, with "empty error" when it is null,
         * rather than through errorDetails, so no cause or stack is recorded for this event.
         */
        fun uploadDatabaseFailed(
            isFileType1: Boolean,
            exception: Exception
        ): AnalyticEvent =
            AnalyticEvent(
                name = "upload_database_failed",
                params = mapOf(
                    "version" to if (isFileType1) "1" else "2",
                    "error" to (exception.message ?: "empty error")
                )
            )

        /**
         * Accepts a Pair with any component types and stores the Pair object itself as the
         * file_name value. reason is stored verbatim.
         */
        fun uploadDatabaseFileError(
            file: Pair<*, *>,
            reason: String
        ): AnalyticEvent =
            AnalyticEvent(
                name = "upload_database_file_error",
                params = mapOf(
                    "file_name" to file,
                    "reason" to reason
                )
            )

        /**
         * Stores the whole files map as one nested value under file_name rather than spreading its
         * entries into params.
         */
        fun confirmDatabaseUploadFailed(files: Map<String, Any>): AnalyticEvent =
            AnalyticEvent(
                name = "confirm_database_upload_failed",
                params = mapOf(
                    "file_name" to files
                )
            )

        /**
         * Carries no parameters, unlike uploadDatabaseFailed, so no version or error text is
         * attached.
         */
        fun uploadDatabaseNoFile(): AnalyticEvent =
            AnalyticEvent(
                name = "upload_database_no_file",
                params = emptyMap()
            )

        /**
         * The three derivedTrait factories carry only errorDetails, so their params are exactly
         * message, cause and stack. The event name is the only difference among them.
         */
        fun derivedTraitCalculationFailed(exception: Exception): AnalyticEvent =
            AnalyticEvent(
                name = "derived_trait_calculation_failed",
                params = errorDetails(exception)
            )

        fun derivedTraitGetQueryFailed(exception: Exception): AnalyticEvent =
            AnalyticEvent(
                name = "derived_trait_get_query_failed",
                params = errorDetails(exception)
            )

        fun derivedTraitQueryExecutionFailed(exception: Exception): AnalyticEvent =
            AnalyticEvent(
                name = "derived_trait_query_execution_failed",
                params = errorDetails(exception)
            )

        /**
         * Uses the camelCase keys trialId, factId and analysisType, so queries on this event must
         * match them exactly. For analysisType, the value property of the CanopyType is stored,
         * not the object itself.
         */
        fun analysisCalculationFailed(
            trialId: Int,
            factId: String,
            analysisType: CanopyType,
            e: Exception
        ): AnalyticEvent =
            AnalyticEvent(
                name = "analysis_calculation_failed",
                params = errorDetails(e) +
                    mapOf(
                        "trialId" to trialId,
                        "factId" to factId,
                        "analysisType" to analysisType.value
                    )
            )

        /**
         * Example: siteCreationFailed(e, 42) yields params containing message, cause, stack and
         * trial_id = 42, stored as an Int rather than a string.
         */
        fun siteCreationFailed(
            exception: Exception,
            trialId: Int
        ): AnalyticEvent =
            AnalyticEvent(
                name = "site_creation_failed",
                params = errorDetails(exception) +
                    mapOf("trial_id" to trialId)
            )

        fun overviewDataLoadFailed(
            exception: Exception,
            trialId: Int
        ): AnalyticEvent =
            AnalyticEvent(
                name = "overview_data_load_failed",
                params = errorDetails(exception) +
                    mapOf("trial_id" to trialId)
            )

        /**
         * Like plotLayoutLoadFailed, this adds trial_id and site_id after errorDetails. Neither
         * key clashes with message, cause or stack.
         */
        fun plotCreationFailed(
            exception: Exception,
            trialId: Int,
            siteId: String
        ): AnalyticEvent =
            AnalyticEvent(
                name = "plot_creation_failed",
                params = errorDetails(exception) +
                    mapOf(
                        "trial_id" to trialId,
                        "site_id" to siteId
                    )
            )

        fun plotLayoutLoadFailed(
            exception: Exception,
            trialId: Int,
            siteId: String
        ): AnalyticEvent =
            AnalyticEvent(
                name = "plot_layout_load_failed",
                params = errorDetails(exception) +
                    mapOf(
                        "trial_id" to trialId,
                        "site_id" to siteId
                    )
            )

        fun createSiteLoadFailed(
            exception: Exception,
            trialId: Int
        ): AnalyticEvent =
            AnalyticEvent(
                name = "create_site_load_failed",
                params = errorDetails(exception) +
                    mapOf("trial_id" to trialId)
            )

        /**
         * Same shape as createSiteLoadFailed and overviewDataLoadFailed: errorDetails plus an Int
         * trial_id.
         */
        fun trialDetailsLoadFailed(
            exception: Exception,
            trialId: Int
        ): AnalyticEvent =
            AnalyticEvent(
                name = "trial_details_load_failed",
                params = errorDetails(exception) +
                    mapOf("trial_id" to trialId)
            )

        /**
         * Joins the ids with commas under the singular key trial_id. For [3, 7] the value is
         * "3,7", and an empty list gives "". totalMeasurementsInit stores the same kind of value
         * under the plural key trial_ids.
         */
        fun scheduledDateProviderInit(trialIds: List<Int>): AnalyticEvent =
            AnalyticEvent(
                name = "scheduled_date_provider_init",
                params = mapOf(
                    "trial_id" to trialIds.joinToString(",")
                )
            )

        fun scheduledVisitDataProviderSetup(): AnalyticEvent =
            AnalyticEvent(
                name = "scheduled_visit_data_provider_setup",
                params = emptyMap()
            )

        fun totalMeasurementsInit(trialIds: List<Int>): AnalyticEvent =
            AnalyticEvent(
                name = "total_measurements_init",
                params = mapOf(
                    "trial_ids" to trialIds.joinToString(",")
                )
            )

        fun takenMeasurementsInit(): AnalyticEvent =
            AnalyticEvent(
                name = "taken_measurements_init",
                params = emptyMap()
            )

        /**
         * Every sync* factory logs under the single name sync_error. The reason string from
         * reasonWithVersion, together with version "1" or "2", is what tells them apart.
         */
        fun syncAuthenticationError(
            isFileType1: Boolean
        ): AnalyticEvent =
            AnalyticEvent(
                name = "sync_error",
                params = reasonWithVersion("authentication_error", isFileType1)
            )

        fun syncAuthorizationError(
            isFileType1: Boolean
        ): AnalyticEvent =
            AnalyticEvent(
                name = "sync_error",
                params = reasonWithVersion("authorization_error", isFileType1)
            )

        /**
         * Factories that receive an exception append errorDetails after the reason and version.
         * The key sets never overlap, so the result always has five entries: reason, version,
         * message, cause and stack.
         */
        fun syncForbiddenRequest(
            error: Exception,
            isFileType1: Boolean
        ): AnalyticEvent =
            AnalyticEvent(
                name = "sync_error",
                params = reasonWithVersion("forbidden_request", isFileType1) +
                    errorDetails(error)
            )

        /**
         * Like the authentication, authorization and outdated-version factories, this one takes no
         * exception, so its params hold only reason and version.
         */
        fun syncTenantExpired(
            isFileType1: Boolean
        ): AnalyticEvent =
            AnalyticEvent(
                name = "sync_error",
                params = reasonWithVersion("tenant_expired", isFileType1)
            )

        fun syncNetworkError(
            error: Exception,
            isFileType1: Boolean
        ): AnalyticEvent =
            AnalyticEvent(
                name = "sync_error",
                params = reasonWithVersion("network_error", isFileType1) +
                    errorDetails(error)
            )

        fun syncServerError(
            error: Exception,
            isFileType1: Boolean
        ): AnalyticEvent =
            AnalyticEvent(
                name = "sync_error",
                params = reasonWithVersion("server_error", isFileType1) +
                    errorDetails(error)
            )

        fun syncOutdatedVersion(
            isFileType1: Boolean
        ): AnalyticEvent =
            AnalyticEvent(
                name = "sync_error",
                params = reasonWithVersion("outdated_version", isFileType1)
            )

        fun syncParsingError(
            error: Exception,
            isFileType1: Boolean
        ): AnalyticEvent =
            AnalyticEvent(
                name = "sync_error",
                params = reasonWithVersion("parsing_error", isFileType1) +
                    errorDetails(error)
            )

        fun syncClientError(
            error: Exception,
            isFileType1: Boolean
        ): AnalyticEvent =
            AnalyticEvent(
                name = "sync_error",
                params = reasonWithVersion("client_error", isFileType1) +
                    errorDetails(error)
            )

        fun syncInvalidData(
            error: Exception,
            isFileType1: Boolean
        ): AnalyticEvent =
            AnalyticEvent(
                name = "sync_error",
                params = reasonWithVersion("invalid_data", isFileType1) +
                    errorDetails(error)
            )

        fun syncUnknownError(
            error: Exception,
            isFileType1: Boolean
        ): AnalyticEvent =
            AnalyticEvent(
                name = "sync_error",
                params = reasonWithVersion("unknown_error", isFileType1) +
                    errorDetails(error)
            )

        /**
         * The v1* factories other than v1Exception carry no parameters and are told apart by name
         * alone.
         */
        fun v1GetResponseObject(): AnalyticEvent =
            AnalyticEvent(
                name = "v1_get_response_object",
                params = emptyMap()
            )

        /**
         * Places reason first, then errorDetails. No keys are shared, so the order only affects
         * iteration order, which mapOf and plus keep as insertion order.
         */
        fun v1Exception(e: Exception): AnalyticEvent =
            AnalyticEvent(
                name = "v1_exception",
                params = mapOf(
                    "reason" to "unknown_error"
                ) + errorDetails(e)
            )

        fun v1DeleteOldData(): AnalyticEvent =
            AnalyticEvent(
                name = "v1_delete_old_data",
                params = emptyMap()
            )

        fun v1CreateRequest(): AnalyticEvent =
            AnalyticEvent(
                name = "v1_create_request",
                params = emptyMap()
            )

        fun v1HandleResponse(): AnalyticEvent =
            AnalyticEvent(
                name = "v1_handle_response",
                params = emptyMap()
            )

        fun v1DerivedTraits(): AnalyticEvent =
            AnalyticEvent(
                name = "v1_derived_traits",
                params = emptyMap()
            )

        fun v1MarkDataToSync(): AnalyticEvent =
            AnalyticEvent(
                name = "v1_mark_data_to_sync",
                params = emptyMap()
            )

        fun v1UploadFiles(): AnalyticEvent =
            AnalyticEvent(
                name = "v1_upload_files",
                params = emptyMap()
            )

        fun v1UpdateDbIndex(): AnalyticEvent =
            AnalyticEvent(
                name = "v1_update_db_index",
                params = emptyMap()
            )

        fun v1UpdateData(): AnalyticEvent =
            AnalyticEvent(
                name = "v1_update_data",
                params = emptyMap()
            )

        /**
         * Has no v1 or v2 prefix and no parameters.
         */
        fun syncInvalidateData(): AnalyticEvent =
            AnalyticEvent(
                name = "sync_invalidate_data",
                params = emptyMap()
            )

        fun v2SyncTenant(): AnalyticEvent =
            AnalyticEvent(
                name = "v2_sync_tenant",
                params = emptyMap()
            )

        /**
         * The v2 stage events store the trial id as an Int under the camelCase key trialId, unlike
         * the trial_id key used by the load and creation failures.
         */
        fun v2CreateRequest(trialId: Int): AnalyticEvent =
            AnalyticEvent(
                name = "v2_create_request",
                params = mapOf(
                    "trialId" to trialId
                )
            )

        fun v2GetResponse(trialId: Int): AnalyticEvent =
            AnalyticEvent(
                name = "v2_get_response",
                params = mapOf(
                    "trialId" to trialId
                )
            )

        fun v2HandleResponse(trialId: Int): AnalyticEvent =
            AnalyticEvent(
                name = "v2_handle_response",
                params = mapOf(
                    "trialId" to trialId
                )
            )

        /**
         * The path argument is stored under the key url.
         */
        fun parseResponseJson(path: String): AnalyticEvent =
            AnalyticEvent(
                name = "parse_response_json",
                params = mapOf(
                    "url" to path
                )
            )

        fun v2MarkDataToSync(): AnalyticEvent =
            AnalyticEvent(
                name = "v2_mark_data_to_sync",
                params = emptyMap()
            )

        /**
         * Unlike v1UploadFiles, this event carries the trial id as an Int under trialId.
         */
        fun v2UploadFiles(trialId: Int): AnalyticEvent =
            AnalyticEvent(
                name = "v2_upload_files",
                params = mapOf(
                    "trialId" to trialId
                )
            )

        fun loadAnalysisJobsFailed(e: Exception): AnalyticEvent =
            AnalyticEvent(
                name = "load_analysis_jobs_failed",
                params = errorDetails(e)
            )

        fun notificationClicked(messageId: String): AnalyticEvent =
            AnalyticEvent(
                name = "notification_clicked",
                params = mapOf(
                    "message_id" to messageId
                )
            )

        /**
         * The forgot-password, TOTP and MFA progress events that take no arguments carry empty
         * params. Their failure counterparts carry the error string.
         */
        fun forgotPasswordClicked(): AnalyticEvent =
            AnalyticEvent(
                name = "forgot_password_clicked",
                params = emptyMap()
            )

        fun forgotPasswordSubmitted(): AnalyticEvent =
            AnalyticEvent(
                name = "forgot_password_submitted",
                params = emptyMap()
            )

        fun forgotPasswordEmailSent(): AnalyticEvent =
            AnalyticEvent(
                name = "forgot_password_email_sent",
                params = emptyMap()
            )

        /**
         * The error string is non-null and stored verbatim, so an empty string passes through
         * unchanged.
         */
        fun forgotPasswordFailed(error: String): AnalyticEvent =
            AnalyticEvent(
                name = "forgot_password_failed",
                params = mapOf(
                    "error" to error
                )
            )

        fun totpEnrollmentStarted(): AnalyticEvent =
            AnalyticEvent(
                name = "totp_enrollment_started",
                params = emptyMap()
            )

        fun totpQrCodeDisplayed(): AnalyticEvent =
            AnalyticEvent(
                name = "totp_qr_code_displayed",
                params = emptyMap()
            )

        fun totpEnrollmentCompleted(): AnalyticEvent =
            AnalyticEvent(
                name = "totp_enrollment_completed",
                params = emptyMap()
            )

        fun totpEnrollmentStartFailed(error: String): AnalyticEvent =
            AnalyticEvent(
                name = "totp_enrollment_start_failed",
                params = mapOf(
                    "error" to error
                )
            )

        fun totpEnrollmentVerificationFailed(error: String): AnalyticEvent =
            AnalyticEvent(
                name = "totp_enrollment_verification_failed",
                params = mapOf(
                    "error" to error
                )
            )

        fun totpSigninVerificationFailed(error: String): AnalyticEvent =
            AnalyticEvent(
                name = "totp_signin_verification_failed",
                params = mapOf(
                    "error" to error
                )
            )

        /**
         * factorsCount is stored as an Int with no range check, so zero or negative counts are
         * logged as given. mfaFactorsLoaded stores its count the same way under count.
         */
        fun totpVerificationInitialized(factorsCount: Int): AnalyticEvent =
            AnalyticEvent(
                name = "totp_verification_initialized",
                params = mapOf(
                    "factors_count" to factorsCount
                )
            )

        fun totpVerificationCodeSubmitted(): AnalyticEvent =
            AnalyticEvent(
                name = "totp_verification_code_submitted",
                params = emptyMap()
            )

        fun totpSigninVerified(): AnalyticEvent =
            AnalyticEvent(
                name = "totp_signin_verified",
                params = emptyMap()
            )

        fun totpSigninCodeSubmitted(): AnalyticEvent =
            AnalyticEvent(
                name = "totp_signin_code_submitted",
                params = emptyMap()
            )

        fun totpVerificationCancelled(): AnalyticEvent =
            AnalyticEvent(
                name = "totp_verification_cancelled",
                params = emptyMap()
            )

        fun mfaRequired(): AnalyticEvent =
            AnalyticEvent(
                name = "mfa_required",
                params = emptyMap()
            )

        fun mfaVerificationSuccess(): AnalyticEvent =
            AnalyticEvent(
                name = "mfa_verification_success",
                params = emptyMap()
            )

        fun mfaVerificationFailed(): AnalyticEvent =
            AnalyticEvent(
                name = "mfa_verification_failed",
                params = emptyMap()
            )

        fun mfaFactorsLoaded(count: Int): AnalyticEvent =
            AnalyticEvent(
                name = "mfa_factors_loaded",
                params = mapOf(
                    "count" to count
                )
            )

        fun mfaFactorsLoadFailed(error: String): AnalyticEvent =
            AnalyticEvent(
                name = "mfa_factors_load_failed",
                params = mapOf(
                    "error" to error
                )
            )

        /**
         * The factor uid is stored verbatim under factor_uid.
         */
        fun mfaFactorUnenrolling(factorUid: String): AnalyticEvent =
            AnalyticEvent(
                name = "mfa_factor_unenrolling",
                params = mapOf(
                    "factor_uid" to factorUid
                )
            )

        fun mfaFactorUnenrolled(): AnalyticEvent =
            AnalyticEvent(
                name = "mfa_factor_unenrolled",
                params = emptyMap()
            )

        fun mfaFactorUnenrollFailed(error: String): AnalyticEvent =
            AnalyticEvent(
                name = "mfa_factor_unenroll_failed",
                params = mapOf(
                    "error" to error
                )
            )

        fun mfaFactorsLoading(): AnalyticEvent =
            AnalyticEvent(
                name = "mfa_factors_loading",
                params = emptyMap()
            )

        /**
         * Stores request as a string and status as an Int. requestErrorResponse and
         * serverErrorResponse have the same shape and differ only by name.
         */
        fun redirectResponse(request: String, status: Int): AnalyticEvent =
            AnalyticEvent(
                name = "redirect_response",
                params = mapOf(
                    "request" to request,
                    "status" to status
                )
            )

        /**
         * invalidTokenError, timeoutError and tokenTimeoutError each carry only the request
         * string.
         */
        fun invalidTokenError(request: String): AnalyticEvent =
            AnalyticEvent(
                name = "invalid_token_error",
                params = mapOf(
                    "request" to request,
                )
            )

        fun timeoutError(request: String): AnalyticEvent =
            AnalyticEvent(
                name = "timeout_error",
                params = mapOf(
                    "request" to request,
                )
            )

        fun tokenTimeoutError(request: String): AnalyticEvent =
            AnalyticEvent(
                name = "token_timeout_error",
                params = mapOf(
                    "request" to request,
                )
            )

        fun requestErrorResponse(request: String, status: Int): AnalyticEvent =
            AnalyticEvent(
                name = "request_error_response",
                params = mapOf(
                    "request" to request,
                    "status" to status
                )
            )

        fun serverErrorResponse(request: String, status: Int): AnalyticEvent =
            AnalyticEvent(
                name = "server_error_response",
                params = mapOf(
                    "request" to request,
                    "status" to status
                )
            )

        fun unknownRequestError(request: String, message: String): AnalyticEvent =
            AnalyticEvent(
                name = "unknown_request_error",
                params = mapOf(
                    "request" to request,
                    "message" to message
                )
            )

        /**
         * Like unknownRequestError, this stores the request and message strings verbatim.
         */
        fun jsonConvertError(request: String, message: String): AnalyticEvent =
            AnalyticEvent(
                name = "json_convert_error",
                params = mapOf(
                    "request" to request,
                    "message" to message
                )
            )

        /**
         * is_compromised is stored as a Boolean and reasons are joined with commas. For ["a", "b"]
         * the value is "a,b", and an empty list gives "", so an empty list and a list holding one
         * empty reason look the same.
         */
        fun deviceIntegrityCheck(isCompromised: Boolean, reasons: List<String>): AnalyticEvent =
            AnalyticEvent(
                name = "device_integrity_check",
                params = mapOf(
                    "is_compromised" to isCompromised,
                    "reasons" to reasons.joinToString(",")
                )
            )

        fun deviceCompromisedDialogDismissed(): AnalyticEvent =
            AnalyticEvent(
                name = "device_compromised_dialog_dismissed",
                params = emptyMap()
            )

        /**
         * Shared by every sync* factory and follows the same version rule as uploadDatabaseFailed.
         * For example, reasonWithVersion("network_error", false) returns reason = network_error
         * and version = "2".
         */
        private fun reasonWithVersion(reason: String, isFileType1: Boolean): Map<String, Any> =
            mapOf(
                "reason" to reason,
                "version" to if (isFileType1) "1" else "2"
            )

        /**
         * Flattens an exception into three non-null strings: the message or "", the cause's
         * message or "" when there is no cause or it has no message, and the full trace text from
         * stackTraceToString, which includes causes. Callers merge this map with their own keys
         * using plus, so a caller key named message, cause or stack would replace or be replaced
         * depending on which side of the plus it sits.
         */
        private fun errorDetails(error: Exception): Map<String, Any> =
            mapOf(
                "message" to (error.message ?: ""),
                "cause" to (error.cause?.message ?: ""),
                "stack" to error.stackTraceToString()
            )
    }
}
