/*
 * Click handler for the button built in DeferredLifecycle.createErrorView; it starts the
 * resolution intent from the stored context.
 */
package app.lifecycle;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import io.sentry.android.core.SentryLogcatAdapter;

final class ResolutionClickListener implements View.OnClickListener {

    final Context context;
    final Intent intent;

    ResolutionClickListener(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void onClick(View v) {
        try {
            // If no activity handles the intent, the failure is logged through Sentry's logcat
            // adapter and the click has no other effect. Other exceptions still propagate.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SentryLogcatAdapter.e("DeferredLifecycleHelper",
                    "Failed to start resolution intent",
                    e);
        }
    }
}
