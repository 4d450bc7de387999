/*
 * Hosts the trial list as an activity. It keeps a Router for the trials home location in a static
 * field, and on create it logs the screen opening, shows the storage warning and asks for
 * notification permission. Because the field is static, the router outlives activity re-creation:
 * initRouter builds one only when none exists, and clearRouter drops it so the next initRouter
 * starts fresh.
 */
package com.belvania.fieldtrials.triallist;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.analytics.ScreenName;
import com.belvania.fieldtrials.mvvm.usecase.ShowStorageWarningUseCase;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterActivity;
import com.belvania.fieldtrials.utils.LogUtils;

import org.koin.java.KoinJavaComponent;

public class TrialListRouterActivity extends RouterActivity {
    private static Router router;
    private final String TAG = getClass().getSimpleName();
    private final TrialListData trialListData = ((TrialListData) KoinJavaComponent.inject(TrialListData.class).getValue());
    private final ShowStorageWarningUseCase showStorageWarningUseCase = ((ShowStorageWarningUseCase) KoinJavaComponent.inject(ShowStorageWarningUseCase.class).getValue());
    private final EvriVelAnalyticsInterface analytics = ((EvriVelAnalyticsInterface) KoinJavaComponent.inject(EvriVelAnalyticsInterface.class)
            .getValue());

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * the activity result API requires. The callback only logs the outcome.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    LogUtils.i(TAG, "Notification permission granted");
                } else {
                    LogUtils.i(TAG, "Notification permission denied");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics.logEvent(new AnalyticEvents.ScreenOpened(ScreenName.TRIAL_LIST_V1));
        showStorageWarningUseCase.execute(this, "v1_list", () -> null);
        askNotificationPermission();
    }

    @Override
    protected void configure(BaseActivity.ActivityConfig config) {
        // Turns off router hosting in the base activity configuration.
        config.hostsRouter = false;
    }

    @Override
    protected void initRouter(Bundle savedInstance) {
        if (router == null) {
            // The saved instance state and the launching intent's extras, or null when there is no
            // intent, are passed through to the new Router.
            router = new Router(
                    Router.HomeLocation.TRIALS,
                    trialListData,
                    savedInstance,
                    getIntent() == null ? null : getIntent().getExtras());
        }
    }

    @Override
    protected Router router() {
        return router;
    }

    @Override
    protected void clearRouter() {
        router = null;
    }

    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                LogUtils.i(TAG, "Notification permission already granted");
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                LogUtils.i(TAG, "Notification permission denied, asking user again");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.notification_permission_title);
                builder.setMessage(R.string.notification_permission_message);
                builder.setNegativeButton(R.string.no_thanks, (dialog, which) -> {
                    LogUtils.i(TAG, "Notification permission denied by user");
                });
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                });
                builder.show();
            } else {
                LogUtils.i(TAG, "Requesting notification permission");
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }
}
