/*
 * Settings screen. Through its buttons the user can open MFA management, email support to ask for
 * data deletion, log out or switch tenant, and toggle saving images to the gallery or set a
 * picture space limit. Preferences are written straight to PreferenceSettings as the controls
 * change. Logout and tenant switching call AuthOperations on an IO thread through a Single; on
 * success they restart the task at the login or tenant-selection screen, and on failure they log
 * and show an error. Which of the logout and MFA buttons is shown depends on the stored login
 * provider type.
 */
package com.belvania.fieldtrials.activities;

import kotlin.Lazy;

import app.sync.core.FileSyncer;

import app.messages.android.Logger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.koin.java.KoinJavaComponent;

import auth.AuthOperations;

import auth2.AuthProvider;

import base.BaseActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.media.PreferenceSettings;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.databinding.ActivitySettingsBinding;
import com.belvania.fieldtrials.mvvm.ui.login.LoginActivity;
import com.belvania.fieldtrials.mvvm.ui.mfa.MfaManagementActivity;

public class SettingsActivity extends BaseActivity {

    private ActivitySettingsBinding binding;
    private final String tag = this.getClass().getSimpleName();
    /**
     * Collects the logout and tenant-switch subscriptions; onDestroy disposes them so callbacks do
     * not reach a finished activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Lazy authManager = KoinJavaComponent.inject(AuthOperations.class);
    /**
     * Resolved only in onBackPressed, where startMarking is called after leaving the screen.
     */
    private final Lazy navigator = KoinJavaComponent.inject(FileSyncer.class);

    private void onLogoutClicked(View view) {
        this.showLogoutDialog();
    }

    /**
     * Confirming the delete-account dialog runs the logout flow.
     */
    private void onDeleteAccountConfirmed(DialogInterface dialog, int which) {
        this.performLogout();
    }

    private void performLogout() {
        Disposable subscription = Single.create(emitter -> this.logout((SingleEmitter) emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        it -> this.onLogoutSucceeded(it), it -> this.onLogoutFailed(it)
                );
        this.disposables.add(subscription);
    }

    private void openMfaManagement() {
        Intent intent = MfaManagementActivity.Companion.newIntent(this);
        this.startActivity(intent);
    }

    private void contactSupport() {
        // Falls back to an empty email in the message body when no last user is stored.
        String userEmail = PreferenceSettings.getInstance().getLastUser() != null ? PreferenceSettings.getInstance().getLastUser().getEmail() : "";
        Intent intent = new Intent("android.intent.action.SEND");
        // The message/rfc822 type limits the chooser to apps that handle email.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("message/rfc822");
        intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@company.example"});
        intent.putExtra("android.intent.extra.SUBJECT", "User data deletion request");
        intent.putExtra("android.intent.extra.TEXT", "I'm requesting the deletion of my user data for email: " + userEmail);
        this.startActivity(Intent.createChooser(intent, "Send mail using..."));
    }

    private void onContactClicked(View view) {
        this.contactSupport();
    }

    private void switchTenant() {
        Disposable subscription = Single.create(emitter -> this.changeTenant((SingleEmitter) emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        it -> this.onTenantChanged(it), it -> this.onTenantChangeFailed(it)
                );
        this.disposables.add(subscription);
    }

    /**
     * Runs on the IO scheduler from switchTenant; a false result is turned into an error so
     * onTenantChangeFailed shows it.
     */
    private void changeTenant(SingleEmitter emitter) {
        if (((AuthOperations) this.authManager.getValue()).changeTenant()) {
            emitter.onSuccess("");
        } else {
            emitter.onError(new Throwable("Error changing tenant"));
        }

    }

    /**
     * finishAffinity closes the whole task before the tenant screen starts, so the user cannot go
     * back into the old tenant's screens.
     */
    private void onTenantChanged(Object result) {
        this.finishAffinity();
        Intent tenantIntent = new Intent(this, SelectTenantActivity.class);
        this.startActivity(tenantIntent);
        this.finish();
    }

    private void onTenantChangeFailed(Throwable error) {
        Logger.error(this.tag, "error changing tenant", error);
        this.showErrorMessage(R.string.tenant_change_error);
    }

    private void logout(SingleEmitter emitter) {
        if (((AuthOperations) this.authManager.getValue()).logOut(this)) {
            emitter.onSuccess("");
        } else {
            emitter.onError(new Throwable("Error logging out"));
        }

    }

    private void onLogoutSucceeded(Object result) {
        this.finishAffinity();
        Intent loginIntent = new Intent(this, LoginActivity.class);
        this.startActivity(loginIntent);
        this.finish();
    }

    private void onLogoutFailed(Throwable error) {
        Logger.error(this.tag, "error logging out", error);
        this.showErrorMessage(R.string.failed_to_logout_error);
    }

    /**
     * The proceed button of the dialog built by showLogoutDialog runs switchTenant.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        this.switchTenant();
    }

    private void onMfaClicked(View view) {
        this.openMfaManagement();
    }

    private void onDeleteAccountClicked(View view) {
        this.showDeleteAccountDialog();
    }

    void showLogoutDialog() {
        (new AlertDialog.Builder(this))
                .setTitle(R.string.log_out_button_text)
                .setMessage(this.getString(R.string.log_out_explained)
                        + "\n\n" + this.getString(R.string.log_out_explained_it_cant_undone)
                        + "\n\n" + this.getString(R.string.log_out_explained_need_connection)
                        + "\n\n" + this.getString(R.string.log_out_explained_storage_deletion))
                .setPositiveButton(R.string.proceed, (dialog, which) -> onLogoutConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void showDeleteAccountDialog() {
        (new AlertDialog.Builder(this))
                .setTitle(R.string.delete_account_title)
                .setMessage(this.getString(R.string.delete_account_description)
                        + "\n\n" + this.getString(R.string.delete_account_description_2)
                        + "\n\n" + this.getString(R.string.delete_account_end_lines))
                .setPositiveButton(R.string.proceed, (dialog, which) -> onDeleteAccountConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void configure(@NonNull ActivityConfig config) {
        config.layoutId = R.layout.activity_settings;
        config.displayHomeAsUp = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ((FileSyncer) this.navigator.getValue()).startMarking();
    }

    @Override
    protected void onDestroy() {
        // dispose() also makes the composite dispose anything added later at once.
        this.disposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View binding is attached to the coordinator view already set up from config.layoutId
        // rather than inflating a new layout.
        binding = ActivitySettingsBinding.bind(findViewById(R.id.coordinator));

        binding.emailInput.setText(FieldTrialsApplication.getBaseUrl());
        binding.quaternaryButton.setOnClickListener(v -> onMfaClicked(v));
        binding.tertiaryButton.setOnClickListener(v -> onContactClicked(v));
        binding.secondaryButton.setOnClickListener(v -> onDeleteAccountClicked(v));
        binding.primaryButton.setOnClickListener(v -> onLogoutClicked(v));
        binding.toggleSwitch.setChecked(PreferenceSettings.getInstance().isSaveImagesToGallery());
        binding.toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                PreferenceSettings.getInstance().setSaveImagesToGallery(isChecked));

        TextView nameInput = binding.nameInput;
        int space = PreferenceSettings.getInstance().getMaxPictureSpace();
        // Zero or negative stored values show as an empty field.
        nameInput.setText(space > 0 ? "" + space : "");
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Anything that is not a number is stored as 0
                int parsedValue = 0;
                try {
                    // Example: typing "-5" stores -5, which is then shown as an empty field next
                    // time because only values above zero are displayed.
                    parsedValue = Integer.parseInt(s.toString(), 10);
                } catch (NumberFormatException ignore) {
                }
                PreferenceSettings.getInstance().setMaxPictureSpace(parsedValue);
            }
        });

        // The two checks are complementary: the button bound to logout shows only for non-password
        // logins, and the MFA button only for password logins, so exactly one of them is visible.
        boolean showLogoutBtn = PreferenceSettings.getInstance().getLoginProviderType() != AuthProvider.PASSWORD;
        binding.primaryButton.setVisibility(showLogoutBtn ? View.VISIBLE : View.GONE);
        boolean showMFABtn = PreferenceSettings.getInstance().getLoginProviderType() == AuthProvider.PASSWORD;
        binding.quaternaryButton.setVisibility(showMFABtn ? View.VISIBLE : View.GONE);
    }

}
