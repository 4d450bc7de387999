/*
 * Persists app settings as key/value pairs in an Android SharedPreferences store, implementing the
 * Settings contract plus a few extra accessors. Each setter opens an editor, writes one key and
 * applies it, and each getter reads the same key with a fixed default, so the string keys are the
 * shared state that pairs every getter with its setter. Dates are stored as epoch milliseconds and
 * read back as null through a sentinel value, and the login provider is stored by its enum name.
 * The last user and tenant are stored by identifier and resolved into model objects through
 * components looked up from Koin.
 */
package app.media;

import app.inappmessaging.storage.ContentProvider;
import app.inappmessaging.storage.ListenerHolder;

import com.belvania.fieldtrials.utils.LogUtils;

import org.koin.java.KoinJavaComponent;

import app.models.TenantModel;
import app.models.UserModel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import auth2.AuthProvider;

import com.belvania.fieldtrials.FieldTrialsApplication;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings implementation using Android's shared preference system.
 */
public class PreferenceSettings implements Settings {

    /**
     * Created by getInstance on its first call and never reset in this class.
     */
    private static PreferenceSettings instance;
    /**
     * Backing store for every key below, so renaming a key string leaves the previously stored
     * value unread.
     */
    private final SharedPreferences prefs;

    /**
     * Create a persisting PreferenceSettings object.
     * Initialize using a given SharedPreferences object.
     * One way to get a correctly configured SharedPreferences object is via
     * {@link PreferenceSettings#getInstance()}.
     *
     * @param prefs The SharedPreferences object to use.
     */
    public PreferenceSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Get/create the shared instance of {@link PreferenceSettings} backed by the
     * "app_settings" preferences of the application.
     *
     * @return The {@link PreferenceSettings} instance.
     */
    public static PreferenceSettings getInstance() {
        // Only the first call creates the object; later calls return it unchanged, even if the
        // public constructor was used to build other instances over different preferences.
        if (instance == null) {
            SharedPreferences prefs = FieldTrialsApplication.getAppContext()
                    .getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            instance = new PreferenceSettings(prefs);
        }
        return instance;
    }

    /**
     * Check if the app should save uploaded images to the device gallery.
     *
     * @return True if the images should be saved to the device gallery.
     */
    public boolean isSaveImagesToGallery() {
        // Off by default: reads false until setSaveImagesToGallery(true) has been stored.
        return prefs.getBoolean("save_images_to_gallery", false);
    }

    /**
     * Get the configured server URL to use for requests.
     * Can be updated using {@link #setServerUrl(String)}.
     *
     * @return The server URL.
     */
    public String getServerUrl() {
        // Returns null when no URL has been stored yet.
        return prefs.getString("server_url", null);
    }

    /**
     * Stores a date under a caller-chosen key as epoch milliseconds; a null date deletes the key
     * instead, and the contains check avoids opening an editor when there is nothing to remove.
     */
    public void setDateForKey(String key, Date lastCheckDate) {
        if (lastCheckDate == null) {
            if (prefs.contains(key)) {
                prefs.edit().remove(key).apply();
            }
            return;
        }
        prefs.edit().putLong(key, lastCheckDate.getTime()).apply();
    }

    /**
     * A missing key yields the default 0, which is reported as null, so a date of exactly the
     * epoch (0 ms) also reads back as null; the sync getters below use -1 as their marker instead.
     */
    public Date getDateForKey(String key) {
        long timestamp = prefs.getLong(key, 0);
        if (timestamp == 0) {
            return null;
        }
        return new Date(timestamp);
    }

    /**
     * Version the user chose to skip; getIgnoreUpdateVersion returns 0 when none was stored.
     */
    public void setIgnoreUpdateVersion(int version) {
        prefs.edit().putInt("ignore_update_version", version).apply();
    }

    public int getIgnoreUpdateVersion() {
        return prefs.getInt("ignore_update_version", 0);
    }

    /**
     * Returns a new HashSet copy because the set handed back by getStringSet must not be modified;
     * changes to the copy persist only through setMarkedTempFiles, and a missing key gives an
     * empty set.
     */
    public Set<String> getMarkedTempFiles() {
        return new HashSet<>(prefs.getStringSet("marked_temp_files", new HashSet()));
    }

    /**
     * Replaces the whole stored set at once; there is no per-entry add or remove.
     */
    public void setMarkedTempFiles(Set<String> markedTempFiles) {
        prefs.edit().putStringSet("marked_temp_files", markedTempFiles).apply();
    }

    public void setSaveImagesToGallery(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("save_images_to_gallery", value);
        editor.apply();
    }

    /**
     * Update the server URL used for requests.
     *
     * @param apiServerUrl The new URL.
     */
    public void setServerUrl(String apiServerUrl) {
        prefs.edit().putString("server_url", apiServerUrl).apply();
    }

    /**
     * Get the slug of the last used tenant.
     *
     * @return The tenant slug, or <code>null</code> if not available.
     */
    @Override
    public String getLastTenantSlug() {
        return prefs.getString("last_tenant_slug", null);
    }

    @Override
    public void setSyncLastAttempt(Date date) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null date is written as -1 rather than removed, so setSyncLastAttempt(null) followed
        // by getSyncLastAttempt() reads -1 and returns null; the other sync setters follow the
        // same rule with their own keys.
        editor.putLong("sync_last_attempt", date != null ? date.getTime() : -1);
        editor.apply();
    }

    @Override
    public Date getSyncLastUploadOnlySuccessful() {
        // The -1 default makes a never-written key and a cleared one both read as null; a stored
        // time of exactly -1 ms would read as null too.
        long millis = prefs.getLong("sync_last_upload_only_successful", -1);
        if (millis == -1) {
            return null;
        }
        return new Date(millis);
    }

    @Override
    public Date getSyncLastAttempt() {
        long millis = prefs.getLong("sync_last_attempt", -1);
        if (millis == -1) {
            return null;
        }
        return new Date(millis);
    }

    @Override
    public void setLastUser(UserModel lastUser) {
        // Only the user's id is stored; getLastUser later matches it against the user held by
        // ListenerHolder. A null id written with putString removes the key.
        SharedPreferences.Editor editor = prefs.edit();
        if (lastUser != null) {
            editor.putString("auth_last_user_id", lastUser.getId());
        } else {
            editor.putString("auth_last_user_id", null);
        }
        editor.apply();
        // Runs on every call, including when the same user is stored again.
        FieldTrialsApplication.clearAccount();
    }

    @Override
    public AuthProvider getLoginProviderType() {
        String loginProviderType = prefs.getString("login_provider_type", null);
        if (loginProviderType == null) {
            return null;
        }
        // valueOf throws IllegalArgumentException if the stored name matches no AuthProvider
        // constant.
        return AuthProvider.valueOf(loginProviderType);
    }

    @Override
    public void setLoginProviderType(AuthProvider loginProviderType) {
        // Null removes the key so getLoginProviderType returns null; otherwise the enum's name is
        // stored for getLoginProviderType to parse back.
        if (loginProviderType == null) {
            prefs.edit().remove("login_provider_type").apply();
        } else {
            prefs.edit().putString("login_provider_type", loginProviderType.name()).apply();
        }
    }

    @Override
    public void setSyncLastSuccessful(Date date) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("sync_last_successful", date != null ? date.getTime() : -1);
        editor.apply();
    }

    @Override
    public void setSyncLastUploadOnlySuccessful(Date date) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("sync_last_upload_only_successful", date != null ? date.getTime() : -1);
        editor.apply();
    }

    @Override
    public void setLastTenantSlug(String slug) {
        prefs.edit().putString("last_tenant_slug", slug).apply();
    }

    @Override
    public boolean isShowCopyAndFillWarning() {
        // Defaults to true, so the warning shows until setShowCopyAndFillWarning(false) is stored.
        return prefs.getBoolean("show_copy_and_fill_warning", true);
    }

    @Override
    public void setShowCopyAndFillWarning(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_copy_and_fill_warning", flag);
        editor.apply();
    }

    @Override
    public void setSyncInitialCompleted(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sync_initial_completed", value);
        editor.apply();
    }

    @Override
    public UserModel getLastUser() {
        String lastUserId = this.getLastUserId();
        // An empty or missing id returns null before Koin is touched.
        if (TextUtils.isEmpty(lastUserId)) {
            return null;
        }
        try {
            ListenerHolder value = KoinJavaComponent.<ListenerHolder>inject(
                    ListenerHolder.class).getValue();
            // A user is returned only when the one currently held has the stored id; for example
            // stored id "a" with held user "b" gives null. Lookup failures are rethrown as
            // RuntimeException, unlike getLastTenant, which logs them and returns null.
            UserModel user = value.get();
            return user != null && lastUserId.equals(user.getId()) ? user : null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void setSyncLastUploadOnlyAttempt(Date date) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("sync_last_upload_only_attempt", date != null ? date.getTime() : -1);
        editor.apply();
    }

    @Override
    public boolean isSyncInitialCompleted() {
        return prefs.getBoolean("sync_initial_completed", false);
    }

    @Override
    public Date getSyncLastUploadOnlyAttempt() {
        long millis = prefs.getLong("sync_last_upload_only_attempt", -1);
        if (millis == -1) {
            return null;
        }
        return new Date(millis);
    }

    @Override
    public void setMaxPictureSpace(int maxPicturesKb) {
        prefs.edit().putInt("max_picture_space", maxPicturesKb).apply();
    }

    @Override
    public Date getSyncLastSuccessful() {
        long millis = prefs.getLong("sync_last_successful", -1);
        if (millis == -1) {
            return null;
        }
        return new Date(millis);
    }

    @Override
    public TenantModel getLastTenant() {
        String lastTenantSlug = this.getLastTenantSlug();
        if (TextUtils.isEmpty(lastTenantSlug)) {
            return null;
        }
        try {
            // The slug is resolved through the injected ContentProvider; errors are logged under
            // the "Settings" tag and become null, the same result as having no stored tenant.
            ContentProvider value = KoinJavaComponent.<ContentProvider>inject(
                    ContentProvider.class).getValue();
            return value.getContent(lastTenantSlug);
        } catch (Exception ex) {
            LogUtils.e("Settings", "Error fetching last tenant", ex);
            return null;
        }
    }

    @Override
    public String getLastUserId() {
        return prefs.getString("auth_last_user_id", null);
    }

    /**
     * Not part of Settings, so it is reachable only through this class; it returns 0 until
     * setMaxPictureSpace stores a value.
     */
    public int getMaxPictureSpace() {
        return prefs.getInt("max_picture_space", 0);
    }

}
