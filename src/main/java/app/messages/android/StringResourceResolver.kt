/*
 * Maps each MessageKey to an Android string resource and renders it through the held Context,
 * fulfilling the MessageResolver contract. resolve first picks a resource id in one when
 * expression, then formats it in a single shared step after the when. Params are spread as format
 * arguments, or formatting is skipped when params is null. EMPTY_TENANT_LIST_ERROR alone leaves
 * the when early with its own return, joining two resources. Several keys point at the same
 * resource, so different keys can render identical text.
 */
package app.messages.android

import android.content.Context
import app.core.MessageKey
import app.core.MessageResolver
import com.belvania.fieldtrials.R

/**
 * The Context is kept for the resolver's whole lifetime and every lookup reads resources through
 * it, so the text follows that context's current locale and configuration.
 */
class StringResourceResolver(private val context: Context) : MessageResolver {
  /**
   * A resource with placeholders needs at least as many params as it references, since fewer makes
   * the formatting call throw; null params skips formatting and returns placeholders as written.
   */
  override fun resolve(key: MessageKey, params: List<String>?): String {
    // With no else branch, this when expression compiles only while it covers every MessageKey
    // constant, so adding a key forces a new arm here rather than failing at run time.
    val resId =
        when (key) {
          // Apart from EMPTY_TENANT_LIST_ERROR, the arms only yield an Int id and none reads
          // params; params are applied the same way for every key after the when.
          MessageKey.EMPTY -> R.string.empty
          MessageKey.COMPLETE -> R.string.complete
          MessageKey.INCOMPLETE -> R.string.incomplete
          // Shares plot_with_number with PLOT_WITH_NUMBER below, so both keys produce the same
          // text and take the same params.
          MessageKey.NEW_PLOT_NAME_POSITION -> R.string.plot_with_number
          MessageKey.PLOT_WITH_NAME -> R.string.plot_with_name
          MessageKey.PLOT_WITH_NUMBER -> R.string.plot_with_number
          MessageKey.OBSERVATION -> R.string.observation
          MessageKey.LENGTH -> R.string.length
          MessageKey.DATA_POINT -> R.string.data_point
          MessageKey.CREATE_NEW_ITEM -> R.string.create_new_item
          MessageKey.NAME -> R.string.name
          MessageKey.WALKING_ORDER -> R.string.walking_order
          MessageKey.TREATMENT -> R.string.treatment
          MessageKey.GROUP -> R.string.group
          MessageKey.FAILED_TENANT_SYNC -> R.string.failed_tenant_sync
          MessageKey.SYNC_FINISHED -> R.string.sync_finished
          MessageKey.MODIFIED -> R.string.modified
          MessageKey.UPLOADED -> R.string.uploaded
          MessageKey.SCHEDULED_FOR_DATE -> R.string.scheduled_for_date
          MessageKey.CONFIRM_EMAIL_TITLE -> R.string.confirm_email_title
          MessageKey.CONFIRM_EMAIL_MESSAGE -> R.string.confirm_email_message
          MessageKey.SELECT_TENANT_TITLE -> R.string.select_tenant_title
          MessageKey.OK -> R.string.ok
          MessageKey.NEXT -> R.string.next
          MessageKey.VERSION -> R.string.version
          // Key names and resource names need not match: this arm and others, such as
          // NETWORK_ERROR and PERMISSION_ERROR, point at differently named resources.
          MessageKey.NAVIGATE_BACK -> R.string.back
          MessageKey.SELECT -> R.string.select
          MessageKey.LOADING -> R.string.loading
          MessageKey.CANCEL -> R.string.cancel
          MessageKey.DECIMAL_PLACE_ERROR -> R.string.decimal_place_error
          MessageKey.MUST_BE_INTEGER -> R.string.must_be_integer
          MessageKey.VALUE_MUST_BE_LESS_THAN_OR_EQUAL_TO ->
              R.string.value_must_be_less_than_or_equal_to
          MessageKey.VALUE_MUST_BE_GREATER_THAN_OR_EQUAL_TO ->
              R.string.value_must_be_greater_than_or_equal_to
          MessageKey.INVALID_NUMBER -> R.string.invalid_number
          MessageKey.SAVED -> R.string.saved
          MessageKey.REQUIRED_FIELD_ERROR -> R.string.required_field_error
          MessageKey.EMPTY_EMAIL_ERROR -> R.string.empty_email_error
          MessageKey.EMPTY_PASSWORD_ERROR -> R.string.empty_password_error
          MessageKey.INVALID_EMAIL_ERROR -> R.string.invalid_email_error
          // Reuses the confirm_email_title resource, so this title always reads the same as
          // CONFIRM_EMAIL_TITLE.
          MessageKey.MFA_EMAIL_VERIFICATION_REQUIRED_TITLE ->
              R.string.confirm_email_title
          // The braces make this arm a block whose last expression, the resource id, is its value,
          // so it behaves like the one-line arms.
          MessageKey.MFA_EMAIL_VERIFICATION_REQUIRED_MESSAGE -> {
            R.string.mfa_email_verification_required_message
          }
          MessageKey.LOGIN_FORGOT_PASSWORD_TITLE -> R.string.forgot_password_title
          MessageKey.LOGIN_FORGOT_PASSWORD_ERROR -> R.string.forgot_password_error
          MessageKey.SIGN_IN_ERROR -> R.string.sign_in_error
          MessageKey.SIGN_IN_EMAIL_MISMATCH -> R.string.sign_in_email_mismatch

          // Sync messages
          MessageKey.WAITING_FOR_BACKGROUND_SYNC -> R.string.waiting_for_background_sync
          MessageKey.SYNC_IN_PROGRESS -> R.string.sync_in_progress
          MessageKey.GATHERING_DATA_FOR_SYNC -> R.string.gathering_data_for_sync
          MessageKey.UPLOADING_DATABASE -> R.string.uploading_database
          MessageKey.SYNCING_TENANT_DATA -> R.string.syncing_tenant_data
          MessageKey.SYNCING_TRIAL_DATA -> R.string.syncing_trial_data
          MessageKey.SYNCING_TRIAL_FROM_TRIALS -> R.string.syncing_trial_from_trials
          MessageKey.FAILED_TRIAL_FROM_TRIALS -> R.string.failed_trial_from_trials
          MessageKey.MAKING_REQUEST_TO_SERVER -> R.string.making_request_to_server
          MessageKey.SAVING_SERVER_RESPONSE -> R.string.saving_server_response
          MessageKey.UPLOADING_FILES -> R.string.uploading_files
          MessageKey.ALL_VISITS -> R.string.all_visits
          MessageKey.VISIT -> R.string.visit
          MessageKey.DATASET -> R.string.dataset
          MessageKey.OBSERVATION_ABBREVIATED -> R.string.observation_abbreviated
          MessageKey.REFERENCE_DIMENSION_PREFIX -> R.string.reference_dimension_prefix
          MessageKey.NAME_IS_REQUIRED_FOR_TYPE -> R.string.name_is_required_for_type
          MessageKey.SELECTION_IS_REQUIRED_FOR_TYPE -> R.string.selection_is_required_for_type
          MessageKey.FIELD_VALUE_TOO_LONG_ERROR -> R.string.field_value_too_long_error
          MessageKey.AUTHENTICATION_ERROR -> R.string.authentication_error
          MessageKey.AUTHORIZATION_ERROR -> R.string.authorization_error
          MessageKey.NETWORK_ERROR -> R.string.network_error_connection
          MessageKey.TENANT_EXPIRED_ERROR -> R.string.tenant_expired_error
          MessageKey.PERMISSION_ERROR -> R.string.account_role_error
          MessageKey.OUTDATED_VERSION_ERROR -> R.string.outdated_version_error
          MessageKey.UNKNOWN_ERROR -> R.string.unknown_error
          // This is the only arm that returns from resolve directly, bypassing the shared
          // formatting step below. params must be non-null here, because the !! throws
          // NullPointerException on null. Every entry is fed to the first resource, while the
          // contact resource gets no arguments. The two texts are joined by a blank line: a first
          // text A and a contact text B give A, an empty line, then B.
          MessageKey.EMPTY_TENANT_LIST_ERROR ->
              return String.format(
                  "%s\n\n%s",
                  context.getString(R.string.empty_tenant_list_error, *params!!.toTypedArray()),
                  context.getString(R.string.empty_tenant_contact),
              )

          // Combined Authentication Screen
          MessageKey.LOGIN_APP_DESCRIPTION -> R.string.login_app_description
          MessageKey.LOGIN_SIGN_IN_WITH_APPLE -> R.string.login_sign_in_with_apple
          MessageKey.LOGIN_SIGN_IN_WITH_GOOGLE -> R.string.login_sign_in_with_google
          MessageKey.LOGIN_SIGN_IN_WITH_MICROSOFT -> R.string.login_sign_in_with_microsoft
          MessageKey.LOGIN_SIGN_IN_WITH_EMAIL -> R.string.login_sign_in_with_email
          MessageKey.LOGIN_OR_DIVIDER -> R.string.login_or_divider
          MessageKey.LOGIN_PRIVACY_POLICY -> R.string.login_privacy_policy
          MessageKey.LOGIN_FORGOT_PASSWORD -> R.string.login_forgot_password
          MessageKey.LOGIN_PASSWORD_HINT -> R.string.login_password_hint
          MessageKey.LOGIN_EMAIL_HINT -> R.string.login_email_hint
          MessageKey.LOGIN_IMAGE_LOGO_DESC -> R.string.login_image_logo_desc
          MessageKey.LOGIN_FORGOT_PASSWORD_MESSAGE -> R.string.login_forgot_password_message
          MessageKey.LOGIN_FORGOT_PASSWORD_SUBMIT -> R.string.login_forgot_password_submit
          MessageKey.LOGIN_FORGOT_PASSWORD_SUCCESS -> R.string.login_forgot_password_success

          // Device compromised
          MessageKey.DEVICE_COMPROMISED_TITLE -> R.string.device_compromised_title
          MessageKey.DEVICE_COMPROMISED_MESSAGE -> R.string.device_compromised_message
          MessageKey.DEVICE_COMPROMISED_CLOSE -> R.string.device_compromised_close

          // MFA Enrollment
          MessageKey.MFA_GENERATING_QR_CODE -> R.string.mfa_generating_qr_code
          MessageKey.MFA_ENTER_CODE_FROM_APP -> R.string.mfa_enter_code_from_app
          MessageKey.MFA_ENTER_KEY_MANUALLY -> R.string.mfa_enter_key_manually
          MessageKey.MFA_DEVICE_NAME_OPTIONAL -> R.string.mfa_device_name_optional
          MessageKey.MFA_DEVICE_NAME_PLACEHOLDER -> R.string.mfa_device_name_placeholder
          MessageKey.MFA_VERIFY_AND_ENABLE -> R.string.mfa_verify_and_enable
          MessageKey.MFA_VERIFYING_CODE -> R.string.mfa_verifying_code
          MessageKey.MFA_ENROLLMENT_SUCCESS -> R.string.mfa_enrollment_success
          MessageKey.MFA_ENROLLMENT_START_ERROR -> R.string.mfa_enrollment_start_error
          MessageKey.MFA_EMAIL_VERIFICATION_RECHECK -> R.string.mfa_email_verification_recheck
          MessageKey.MFA_EMAIL_VERIFICATION_SEND_ERROR -> R.string.mfa_email_verification_send_error
          MessageKey.MFA_EMAIL_VERIFICATION_SENT -> R.string.mfa_email_verification_sent
          MessageKey.MFA_EMAIL_VERIFICATION_SEND_BUTTON -> R.string.mfa_email_verification_send_button
          MessageKey.MFA_INVALID_CODE_ERROR -> R.string.mfa_invalid_code_error
          MessageKey.MFA_ENROLLMENT_COMPLETE_ERROR -> R.string.mfa_enrollment_complete_error

          // MFA Challenge
          MessageKey.MFA_TWO_FACTOR_AUTHENTICATION -> R.string.mfa_two_factor_authentication
          MessageKey.MFA_ENTER_CODE_STEP -> R.string.mfa_enter_code_step
          MessageKey.MFA_VERIFICATION_CODE -> R.string.mfa_verification_code
          MessageKey.MFA_USE_AUTHENTICATOR -> R.string.mfa_use_authenticator
          MessageKey.MFA_VERIFY_BUTTON -> R.string.mfa_verify_button
          MessageKey.MFA_VERIFICATION_SUCCESS -> R.string.mfa_verification_success
          MessageKey.MFA_SESSION_EXPIRED_ERROR -> R.string.mfa_session_expired_error
          MessageKey.MFA_VERIFICATION_FAILED -> R.string.mfa_verification_failed

          // MFA Settings
          MessageKey.MFA_MANAGE_AUTH_METHODS -> R.string.mfa_manage_auth_methods
          MessageKey.MFA_REMOVE_AUTH_METHOD_TITLE -> R.string.mfa_remove_auth_method_title
          MessageKey.MFA_REMOVE_AUTH_METHOD_MESSAGE -> R.string.mfa_remove_auth_method_message
          MessageKey.MFA_REMOVE -> R.string.mfa_remove
          MessageKey.MFA_LOADING_AUTH_METHODS -> R.string.mfa_loading_auth_methods
          MessageKey.MFA_AUTHENTICATOR_APP_DEFAULT -> R.string.mfa_authenticator_app_default
          MessageKey.MFA_ADDED_DATE -> R.string.mfa_added_date
          MessageKey.MFA_REMOVE_AUTH_METHOD_CONTENT_DESC -> R.string.mfa_remove_auth_method_content_desc
          MessageKey.MFA_NO_AUTH_METHODS -> R.string.mfa_no_auth_methods
          MessageKey.MFA_NO_AUTH_METHODS_DESCRIPTION -> R.string.mfa_no_auth_methods_description
          MessageKey.MFA_ADD_AUTH_METHOD -> R.string.mfa_add_auth_method
          MessageKey.MFA_TRY_AGAIN -> R.string.mfa_try_again
          MessageKey.MFA_FACTOR_TYPE_TOTP -> R.string.mfa_factor_type_totp
          MessageKey.MFA_FACTOR_TYPE_SMS -> R.string.mfa_factor_type_sms
          MessageKey.MFA_FACTOR_TYPE_PHONE -> R.string.mfa_factor_type_phone
          MessageKey.MFA_FACTOR_TYPE_UNKNOWN -> R.string.mfa_factor_type_unknown
          MessageKey.MFA_LOAD_FACTORS_ERROR -> R.string.mfa_load_factors_error
          MessageKey.MFA_UNENROLL_ERROR -> R.string.mfa_unenroll_error
          MessageKey.MFA_REAUTHENTICATE -> R.string.mfa_reauthenticate
          MessageKey.MFA_RECENT_LOGIN_REQUIRED_ERROR -> R.string.mfa_recent_login_required_error

          // MFA Enrollment
          MessageKey.MFA_SETUP_TWO_FACTOR -> R.string.mfa_setup_two_factor
          // In a when the first matching arm wins, so reordering arms or regrouping them under
          // headings changes nothing while each constant appears once.
          MessageKey.MFA_SCAN_QR_CODE_STEP -> R.string.mfa_scan_qr_code_step
          MessageKey.MFA_QR_CODE_CONTENT_DESC -> R.string.mfa_qr_code_content_desc
          MessageKey.MFA_SELECT_AUTHENTICATOR -> R.string.mfa_select_authenticator
        }

    // An empty list is not null, so it still takes the formatting overload with zero arguments;
    // only null params reaches the plain lookup.
    return if (params != null) {
      // Spreads params as varargs in list order. A resource holding %1$s and %2$s with params
      // listOf("x", "y") gets x in the first slot and y in the second; params beyond the
      // placeholders are ignored by String.format.
      context.getString(resId, *params.toTypedArray())
    } else {
      // Returns the resource text as stored, so any placeholders in it appear literally rather
      // than filled.
      context.getString(resId)
    }
  }
}
