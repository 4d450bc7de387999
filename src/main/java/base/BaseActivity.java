package base;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.gapi.GoogleApiConnection;
import com.google.android.material.snackbar.Snackbar;

/**
 * Base of the app's classic screens. A subclass names its layout and action-bar options in
 * {@link #configure}; onCreate sets the layout, takes the layout's toolbar as action bar when the
 * window has none, and shows the up arrow when asked. Up behaves like back.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** What a screen asks of its base: the layout to show and whether the up arrow shows. */
    public static class ActivityConfig {
        public int layoutId;
        public boolean displayHomeAsUp;
        /** The screen hosts router screens, which record the GPS location with observations. */
        public boolean hostsRouter;
        /** The main-menu entry the screen belongs to. */
        public int menuItemId;
        /** The view that messages are shown in; 0 for the whole content. */
        public int contentViewId;
        /** Layout of the Kotlin screens' form ({@link #configureActivity}); used when layoutId is 0. */
        public int layoutRes;
        /** The layout holds a toolbar (R.id.toolbar) to use as action bar. */
        public boolean hasToolbar;
        /** The layout holds its own tab row; nothing for the base to do. */
        public boolean hasTabs;
        /** The screen hides the status bar (the camera). */
        public boolean fullScreen;
    }

    private GoogleApiConnection locationTracker;
    private int messageViewId = android.R.id.content;

    protected void configure(@NonNull ActivityConfig config) {
    }

    /** The same hook under the name the Kotlin screens override. */
    protected void configureActivity(ActivityConfig config) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityConfig config = new ActivityConfig();
        configure(config);
        configureActivity(config);
        if (config.fullScreen) {
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (config.layoutId == 0) {
            config.layoutId = config.layoutRes;
        }
        if (config.layoutId != 0) {
            setContentView(config.layoutId);
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar instanceof Toolbar && getSupportActionBar() == null) {
                setSupportActionBar((Toolbar) toolbar);
            }
        }
        if (config.contentViewId != 0) {
            messageViewId = config.contentViewId;
        }
        if (config.hostsRouter) {
            getLocationTracker().setLocationTrackingEnabled(true);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && config.displayHomeAsUp) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the message for a while at the bottom of the screen. */
    protected void showErrorMessage(@StringRes int messageId) {
        Snackbar.make(findViewById(messageViewId), messageId, Snackbar.LENGTH_LONG).show();
    }

    /** Follows the GPS location while the screen is started, once tracking is enabled. */
    public GoogleApiConnection getLocationTracker() {
        if (locationTracker == null) {
            locationTracker = new GoogleApiConnection(this);
            getLifecycle().addObserver(locationTracker);
        }
        return locationTracker;
    }
}
