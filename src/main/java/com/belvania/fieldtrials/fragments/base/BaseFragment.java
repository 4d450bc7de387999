/*
 * Gives fragments shortcuts to their host activity: the database helper and the DAOs come from the
 * host cast to BaseActivity, and toasts go through UIUtils with the fragment's context.
 */
package com.belvania.fieldtrials.fragments.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.utils.UIUtils;

import java.sql.SQLException;

public class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public BaseActivity getBaseActivity() {
        // The cast throws ClassCastException if the host is not a BaseActivity; before attach or
        // after detach getActivity() returns null, and so does this.
        return (BaseActivity) getActivity();
    }

    public DatabaseOpenHelper getDatabaseHelper() {
        BaseActivity baseActivity = getBaseActivity();
        return baseActivity != null ? baseActivity.getDatabaseHelper() : null;
    }

    public <D extends BaseDao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return getDatabaseHelper().getDao(clazz);
    }

    public void showToast(@StringRes int resourceId) {
        UIUtils.showToast(getContext(), resourceId);
    }
}
