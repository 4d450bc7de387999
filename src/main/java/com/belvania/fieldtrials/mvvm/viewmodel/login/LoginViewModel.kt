/*
 * Drives the login screen: it reads the launching intent, turns taps into one-shot sign-in and
 * navigation events, and decides where to go once authentication completes. Password sign-in runs
 * email checks, then fetchTenantList, then either the tenant dialog or an automatic tenant pick,
 * then onTenantNextClicked, which emits the email for the view to start password sign-in. A Google
 * or Microsoft tap instead emits a provider/email pair directly. When the view's external flow
 * returns, onLoginFlowDone checks the signed-in user, stores it locally and calls
 * didFinishAuthentication, which routes to the V1 or V2 trial list or to tenant selection. The
 * fields email, tenants, selectedTenant, loginProviderType and isReauthenticationAttempt are
 * shared across these calls, so parseIntentData must run before the tap handlers for
 * re-authentication rules to apply.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.login

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.GetTenantListByEmailRequest
import com.elberix.evrivel.quicktrialscore.networking.models.response.TenantPublicData
import com.elberix.evrivel.quicktrialscore.notification.NotificationTokenHandler
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.analytics.ScreenName
import com.belvania.fieldtrials.backend.db.dao.UserDaoInterface
import com.belvania.fieldtrials.managers.SettingsInterface
import com.belvania.fieldtrials.messaging.NotificationDataParserInterface
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.base.SchedulerProviderInterface
import com.belvania.fieldtrials.mvvm.base.addTo
import com.belvania.fieldtrials.mvvm.base.attachLoader
import com.belvania.fieldtrials.mvvm.base.toLiveData
import com.belvania.fieldtrials.mvvm.firebase.FirebaseAuthInterface
import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogData
import com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData
import com.belvania.fieldtrials.session.SessionInterface
import com.belvania.fieldtrials.utils.isEmailValid
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.sql.SQLException
import java.util.ArrayList
import java.util.Locale

class LoginViewModel(
    private val api: AppServerInterface,
    private val schedulerProvider: SchedulerProviderInterface,
    private val resourceProvider: ResourceProviderInterface,
    private val firebaseAuth: FirebaseAuthInterface,
    private val session: SessionInterface,
    private val settings: SettingsInterface,
    private val userDao: UserDaoInterface,
    private val analytics: EvriVelAnalyticsInterface,
    private val notificationTokenHandler: NotificationTokenHandler,
    private val notificationDataParser: NotificationDataParserInterface
) : ViewModel() {

    // region properties

    private val disposables = CompositeDisposable()

    /**
     * Both dialog subjects are BehaviorSubjects seeded with false, so a subscriber to the mapped
     * dialog data gets a hidden-dialog value at once; in this class they are only ever pushed
     * true.
     */
    private val tenantsDialogVisible = BehaviorSubject.createDefault(false)
    private val confirmEmailDialogVisible = BehaviorSubject.createDefault(false)
    /**
     * PublishSubjects keep no last value, so a subscriber attached after an emission misses that
     * event.
     */
    private val startThirdPartyProviderSignInSubject =
        PublishSubject.create<Pair<LoginProviderType, String>>()
    private val startPasswordSignInSubject = PublishSubject.create<String>()
    private val moveToTenantSelectionSubject = PublishSubject.create<String>()
    /**
     * These carry empty lambdas emitted as onNext {}; only the emission itself signals navigation.
     */
    private val moveToV1TrialListSubject = PublishSubject.create<() -> Unit>()
    private val moveToV2TrialListSubject = PublishSubject.create<() -> Unit>()
    private val moveToChangeServerSubject = PublishSubject.create<() -> Unit>()

    /**
     * Read by the tenantsDialogData mapper when visibility emits, so it must be assigned before
     * tenantsDialogVisible.onNext(true), as fetchTenantList does.
     */
    var tenants: List<TenantPublicData> = ArrayList()
    /**
     * Holds either the forced re-authentication email from parseIntentData or whatever
     * onEmailChanged last stored.
     */
    var email: String? = null
    var selectedTenant: TenantPublicData? = null
    /**
     * Overwritten by each sign-in tap; session.login records it and onLoginFlowDone uses it to
     * decide whether email verification is checked.
     */
    var loginProviderType = LoginProviderType.GOOGLE

    /**
     * Title and message depend on whether tenants is empty: with no tenants the dialog shows only
     * the two-line no-tenant message (first line with the email or "", a blank line, then the
     * second) and an OK button; with one or more it shows the select-organization title, an empty
     * message and a Next button.
     */
    val tenantsDialogData: LiveData<AlertDialogData> = tenantsDialogVisible.map {
        AlertDialogData(
            title = if (tenants.isNotEmpty()) resourceProvider.getString(R.string.select_organization) else "",
            message = if (tenants.isEmpty()) String.format(
                Locale.getDefault(),
                "%s\n\n%s",
                resourceProvider.getString(R.string.auth_error_no_tenant_1, email ?: ""),
                resourceProvider.getString(R.string.auth_error_no_tenant_2)
            ) else "",
            visible = it,
            positiveButtonText = if (tenants.isEmpty()) resourceProvider.getString(R.string.ok) else resourceProvider.getString(
                R.string.next
            )
        )
    }.toLiveData()

    val confirmEmailDialogData: LiveData<AlertDialogData> =
        confirmEmailDialogVisible.map {
            AlertDialogData(
                title = resourceProvider.getString(R.string.confirm_email),
                message = resourceProvider.getString(R.string.confirm_email_message),
                visible = it,
                positiveButtonText = resourceProvider.getString(R.string.ok)
            )
        }.toLiveData()

    /**
     * All three login buttons start visible; only parseIntentData narrows them, and only on
     * re-authentication.
     */
    val passwordLoginButtonVisible: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>().apply { value = true }
    }

    val googleLoginButtonVisible: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>().apply { value = true }
    }

    val microsoftLoginButtonVisible: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>().apply { value = true }
    }

    val loading: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>().apply { value = false }
    }

    /**
     * Hidden until onLogoTap reveals it in debug mode.
     */
    val changeServerButtonVisible: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>().apply { value = false }
    }

    val versionName: MutableLiveData<String> by lazy {
        MutableLiveData<String>().apply {
            // The version string resource is formatted with a fixed literal argument.
            value = resourceProvider.getString(R.string.version).format("1.274.4")
        }
    }

    val errorMessage: MutableLiveData<String> by lazy {
        MutableLiveData<String>().apply { value = "" }
    }

    val toolbarData: MutableLiveData<ToolbarData> by lazy {
        MutableLiveData<ToolbarData>().apply {
            // onBack is a no-op lambda.
            value = ToolbarData(resourceProvider.getString(R.string.login), "", onBack = {})
        }
    }

    val startThirdPartyProviderSignInEvent: LiveData<Pair<LoginProviderType, String>> =
        startThirdPartyProviderSignInSubject.toLiveData()

    val startPasswordSignInEvent: LiveData<String> =
        startPasswordSignInSubject.toLiveData()

    val moveToTenantSelectionEvent: LiveData<String> =
        moveToTenantSelectionSubject.toLiveData()

    val moveToV1TrialListEvent: LiveData<() -> Unit> = moveToV1TrialListSubject.toLiveData()
    val moveToV2TrialListEvent: LiveData<() -> Unit> = moveToV2TrialListSubject.toLiveData()

    /**
     * Set only by parseIntentData for a non-blank force_login_email; it blocks auto-login, makes
     * third-party taps send the stored email, makes password sign-in auto-select the tenant, and
     * requires the returning user's email to match.
     */
    var isReauthenticationAttempt = false
    var debugModeEnabled = false
    /**
     * Counts only taps made while debug mode is on and is never reset.
     */
    var logoTapCounter = 0

    val moveToChangeServerEvent: LiveData<() -> Unit> =
        moveToChangeServerSubject.toLiveData()

    // endregion

    // region public

    fun parseIntentData(intent: Intent) {
        // deep link that enables debug mode
        intent.data?.let { data ->
            if ((data.scheme.equals("evrivel", true) || data.scheme.equals(
                    "https",
                    true
                )
            )
                && data.host.equals("enable-debug", true)
            ) {
                // Either scheme qualifies, and scheme and host are compared ignoring case; a null
                // scheme or host matches nothing.
                debugModeEnabled = true
            }
        }

        // prefill forced email address if present
        intent.getStringExtra("force_login_email")?.let {
            // A blank extra is ignored, leaving the screen in normal login mode.
            if (it.isNotBlank()) {
                isReauthenticationAttempt = true
                email = it
            }
        }

        // update button visibility based on login provider used
        if (isReauthenticationAttempt) {
            val loginProviderType = settings.getLoginProviderType()
            analytics.logEvent(
                AnalyticEvents.UserLifecycleEvent(
                    "reauthentication_started", mutableMapOf(
                        "login_provider_type" to loginProviderType
                    )
                )
            )

            // A null stored provider leaves all three buttons visible; otherwise only the matching
            // one stays, e.g. MICROSOFT hides the password and Google buttons.
            passwordLoginButtonVisible.value =
                (loginProviderType == LoginProviderType.PASSWORD || loginProviderType == null)

            googleLoginButtonVisible.value =
                (loginProviderType == LoginProviderType.GOOGLE || loginProviderType == null)

            microsoftLoginButtonVisible.value =
                (loginProviderType == LoginProviderType.MICROSOFT || loginProviderType == null)
        }

        // parse notification data, if present, and log an analytics event
        notificationDataParser.parseNotificationIntent(intent)?.let { data ->
            analytics.logEvent(
                AnalyticEvents.TaskEvent(
                    "notification_clicked", mutableMapOf(
                        "message_id" to data.messageId
                    )
                )
            )
        }
    }

    fun getGoogleLoginIntent(email: String?): Intent {
        return firebaseAuth.getGoogleLoginIntent(email)
    }

    fun getMicrosoftLoginIntent(email: String?): Intent {
        return firebaseAuth.getMicrosoftLoginIntent(email)
    }

    fun getPasswordLoginIntent(email: String): Intent {
        return firebaseAuth.getPasswordLoginIntent(email)
    }

    fun onLogoTap() {
        analytics.logEvent(
            AnalyticEvents.TapEvent(ScreenName.LOGIN, "logo")
        )
        // Taps before debug mode is enabled are logged but not counted; the third counted tap
        // shows the button and later taps keep setting it true.
        if (!debugModeEnabled) return
        if (++logoTapCounter >= 3) {
            changeServerButtonVisible.value = true
        }
    }

    fun onChangeServerTap() {
        analytics.logEvent(
            AnalyticEvents.TapEvent(ScreenName.LOGIN, "change_server")
        )
        moveToChangeServerSubject.onNext {}
    }

    fun signInWithGoogleClicked() {
        analytics.logEvent(
            AnalyticEvents.TapEvent(ScreenName.LOGIN, "sign_in_with_google")
        )

        errorMessage.value = ""
        loginProviderType = LoginProviderType.GOOGLE
        if (isReauthenticationAttempt) {
            // email is non-null here because parseIntentData sets it together with the flag and
            // onEmailChanged stores only non-null strings, though any edit the user made is what
            // gets sent.
            startThirdPartyProviderSignInSubject.onNext(
                Pair(
                    loginProviderType,
                    email!!
                )
            )
        } else {
            // Outside re-authentication the provider gets an empty string as the email.
            startThirdPartyProviderSignInSubject.onNext(Pair(loginProviderType, ""))
        }
    }

    fun signInWithMicrosoftClicked() {
        analytics.logEvent(
            AnalyticEvents.TapEvent(ScreenName.LOGIN, "sign_in_with_microsoft")
        )

        errorMessage.value = ""
        // Same flow as Google, with the Microsoft provider type.
        loginProviderType = LoginProviderType.MICROSOFT
        if (isReauthenticationAttempt) {
            startThirdPartyProviderSignInSubject.onNext(
                Pair(
                    loginProviderType,
                    email!!
                )
            )
        } else {
            startThirdPartyProviderSignInSubject.onNext(Pair(loginProviderType, ""))
        }
    }

    fun onEmailChanged(email: String) {
        this.email = email
    }

    fun signInWithEmailClicked() {
        analytics.logEvent(
            AnalyticEvents.TapEvent(ScreenName.LOGIN, "sign_in_with_email")
        )

        errorMessage.value = ""
        loginProviderType = LoginProviderType.PASSWORD
        // Plain let on a nullable runs the block for null too; isNullOrEmpty catches null and "",
        // and after it the value is smart-cast for isEmailValid.
        email.let {
            if (it.isNullOrEmpty()) {
                errorMessage.value = resourceProvider.getString(R.string.missing_email)
            } else if (!it.isEmailValid()) {
                errorMessage.value = resourceProvider.getString(R.string.invalid_email)
            } else {
                // The re-authentication flag becomes autoSelect, so a re-authenticating user skips
                // the tenant dialog.
                fetchTenantList(it, isReauthenticationAttempt)
            }
        }
    }

    fun tryAutoLogin() {
        analytics.logEvent(
            AnalyticEvents.UserLifecycleEvent("try_auto_login")
        )

        // A re-authentication screen never auto-logs in, even if a session exists, so the user has
        // to sign in again.
        if (isReauthenticationAttempt) {
            return
        }

        if (session.isLoggedIn()) {
            // The local user row is refreshed from the Firebase user before routing.
            updateUserWithFirebaseData()
            didFinishAuthentication()
        }
    }

    fun onLoginFlowDone() {
        // Every case with a user that has an email ends at the return below; only a missing user
        // or a null email falls through to the login_failed path.
        firebaseAuth.getUser()?.let { firebaseUser ->
            val firebaseEmail = firebaseUser.email

            if (firebaseEmail != null) {
                // Only Microsoft sign-ins are checked for verification; an unverified one gets a
                // verification mail and the confirm dialog, and no session is created.
                if (loginProviderType == LoginProviderType.MICROSOFT && !firebaseUser.isEmailVerified) {
                    handleUnverifiedEmail(firebaseEmail)
                } else {
                    if (!isReauthenticationAttempt || firebaseEmail == email) {
                        try {
                            // An exception from creating the user, logging in or routing is
                            // caught, logged with the uid, and shown as the generic sign-in error.
                            val user =
                                userDao.createIfNotExists(
                                    firebaseUser.uid,
                                    firebaseUser.email,
                                    firebaseUser.displayName
                                )
                            session.login(user, loginProviderType)
                            didFinishAuthentication()
                        } catch (e: Exception) {
                            analytics.logEvent(
                                AnalyticEvents.ErrorEvent(
                                    "unable_to_create_user", mutableMapOf(
                                        "id" to firebaseUser.uid,
                                        "reason" to e.toString()
                                    )
                                )
                            )
                            errorMessage.value = resourceProvider.getString(R.string.error_signing_in)
                        }
                    } else {
                        val prevEmail = email

                        if (prevEmail == null) {
                            var msg = "email is null"

                            analytics.logEvent(
                                AnalyticEvents.ErrorEvent(
                                    "email_is_null", mutableMapOf(
                                        "reason" to msg
                                    )
                                )
                            )

                            errorMessage.value = resourceProvider.getString(R.string.error_signing_in)
                        } else {
                            var msg = "previous and current emails don't match"

                            analytics.logEvent(
                                AnalyticEvents.UserLifecycleEvent(
                                    "reauthentication_failed", mutableMapOf(
                                        "prev_email" to prevEmail,
                                        "email" to firebaseEmail,
                                        "reason" to msg
                                    )
                                )
                            )

                            // The message names the email the user must sign in with.
                            errorMessage.value = resourceProvider.getString(
                                R.string.error_you_must_login_using_s,
                                prevEmail
                            )
                        }
                    }
                }
                return
            }
        }

        // Reached when there is no Firebase user or its email is null.
        var msg = "firebase user doesn't exist, or has no email address"

        analytics.logEvent(
            AnalyticEvents.UserLifecycleEvent(
                "login_failed", mutableMapOf(
                    "reason" to msg
                )
            )
        )

        errorMessage.value = resourceProvider.getString(R.string.error_signing_in)
    }

    private fun handleUnverifiedEmail(email: String) {
        // Sends the verification mail and shows the confirm-email dialog; nothing else in the
        // login flow runs after this.
        firebaseAuth.sendEmailVerification()
        confirmEmailDialogVisible.onNext(true)
    }

    /**
     * Called from the tenant dialog and from auto-selection in fetchTenantList.
     */
    fun onTenantNextClicked(tenant: TenantPublicData) {
        analytics.logEvent(
            AnalyticEvents.TapEvent(
                ScreenName.LOGIN, "tenant_popup_next", mutableMapOf("tenant" to tenant.slug)
            )
        )

        selectedTenant = tenant

        // The tenant is stored and the auth tenant id is set before the email check, so both
        // change even when the email turns out to be null.
        firebaseAuth.setTenantId(tenant.firebaseId)

        // Without an email the attempt is logged and shown as an error, and no password sign-in
        // event is emitted.
        val email = email ?: run {
            var msg = "email is null"

            analytics.logEvent(
                AnalyticEvents.ErrorEvent(
                    "tenant_selection_failed", mutableMapOf(
                        "reason" to msg
                    )
                )
            )

            errorMessage.value = resourceProvider.getString(R.string.error_signing_in)
            return
        }

        // The view receives the email and starts password sign-in under the tenant set above.
        startPasswordSignInSubject.onNext(email)
    }

    // endregion

    // region private

    private fun fetchTenantList(email: String, autoSelect: Boolean) {
        // With autoSelect the tenant whose slug equals the last saved slug is chosen directly; no
        // match reports an error. Otherwise the list is stored and the dialog shown, and an empty
        // list yields the no-tenant dialog.
        getTenantListByEmail(email,
            { res ->
                analytics.logEvent(
                    AnalyticEvents.TaskEvent(
                        "tenant_selection_started"
                    )
                )

                if (autoSelect) {
                    val lastTenantSlug = settings.getLastTenantSlug()
                    val foundTenant = res.find { it.slug == lastTenantSlug }

                    foundTenant?.let {
                        onTenantNextClicked(it)
                    } ?: run {
                        var msg = "tenant not found for user"

                        analytics.logEvent(
                            AnalyticEvents.ErrorEvent(
                                "tenant_selection_failed", mutableMapOf("reason" to msg)
                            )
                        )

                        errorMessage.value = resourceProvider.getString(R.string.error_signing_in)
                    }
                } else {
                    this.tenants = res
                    tenantsDialogVisible.onNext(true)
                }
            },
            {
                // Errors from the request are logged with the Throwable as the reason and shown as
                // the generic sign-in error.
                analytics.logEvent(
                    AnalyticEvents.ErrorEvent(
                        "tenant_selection_failed", mutableMapOf("reason" to it)
                    )
                )

                errorMessage.value = resourceProvider.getString(R.string.error_signing_in)
            }
        )
    }

    private fun getTenantListByEmail(
        email: String,
        onSuccess: Consumer<List<TenantPublicData>>,
        onError: Consumer<Throwable>
    ) {

        // The request runs on the io scheduler and its callbacks on the ui scheduler, so they can
        // set LiveData values directly; the loading LiveData is handed to attachLoader.
        val observable = api.getTenantListByEmail(
            GetTenantListByEmailRequest(email)
        ).subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .attachLoader(loading)
            .subscribe(onSuccess, onError)

        // Kept in disposables so onCleared can dispose a request still in flight.
        observable.addTo(disposables)
    }

    /**
     * Only SQLException is caught here, so any other exception from createIfNotExists propagates
     * out of tryAutoLogin.
     */
    private fun updateUserWithFirebaseData() {
        val firebaseUser = firebaseAuth.getUser()
        if (firebaseUser != null) {

            try {
                userDao.createIfNotExists(
                    firebaseUser.uid,
                    firebaseUser.email,
                    firebaseUser.displayName
                )

            } catch (e: SQLException) {
                analytics.logEvent(
                    AnalyticEvents.ErrorEvent(
                        "unable_to_update_user", mutableMapOf("id" to firebaseUser.uid,
                            "reason" to e.toString())
                    )
                )
            }
        }
    }

    /**
     * A missing user is only logged; routing still follows from the saved tenant slug.
     */
    private fun didFinishAuthentication() {
        val lastTenantSlug = settings.getLastTenantSlug()
        val user = firebaseAuth.getUser()

        if (user == null) {
            analytics.logEvent(
                AnalyticEvents.UserLifecycleEvent(
                    "auth_finished_without_user", mutableMapOf(
                        "tenant" to lastTenantSlug
                    )
                )
            )
        } else {
            analytics.setUserId(user.uid)
        }

        // With a saved tenant slug the notification token is sent and the user goes to the V2
        // trial list if selective sync is enabled, else V1; without one, tenant selection gets the
        // selected tenant's slug, or "" if none was picked.
        if (lastTenantSlug != null) {
            // This scope is created on the spot, not tied to the ViewModel, so onCleared does not
            // cancel the token upload.
            CoroutineScope(Dispatchers.IO).launch {
                notificationTokenHandler.sendTokenToServer()
            }
            if (settings.getLastTenantSelectiveSyncEnabled()) {
                moveToV2TrialListSubject.onNext {}
            } else {
                moveToV1TrialListSubject.onNext {}
            }
        } else {
            moveToTenantSelectionSubject.onNext(selectedTenant?.slug ?: "")
        }
    }

    override fun onCleared() {
        // Disposes pending network subscriptions so their callbacks no longer reach this
        // ViewModel.
        disposables.clear()
        super.onCleared()
    }
    // endregion
}
