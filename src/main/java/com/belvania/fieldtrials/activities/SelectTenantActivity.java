/*
 * Lets a signed-in user pick which tenant to work in, then opens the main screen. A retained,
 * headless TenantListFragment fetches the tenant list on an IO thread and keeps it with a load
 * state, so the list outlives the activity being recreated. Each time the state changes, the
 * fragment calls back into refreshView through a weak activity reference. refreshView then shows a
 * spinner, an error, an empty-account message or the list, or it picks a tenant at once. Choosing
 * a tenant goes through selectTenant, whether the user taps a row (TenantAdapter and
 * TenantViewHolder) or the choice is automatic. Pressing back logs the user out and returns to
 * login instead of simply closing.
 */
package com.belvania.fieldtrials.activities;

import kotlin.Lazy;
import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;
import analytics.ScreenName;

import api.ApiClient;

import auth.AuthOperations;

import base.BaseActivity;

import app.media.PreferenceSettings;

import app.models.UserModel;

import com.elberix.evrivel.quicktrialscore.networking.models.response.SelectedTenant;

import com.elberix.evrivel.quicktrialscore.notification.NotificationTokenHandler;

import metrics.Analytics;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.mvvm.ui.MainActivity;
import com.belvania.fieldtrials.mvvm.ui.login.LoginActivity;

import org.koin.java.KoinJavaComponent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class SelectTenantActivity extends BaseActivity {

    private ViewGroup loadingContainer;
    private TextView messageView;
    private RecyclerView tenantList;
    private View reloadButton;
    private TextView headerText;
    private TenantListFragment dataFragment;
    private String preselectedTenant;
    /**
     * Koin lazies are resolved with getValue() only when first needed, so the API client, auth
     * manager and token handler are not created until used.
     */
    private final Lazy tenantRepository = KoinJavaComponent.inject(ApiClient.class);
    private final Lazy authManager = KoinJavaComponent.inject(AuthOperations.class);
    private final Lazy notificationTokenRegistrar = KoinJavaComponent.inject(NotificationTokenHandler.class);
    /**
     * Holds the logout subscription so onDestroy can drop it before its callback reaches a dead
     * activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final AnalyticsEventSink analytics = (AnalyticsEventSink) KoinJavaComponent.inject(AnalyticsEventSink.class).getValue();
    private final Analytics sessionStore = (Analytics) KoinJavaComponent.inject(Analytics.class).getValue();

    /**
     * Static accessor used by the anonymous Continuation and the inner adapter to reach the
     * private analytics field.
     */
    static AnalyticsEventSink getAnalytics(SelectTenantActivity activity) {
        return activity.analytics;
    }

    static TenantListFragment getDataFragment(SelectTenantActivity activity) {
        return activity.dataFragment;
    }

    /**
     * Linear scan comparing each tenant's slug to the slug passed in the intent; Objects.equals
     * tolerates a null slug on either side. Returns null when nothing matches, and the caller then
     * shows the full list.
     */
    private SelectedTenant findPreselectedTenant() {
        for (SelectedTenant tenant : (List<SelectedTenant>) this.dataFragment.tenants) {
            if (Objects.equals(tenant.getSlug(), this.preselectedTenant)) {
                return tenant;
            }
        }
        return null;
    }

    /**
     * Runs on the IO scheduler from onBackPressed. A boolean false from logOut becomes an error,
     * so the Single reports it through onLogoutFailed.
     */
    private void performLogout(SingleEmitter emitter) {
        if (((AuthOperations) this.authManager.getValue()).logOut(this)) {
            emitter.onSuccess("");
        } else {
            emitter.onError(new Throwable("Error logging out"));
        }
    }

    /**
     * finishAffinity clears every activity of this task below the new login screen, so back from
     * login cannot return here.
     */
    private void navigateToLogin(Object result) {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        this.startActivity(loginIntent);
        this.finishAffinity();
    }

    private void onLogoutFailed(Throwable error) {
        this.showErrorMessage(R.string.failed_to_logout_error);
    }

    private void onReloadClicked(View view) {
        this.reloadTenants();
    }

    /**
     * Registration reports its outcome through resumeWith. A failure arrives as a Result.Failure
     * holding the throwable, and only that case is tracked.
     */
    private void registerNotificationToken() {
        ((NotificationTokenHandler) this.notificationTokenRegistrar.getValue()).sendTokenToServer(new Continuation() {
            @Override
            @NonNull
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(@NonNull Object result) {
                // Only a failed registration is reported
                if (result instanceof Result.Failure) {
                    Result.Failure failure = (Result.Failure) result;
                    Throwable ex = failure.exception;
                    SelectTenantActivity.getAnalytics(SelectTenantActivity.this).trackEvent(new AnalyticEvent.ErrorEvent("send_notification_token_failed", MapsKt.mutableMapOf(new Pair("error", ex.getMessage()))));
                }
            }
        });
    }

    @Override
    protected void configure(@NonNull ActivityConfig config) {
        config.displayHomeAsUp = true;
        config.layoutId = R.layout.activity_select_tenant;
    }

    /**
     * loadTenants sets LOADING_TENANTS synchronously before the fetch starts, so the refreshView
     * call that follows shows the spinner and disables the reload button straight away.
     */
    void reloadTenants() {
        analytics.trackEvent(new AnalyticEvent.TapEvent(ScreenName.SELECT_TENANT, "reload_button"));
        messageView.setVisibility(View.GONE);
        dataFragment.loadTenants();
        refreshView();
    }

    @Override
    public void onBackPressed() {
        analytics.trackEvent(new AnalyticEvent.TapEvent(ScreenName.SELECT_TENANT, "back_button"));
        // Replaces the default back behaviour entirely (super is not called), so back always means
        // logout. The logout call runs off the main thread, and the navigation or error message
        // runs back on it.
        Disposable subscription = Single.create(emitter -> this.performLogout((SingleEmitter) emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                it -> this.navigateToLogin(it), it -> this.onLogoutFailed(it)
        );
        this.disposables.add(subscription);
    }

    @Override
    protected void onDestroy() {
        // clear() disposes a pending logout so its callback cannot start LoginActivity from an
        // activity that is already destroyed.
        this.disposables.clear();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics.trackEvent(new AnalyticEvent.ScreenEvent(ScreenName.SELECT_TENANT));
        loadingContainer = (ViewGroup) findViewById(R.id.loading_container);
        messageView = (TextView) findViewById(R.id.message_view);
        tenantList = (RecyclerView) findViewById(R.id.tenant_list);
        reloadButton = findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(v -> onReloadClicked(v));

        headerText = (TextView) findViewById(R.id.header_text);

        UserModel user = FieldTrialsApplication.getAccount();
        if (user != null) {
            setTitle(user.getEmail());
        }
        // An optional slug from the launching intent. refreshView uses it to skip the list when it
        // matches one of several tenants.
        if (getIntent() != null && getIntent().hasExtra("selected_tenant")) {
            preselectedTenant = getIntent().getStringExtra("selected_tenant");
        }
        tenantList.setAdapter(new TenantAdapter());
        // Joins the two labels with a space and a line break into one header string.
        headerText.setText(String.format(Locale.getDefault(), "%s \n%s", new Object[]{getString(R.string.choose_tenant_label), getString(R.string.tenant_name_info)}));

        FragmentManager manager = getSupportFragmentManager();
        // Looks up a fragment kept from an earlier instance under the fixed tag; it is null on a
        // fresh start.
        dataFragment = (TenantListFragment) manager.findFragmentByTag("data_fragment");
        if (dataFragment == null) {
            dataFragment = new TenantListFragment((ApiClient) tenantRepository.getValue(), analytics);
            // The fragment holds the activity only weakly and must be re-pointed to each new
            // instance, otherwise its callbacks would update a destroyed activity or none.
            dataFragment.activityRef = new WeakReference<>(SelectTenantActivity.this);
            manager.beginTransaction().add(dataFragment, "data_fragment").commit();
            // The fetch starts after the add transaction is queued, and the refreshView below then
            // shows the spinner.
            dataFragment.loadTenants();
        } else {
            dataFragment.activityRef = new WeakReference<>(SelectTenantActivity.this);
            // A fragment the system made again after the process died has loaded nothing yet.
            if (dataFragment.state == TenantListFragment.LoadState.IDLE) {
                dataFragment.loadTenants();
            }
        }
        // Also covers the case where a kept fragment has already finished loading, so a recreated
        // activity shows the results right away.
        refreshView();
    }

    /**
     * Records the choice, stores the slug as the last tenant and saves the selective-sync flag (a
     * null flag is saved as false). It then opens MainActivity with startSync set and clears this
     * task, so back does not return here.
     */
    void selectTenant(SelectedTenant selectedTenant) {
        analytics.trackEvent(new AnalyticEvent.TapEvent(ScreenName.SELECT_TENANT, "tenant_selected", new HashMap() {{
            put("selected_tenant", selectedTenant.getSlug());
        }}));
        PreferenceSettings.getInstance().setLastTenantSlug(selectedTenant.getSlug());
        sessionStore.save(Boolean.TRUE.equals(selectedTenant.isSelectiveSyncEnabled()));
        registerNotificationToken();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("startSync", true);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Draws the screen from the fragment's state. IDLE changes nothing. LOADING_TENANTS shows only
     * the spinner. TENANTS_LOADED picks a case in order: null list (the fetch failed) shows an
     * error, an empty list shows a message naming the user's email, a single tenant is picked at
     * once, and a preselected slug is picked if it is found. Otherwise the list is shown.
     */
    void refreshView() {
        TenantListFragment.LoadState loadState = dataFragment.state;
        if (loadState == TenantListFragment.LoadState.LOADING_TENANTS) {
            loadingContainer.setVisibility(View.VISIBLE);
            reloadButton.setEnabled(false);
            tenantList.setVisibility(View.GONE);
        } else if (loadState == TenantListFragment.LoadState.TENANTS_LOADED) {
            loadingContainer.setVisibility(View.GONE);
            reloadButton.setEnabled(true);
            // A null list means the fetch failed, because the fragment's error handler passes null
            // into onTenantsLoaded.
            if (dataFragment.tenants == null) {
                analytics.trackEvent(new AnalyticEvent.TaskEvent("fetch_tenant_list_failed"));
                messageView.setText(getString(R.string.error_fetching_tenant_list_error));
                messageView.setVisibility(View.VISIBLE);
                tenantList.setVisibility(View.GONE);
            } else if (dataFragment.tenants.isEmpty()) {
                analytics.trackEvent(new AnalyticEvent.TaskEvent("fetch_tenant_list_no_tenants_for_user"));
                UserModel user = FieldTrialsApplication.getAccount();
                // Without a signed-in account the message is formatted with an empty email.
                String email = user != null ? user.getEmail() : "";
                String message = String.format(Locale.getDefault(), "%s\n\n%s", new Object[]{getString(R.string.has_no_tenants_error_fmt, new Object[]{email}), getString(R.string.error_unknown_email_recommendation)});
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            } else if (dataFragment.tenants.size() == 1) {
                analytics.trackEvent(new AnalyticEvent.TaskEvent("fetch_tenant_auto_select_only_tenant"));
                selectTenant((SelectedTenant) dataFragment.tenants.get(0));
            } else if (preselectedTenant != null && !preselectedTenant.isEmpty()) {
                analytics.trackEvent(new AnalyticEvent.TaskEvent("fetch_tenant_auto_select_preselected"));
                SelectedTenant tenant = findPreselectedTenant();
                if (tenant != null) {
                    selectTenant(tenant);
                } else {
                    tenantList.setVisibility(View.VISIBLE);
                    tenantList.getAdapter().notifyDataSetChanged();
                }
            } else {
                tenantList.setVisibility(View.VISIBLE);
                tenantList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads rows straight from the fragment's current list on every call, so notifyDataSetChanged
     * after a load is all that is needed to show new data.
     */
    public class TenantAdapter extends RecyclerView.Adapter {

        private final AnalyticsEventSink analytics;

        {
            this.analytics = (AnalyticsEventSink) KoinJavaComponent.inject(AnalyticsEventSink.class).getValue();
        }

        void bindTenant(@NonNull TenantViewHolder holder, int position) {
            holder.bind((SelectedTenant) getDataFragment(SelectTenantActivity.this).tenants.get(position));
        }

        @Override
        @NonNull
        public TenantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TenantViewHolder(
                    SelectTenantActivity.this, SelectTenantActivity.this.getLayoutInflater().inflate(R.layout.item_tenant, parent, false), analytics
            );
        }

        @Override
        public int getItemCount() {
            // The list is null after a failed fetch; reporting zero rows keeps the adapter from
            // dereferencing it.
            return getDataFragment(SelectTenantActivity.this).tenants == null ? 0 : getDataFragment(SelectTenantActivity.this).tenants.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TenantViewHolder tenantHolder = (TenantViewHolder) holder;
            this.bindTenant(tenantHolder, position);
        }
    }

    /**
     * Headless fragment holding the tenant list and its load state.
     */
    public static class TenantListFragment extends Fragment {

        /**
         * Weak so the fragment does not keep a destroyed activity alive; the activity sets it
         * again in each onCreate.
         */
        WeakReference activityRef;
        LoadState state;
        /**
         * Null after a failed fetch, empty or filled after a successful one. The initial empty
         * list is never shown, because refreshView ignores the IDLE state.
         */
        List tenants;
        CompositeDisposable disposables;

        private final ApiClient tenantRepository;
        private final AnalyticsEventSink analytics;

        /**
         * No-argument constructor for when the system recreates the fragment itself, pulling the
         * same two dependencies from Koin.
         */
        public TenantListFragment() {
            this((ApiClient) KoinJavaComponent.inject(ApiClient.class).getValue(), (AnalyticsEventSink) KoinJavaComponent.inject(AnalyticsEventSink.class).getValue());
        }

        TenantListFragment(ApiClient repo, AnalyticsEventSink analytics) {
            this.state = LoadState.IDLE;
            this.tenants = new ArrayList();
            this.disposables = new CompositeDisposable();
            this.tenantRepository = repo;
            this.analytics = analytics;
        }

        /**
         * Called for both outcomes: a successful fetch passes the list and a failed one passes
         * null. The state and list are set before refreshView so the activity sees the final data.
         * If the activity is gone, the result stays here for the next activity to read in its
         * onCreate.
         */
        private void onTenantsLoaded(List loadedTenants) {
            if (loadedTenants == null) {
                analytics.trackEvent(new AnalyticEvent.TaskEvent("fetch_tenant_list_failed"));
            } else {
                Map<String, Object> map = new TenantCountMap(this, loadedTenants);
                analytics.trackEvent(new AnalyticEvent.TaskEvent("fetch_tenant_list_success", map));
            }

            this.state = LoadState.TENANTS_LOADED;
            this.tenants = loadedTenants;
            SelectTenantActivity activity = (SelectTenantActivity) this.activityRef.get();
            if (activity != null) {
                activity.refreshView();
            }

        }

        public void loadTenants() {
            this.state = LoadState.LOADING_TENANTS;
            this.analytics.trackEvent(new AnalyticEvent.TaskEvent("fetch_tenant_list"));
            // Both callbacks run on the main thread, so state and tenants are only written there.
            Disposable subscription = this.tenantRepository.fetchDataEntry().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    it -> this.onTenantsLoaded((List) it), it -> this.onTenantsLoaded(null)
            );
            this.disposables.add(subscription);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setRetainInstance(true);
        }

        static enum LoadState {
            IDLE,
            LOADING_TENANTS,
            TENANTS_LOADED;
        }
    }

    static class TenantViewHolder extends RecyclerView.ViewHolder {

        private SelectedTenant tenant;
        private final SelectTenantActivity activity;
        private final AnalyticsEventSink analytics;
        Button tenantButton;

        TenantViewHolder(SelectTenantActivity activity, View itemView, AnalyticsEventSink analytics) {
            super(itemView);
            this.activity = activity;
            this.analytics = analytics;
            this.tenantButton = (Button) itemView.findViewById(R.id.button_tenant_item);
            this.tenantButton.setOnClickListener(v -> onItemClicked(v));
        }

        private void onItemClicked(View view) {
            this.selectCurrentTenant();
        }

        void selectCurrentTenant() {
            this.activity.selectTenant(this.tenant);
        }

        /**
         * Keeps the tenant for click handling and marks it with a warning icon when it has
         * expired.
         */
        void bind(SelectedTenant tenant) {
            this.tenant = tenant;
            // Starts at the current time; it stays so only if the expiration date or one of its
            // parts is null and the NullPointerException below is swallowed.
            Date expiryDate = new Date();

            try {
                // GregorianCalendar months are zero-based, so month number 3 becomes 2. The time
                // is midnight at the start of that day, so a tenant whose expiration date is today
                // already counts as past.
                expiryDate = (new GregorianCalendar(tenant.getExpirationDate().getYear(), tenant.getExpirationDate().getMonthNumber() - 1, tenant.getExpirationDate().getDayOfMonth())).getTime();
            } catch (NullPointerException ignored) {
            }

            // Expired tenants are marked with a tinted warning icon
            if (expiryDate.before(new Date())) {
                Drawable drawable = ContextCompat.getDrawable(this.activity, R.drawable.ic_warning_red);
                Drawable wrapDrawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(this.activity, R.color.colorAccent));
                // Setting or clearing the drawable on every bind matters because recycled holders
                // keep the icon from their previous tenant.
                this.tenantButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, wrapDrawable, null);
            } else {
                this.tenantButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            }

            this.tenantButton.setText(tenant.getName());
        }
    }

}
