package base;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.util.Supplier;
import androidx.fragment.app.Fragment;

import com.belvania.fieldtrials.R;

/**
 * A screen that shows one fragment below the action bar, with the up arrow. The fragment is
 * created only when none is shown yet: after recreation the fragment manager has restored it.
 */
public abstract class NavigationActivity extends BaseActivity {

    @Override
    protected void configure(@NonNull ActivityConfig config) {
        config.layoutId = R.layout.activity_base_fragment;
        config.displayHomeAsUp = true;
    }

    protected void showFragment(Supplier<Fragment> factory) {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, factory.get())
                    .commit();
        }
    }
}
