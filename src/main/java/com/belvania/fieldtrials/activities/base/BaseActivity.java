package com.belvania.fieldtrials.activities.base;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

/**
 * Base of the screens that host the database-backed fragments and loaders
 * (fragments.base.BaseFragment, views.loaders.DatabaseLoader): on top of base.BaseActivity's layout
 * and toolbar handling it hands out the app's OrmLite helper, which FieldTrialsApplication opens at
 * start.
 */
public abstract class BaseActivity extends base.BaseActivity {

    public DatabaseOpenHelper getDatabaseHelper() {
        return ((FieldTrialsApplication) getApplication()).getDatabaseHelper();
    }
}
