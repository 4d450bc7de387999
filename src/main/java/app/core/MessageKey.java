/*
 * Lists the keys that a MessageResolver turns into text, grouped from field labels and validation
 * through sync status, errors, sign-in, multi-factor, login and device checks. A caller passes a
 * constant to resolve or getString, with params where the text needs them. The constants hold no
 * text or fields of their own, so only their identity, name and declaration order tell them apart.
 */
package app.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MessageKey {
    /**
     * ordinal() counts from 0 here and follows this list, so inserting a key above another shifts
     * every later ordinal and the order of values().
     */
    LENGTH,
    TREATMENT,
    REFERENCE_DIMENSION_PREFIX,
    SCHEDULED_FOR_DATE,
    COMPLETE,
    INCOMPLETE,
    /**
     * SELECT, and EMPTY further down, are MessageKey constants distinct from the EntryMode
     * constants of the same names, and the two never compare equal.
     */
    SELECT,
    REQUIRED_FIELD_ERROR,
    FIELD_VALUE_TOO_LONG_ERROR,
    VISIT,
    DATASET,
    OBSERVATION,

    GROUP,
    OBSERVATION_ABBREVIATED,

    NAME,
    NEW_PLOT_NAME_POSITION,

    CREATE_NEW_ITEM,
    NAME_IS_REQUIRED_FOR_TYPE,
    SELECTION_IS_REQUIRED_FOR_TYPE,

    WALKING_ORDER,
    ALL_VISITS,
    VALUE_MUST_BE_GREATER_THAN_OR_EQUAL_TO,

    VALUE_MUST_BE_LESS_THAN_OR_EQUAL_TO,

    INVALID_NUMBER,

    MUST_BE_INTEGER,

    DECIMAL_PLACE_ERROR,

    DATA_POINT,

    PLOT_WITH_NAME,

    PLOT_WITH_NUMBER,

    MODIFIED,

    UPLOADED,

    SAVED,

    EMPTY,

    /**
     * The keys from here to SYNC_FINISHED form one contiguous run in declaration order.
     */
    WAITING_FOR_BACKGROUND_SYNC,

    SYNC_IN_PROGRESS,

    GATHERING_DATA_FOR_SYNC,

    UPLOADING_DATABASE,

    SYNCING_TENANT_DATA,

    SYNCING_TRIAL_DATA,

    SYNCING_TRIAL_FROM_TRIALS,

    FAILED_TRIAL_FROM_TRIALS,

    FAILED_TENANT_SYNC,

    MAKING_REQUEST_TO_SERVER,

    SAVING_SERVER_RESPONSE,

    UPLOADING_FILES,

    SYNC_FINISHED,

    // Error messages
    AUTHENTICATION_ERROR,

    AUTHORIZATION_ERROR,

    NETWORK_ERROR,

    TENANT_EXPIRED_ERROR,

    PERMISSION_ERROR,

    OUTDATED_VERSION_ERROR,

    UNKNOWN_ERROR,

    // sign-in
    CONFIRM_EMAIL_TITLE,

    CONFIRM_EMAIL_MESSAGE,

    SELECT_TENANT_TITLE,

    EMPTY_TENANT_LIST_ERROR,

    OK,

    NEXT,

    VERSION,

    EMPTY_EMAIL_ERROR,

    EMPTY_PASSWORD_ERROR,

    INVALID_EMAIL_ERROR,

    SIGN_IN_ERROR,

    SIGN_IN_EMAIL_MISMATCH,

    CANCEL,

    LOADING,

    NAVIGATE_BACK,

    // multi-factor authentication (mfa)
    MFA_TWO_FACTOR_AUTHENTICATION,
    
    MFA_MANAGE_AUTH_METHODS,
    
    MFA_REMOVE_AUTH_METHOD_TITLE,
    
    MFA_REMOVE_AUTH_METHOD_MESSAGE,
    
    MFA_REMOVE,
    
    MFA_LOADING_AUTH_METHODS,
    
    MFA_AUTHENTICATOR_APP_DEFAULT,
    
    MFA_ADDED_DATE,
    
    MFA_REMOVE_AUTH_METHOD_CONTENT_DESC,
    
    MFA_NO_AUTH_METHODS,
    
    MFA_NO_AUTH_METHODS_DESCRIPTION,
    
    MFA_ADD_AUTH_METHOD,
    
    MFA_TRY_AGAIN,
    
    MFA_FACTOR_TYPE_TOTP,
    
    MFA_FACTOR_TYPE_SMS,
    
    MFA_FACTOR_TYPE_PHONE,
    
    MFA_FACTOR_TYPE_UNKNOWN,
    
    MFA_LOAD_FACTORS_ERROR,
    
    MFA_UNENROLL_ERROR,

    MFA_REAUTHENTICATE,

    MFA_RECENT_LOGIN_REQUIRED_ERROR,
    
    MFA_SETUP_TWO_FACTOR,
    
    MFA_GENERATING_QR_CODE,
    
    MFA_SCAN_QR_CODE_STEP,
    
    MFA_QR_CODE_CONTENT_DESC,
    
    MFA_ENTER_KEY_MANUALLY,
    
    MFA_ENTER_CODE_STEP,
    
    MFA_VERIFICATION_CODE,
    
    MFA_DEVICE_NAME_OPTIONAL,
    
    MFA_DEVICE_NAME_PLACEHOLDER,
    
    MFA_VERIFY_AND_ENABLE,
    
    MFA_VERIFYING_CODE,
    
    MFA_ENROLLMENT_SUCCESS,
    
    MFA_ENROLLMENT_START_ERROR,
    
    // Email verification required
    MFA_EMAIL_VERIFICATION_REQUIRED_TITLE,
    
    MFA_EMAIL_VERIFICATION_REQUIRED_MESSAGE,
    
    MFA_EMAIL_VERIFICATION_SEND_BUTTON,
    
    MFA_EMAIL_VERIFICATION_SENT,
    
    MFA_EMAIL_VERIFICATION_RECHECK,
    
    MFA_EMAIL_VERIFICATION_SEND_ERROR,
    
    MFA_INVALID_CODE_ERROR,
    
    MFA_ENROLLMENT_COMPLETE_ERROR,
    
    // login
    LOGIN_FORGOT_PASSWORD,
    
    LOGIN_FORGOT_PASSWORD_TITLE,
    
    LOGIN_FORGOT_PASSWORD_MESSAGE,
    
    LOGIN_FORGOT_PASSWORD_SUBMIT,
    
    LOGIN_FORGOT_PASSWORD_SUCCESS,
    
    LOGIN_FORGOT_PASSWORD_ERROR,
    
    LOGIN_SIGN_IN_WITH_GOOGLE,
    
    LOGIN_SIGN_IN_WITH_APPLE,
    
    LOGIN_SIGN_IN_WITH_MICROSOFT,
    
    LOGIN_SIGN_IN_WITH_EMAIL,
    
    LOGIN_EMAIL_HINT,
    
    LOGIN_PASSWORD_HINT,
    
    LOGIN_OR_DIVIDER,
    
    LOGIN_PRIVACY_POLICY,
    
    LOGIN_IMAGE_LOGO_DESC,
    
    LOGIN_APP_DESCRIPTION,



    // device security
    DEVICE_COMPROMISED_TITLE,

    DEVICE_COMPROMISED_MESSAGE,

    DEVICE_COMPROMISED_CLOSE,



    /**
     * These MFA_ keys follow the device security group, not the other MFA_ keys, so their ordinals
     * come after DEVICE_COMPROMISED_CLOSE.
     */
    MFA_ENTER_CODE_FROM_APP,
    MFA_USE_AUTHENTICATOR,
    MFA_VERIFY_BUTTON,
    MFA_VERIFICATION_SUCCESS,
    MFA_SESSION_EXPIRED_ERROR,
    MFA_VERIFICATION_FAILED,
    MFA_SELECT_AUTHENTICATOR,

    /**
     * The semicolon on its own line ends the constant list, so new keys go above it, each with a
     * trailing comma.
     */
    ;

    /**
     * Built once from values() when the class loads, in declaration order, and private to the
     * enum.
     */
    private static final EnumEntries<MessageKey> entries = EnumEntriesKt.enumEntries(values());
}
