/*
 * Persists app-wide state in the private "app_settings" SharedPreferences file: server URL, last
 * tenant and user, login provider, sync timestamps and flags, picture space limit, marked temp
 * files and dates stored under any key. Each setter writes through an editor and apply(). That
 * call updates the in-memory values at once and writes to disk in the background, so later reads
 * in the process see the new value immediately. The last user and last tenant are stored only as
 * an id and a slug, and are looked up in the application database on each get. clearTenant wipes
 * the database and then resets the tenant- and sync-related keys together.
 */
package com.belvania.fieldtrials.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.models.Tenant;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.mvvm.viewmodel.login.LoginProviderType;
import com.belvania.fieldtrials.utils.LogUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Settings implements SettingsInterface {

    private static final String TAG = "Settings";
    private static final String PREFS_NAME = "app_settings";

    private static final String SERVER_URL_KEY = "server_url";
    private static final String IGNORE_UPDATE_VERSION = "ignore_update_version";

    private static final String LAST_TENANT_SLUG = "last_tenant_slug";
    private static final String LAST_TENANT_SELECTIVE_SYNC_ENABLED = "last_tenant_selective_sync_enabled";

    private static final String LOGIN_PROVIDER_TYPE = "login_provider_type";


    private static final String SYNC_LAST_SUCCESSFUL = "sync_last_successful";
    private static final String SYNC_LAST_ATTEMPT = "sync_last_attempt";
    private static final String SYNC_INITIAL_COMPLETED = "sync_initial_completed";
    private static final String AUTH_LAST_USER_ID = "auth_last_user_id";

    private static final String MAX_PICTURES_SPACE = "max_picture_space";
    public static final String CAN_SYNC_NEW_TRIALS = "can_sync_new_trials";
    public static final String CAN_WARN_OLD_DATA_TO_UPLOAD = "can_warn_old_data_to_upload";
    private static final String MARKED_TEMP_FILES = "marked_temp_files";
    public static final String SHOW_COPY_AND_FILL_WARNING = "show_copy_and_fill_warning";

    private static Settings instance = null;
    private final SharedPreferences prefs;

    /**
     * Builds the shared instance on the first call from the application context, so
     * FieldTrialsApplication must be available before any call; later calls return the same
     * object.
     */
    public static Settings getInstance() {
        if (instance == null) {
            SharedPreferences prefs = FieldTrialsApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            instance = new Settings(prefs);
        }
        return instance;
    }

    /**
     * Lets callers supply any SharedPreferences instead of the "app_settings" file that
     * getInstance opens.
     */
    public Settings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void setLastSuccessfulSync(Date dt) {
        SharedPreferences.Editor editor = prefs.edit();
        // -1 marks "no date": setLastSuccessfulSync(null) stores -1 and getLastSuccessfulSync then
        // returns null. The last-attempt pair below uses the same convention.
        editor.putLong(SYNC_LAST_SUCCESSFUL, (dt != null) ? dt.getTime() : -1);
        editor.apply();
    }

    @Override
    public Date getLastSuccessfulSync() {
        long ts = prefs.getLong(SYNC_LAST_SUCCESSFUL, -1);
        return ts == -1 ? null : new Date(ts);
    }

    @Override
    public void setLastSyncAttempt(Date dt) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SYNC_LAST_ATTEMPT, (dt != null) ? dt.getTime() : -1);
        editor.apply();
    }

    @Override
    public Date getLastSyncAttempt() {
        long ts = prefs.getLong(SYNC_LAST_ATTEMPT, -1);
        return ts == -1 ? null : new Date(ts);
    }

    @Override
    public void setInitialSyncCompleted(boolean completed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SYNC_INITIAL_COMPLETED, completed);
        editor.apply();
    }

    @Override
    public boolean getInitialSyncCompleted() {
        // Defaults to false, so a fresh install or a cleared tenant reports the initial sync as
        // not done.
        return prefs.getBoolean(SYNC_INITIAL_COMPLETED, false);
    }

    @Override
    public void setLastUser(User u) {
        SharedPreferences.Editor editor = prefs.edit();
        if(u != null) {
            editor.putString(AUTH_LAST_USER_ID, u.getId());
        } else {
            // clear the last user if none is provided
            editor.putString(AUTH_LAST_USER_ID, null);
        }
        editor.apply();
        // Runs after apply(), which has already updated the in-memory preferences, so anything
        // that reloads the current user reads the new id.
        FieldTrialsApplication.invalidateCurrentUser();
    }

    @Override
    public User getLastUser() {
        String id = prefs.getString(AUTH_LAST_USER_ID, null);
        // Both a missing key and an empty string mean there is no last user.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        try {
            // The user row is looked up by id on every call; null is returned if the id no longer
            // exists in the database.
            BaseDao<User, String> dao = ((FieldTrialsApplication) FieldTrialsApplication.getInstance()).getDB().getDao(User.class);
            User lastUser = dao.queryForId(id);
            if (lastUser != null) {
                // Group memberships are loaded before the user is handed out.
                lastUser.fetchUserGroups();
            }
            return lastUser;
        } catch (SQLException e) {
            // Unlike getLastTenant, a database error here is rethrown unchecked rather than
            // logged.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setLastTenantSlug(String tenantSlug) {
        prefs.edit().putString(LAST_TENANT_SLUG, tenantSlug).apply();
    }

    @Override
    public String getLastTenantSlug() {
        return prefs.getString(LAST_TENANT_SLUG, null);
    }

    public void setLastTenantSelectiveSyncEnabled(Boolean selectiveSyncEnabled) {
        // Both setter overloads end here; the primitive overload boxes its value and delegates.
        prefs.edit().putBoolean(LAST_TENANT_SELECTIVE_SYNC_ENABLED, selectiveSyncEnabled).apply();
    }

    @Override
    public void setLastTenantSelectiveSyncEnabled(boolean selectiveSyncEnabled) {
        this.setLastTenantSelectiveSyncEnabled(Boolean.valueOf(selectiveSyncEnabled));
    }

    @Override
    public boolean getLastTenantSelectiveSyncEnabled() {
        return prefs.getBoolean(LAST_TENANT_SELECTIVE_SYNC_ENABLED, false);
    }

    @Override
    public void setLoginProviderType(LoginProviderType loginProviderType) {
        if (loginProviderType == null) {
            prefs.edit().remove(LOGIN_PROVIDER_TYPE).apply();
        } else {
            // Stored by enum constant name so getLoginProviderType can rebuild it with valueOf; a
            // null type removes the key instead.
            prefs.edit().putString(LOGIN_PROVIDER_TYPE, loginProviderType.name()).apply();
        }
    }

    @Override
    public LoginProviderType getLoginProviderType() {
        String loginProviderType = prefs.getString(LOGIN_PROVIDER_TYPE, null);
        if (loginProviderType == null) {
            return null;
        }
        // valueOf throws IllegalArgumentException if the stored name matches no LoginProviderType
        // constant.
        return LoginProviderType.valueOf(loginProviderType);
    }

    @Override
    public Tenant getLastTenant() {
        String tenantSlug = getLastTenantSlug();
        if (TextUtils.isEmpty(tenantSlug)) {
            return null;
        }
        Tenant tenant = null;
        try {
            BaseDao<Tenant, String> tenantDao = ((FieldTrialsApplication) FieldTrialsApplication.getInstance()).getDB().getDao(Tenant.class);
            // The slug should match at most one tenant. Several matches are treated as an error
            // and logged in the catch below, and the method then returns null, as it does when
            // nothing matches.
            List<Tenant> tenants = tenantDao.queryForEq("slug", tenantSlug);
            if (tenants != null && tenants.size() > 1) {
                throw new SQLException("multiple tenants returned for slug: '" + tenantSlug + "'");
            }
            if (tenants != null && !tenants.isEmpty()) {
                tenant = tenants.get(0);
            }
        } catch (SQLException e) {
            LogUtils.e(TAG, "Error fetching last tenant", e);
        }
        return tenant;
    }

    @Override
    public int getMaxPicturesSpace() {
        // Returns 0 when no limit was ever stored; clearTenant also resets the value to 0.
        return prefs.getInt(MAX_PICTURES_SPACE, 0);
    }

    @Override
    public void setMaxPicturesSpace(int gbs) {
        prefs.edit().putInt(MAX_PICTURES_SPACE, gbs).apply();
    }

    @Override
    public Set<String> getMarkedTempFiles() {
        // The stored set is copied because SharedPreferences does not allow its returned set to be
        // modified; callers can edit the copy freely.
        Set<String> files = prefs.getStringSet(MARKED_TEMP_FILES, new HashSet<>());
        return new HashSet<>(files);
    }

    @Override
    public void setMarkedTempFiles(Set<String> files) {
        prefs.edit().putStringSet(MARKED_TEMP_FILES, files).apply();
    }

    @Override
    public Date getDate(String key) {
        // Uses 0, not -1, as the absent value, so a missing key and a stored timestamp of 0 both
        // read back as null.
        long milliSeconds = prefs.getLong(key, 0);
        if(milliSeconds == 0) return null;
        return new Date(milliSeconds);
    }

    @Override
    public void setDate(String key, Date value) {
        if(value == null) {
            // A null date removes the key, and the edit is skipped when the key is already absent.
            if(prefs.contains(key)) {
                prefs.edit().remove(key).apply();
            }
        } else {
            prefs.edit().putLong(key, value.getTime()).apply();
        }
    }

    @Override
    public String getServerUrl() {
        return prefs.getString(SERVER_URL_KEY, null);
    }

    @Override
    public void setServerUrl(String newServerUrl) {
        prefs.edit().putString(SERVER_URL_KEY, newServerUrl).apply();
    }

    @Override
    public int getIgnoreUpdateVersionCode() {
        return prefs.getInt(IGNORE_UPDATE_VERSION, 0);
    }

    @Override
    public void setIgnoreUpdateVersionCode(int versionCode) {
        prefs.edit().putInt(IGNORE_UPDATE_VERSION, versionCode).apply();
    }

    @Override
    public void setShowCopyAndFillWarning(boolean showCopyAndFillWarning)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_COPY_AND_FILL_WARNING, showCopyAndFillWarning);
        editor.apply();
    }

    @Override
    public boolean getShowCopyAndFillWarning()
    {
        // Defaults to true, so the warning is shown until it is explicitly turned off.
        return prefs.getBoolean(SHOW_COPY_AND_FILL_WARNING, true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void clearTenant() {
        LogUtils.i(TAG, "clearing current tenant");
        // The database is cleared first; if that fails the exception propagates and none of the
        // preferences below are reset.
        try {
            ((FieldTrialsApplication) FieldTrialsApplication.getInstance()).getDB().clearAll();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Resets the tenant slug, sync timestamps, initial-sync flag, picture space and selective
        // sync. Server URL, login provider, last user, temp files and the remaining keys keep
        // their values.
        this.setLastTenantSlug(null);
        this.setLastSuccessfulSync(null);
        this.setLastSyncAttempt(null);
        this.setInitialSyncCompleted(false);
        this.setMaxPicturesSpace(0);
        this.setLastTenantSelectiveSyncEnabled(false);
    }
}
