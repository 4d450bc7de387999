package com.belvania.fieldtrials.activities.base;

import androidx.fragment.app.Fragment;

/**
 * A screen built around one fragment; utils.ViewUtils.getFragment(view) asks it for that fragment.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    /** The fragment this screen shows. */
    public abstract Fragment getFragment();
}
