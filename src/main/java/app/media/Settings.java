/*
 * Declares the settings contract the app reads and writes: the last user and tenant, the login
 * provider, attempt and success times for full and upload-only syncs, two flags and a picture
 * space limit. PreferenceSettings implements it over SharedPreferences.
 */
package app.media;

import app.models.TenantModel;
import app.models.UserModel;

import auth2.AuthProvider;

import java.util.Date;

public interface Settings {

    String getLastTenantSlug();

    /**
     * In PreferenceSettings a null date clears the stored time and the matching getter then
     * returns null.
     */
    void setSyncLastAttempt(Date date);

    Date getSyncLastUploadOnlySuccessful();

    Date getSyncLastAttempt();

    void setLastUser(UserModel lastUser);

    AuthProvider getLoginProviderType();

    void setLoginProviderType(AuthProvider loginProviderType);

    void setSyncLastSuccessful(Date date);

    void setSyncLastUploadOnlySuccessful(Date date);

    void setLastTenantSlug(String slug);

    boolean isShowCopyAndFillWarning();

    void setShowCopyAndFillWarning(boolean flag);

    void setSyncInitialCompleted(boolean value);

    UserModel getLastUser();

    void setSyncLastUploadOnlyAttempt(Date date);

    boolean isSyncInitialCompleted();

    Date getSyncLastUploadOnlyAttempt();

    void setMaxPictureSpace(int maxPicturesKb);

    Date getSyncLastSuccessful();

    TenantModel getLastTenant();

    String getLastUserId();
}
