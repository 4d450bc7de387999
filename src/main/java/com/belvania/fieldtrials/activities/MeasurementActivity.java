package com.belvania.fieldtrials.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.base.BaseFragmentActivity;
import app.photos.MeasurementFragment;
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * The measurement form of a dataset: hosts {@link MeasurementFragment}, which pages through the
 * plots' measurements. Started by the dataset list, the site selection and the dimension
 * selection with the extras "dataset_id" and, optionally, "dimension_ids" (the selected dimension
 * ids; without them the form gets every dimension of the dataset). The plot name search in the
 * action bar filters the form's plots; the results of the screens the form starts from this
 * activity (create dimension, create plot, overview, geo, picture, signature) are handed to it.
 */
public class MeasurementActivity extends BaseFragmentActivity
        implements SearchView.OnQueryTextListener {

    private static final String FRAGMENT_TAG = "measurement";

    private MenuItem searchMenuItem;

    @Override
    protected void configure(@NonNull ActivityConfig config) {
        config.layoutId = R.layout.activity_measurement;
        config.displayHomeAsUp = true;
        // The form records the GPS location with the values.
        config.hostsRouter = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained; after recreation the fragment manager holds it already.
        if (getFragment() == null) {
            Intent intent = getIntent();
            // canAdd true leaves it to the dataset (the form's plot button needs both); false hid
            // the button for every dataset.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container,
                            MeasurementFragment.newInstance(datasetNumberExtra(intent), dimensionIdExtras(intent), null, null, true),
                            FRAGMENT_TAG)
                    .commit();
        }
    }

    /** The dataset id; callers put it as a string or as a number. */
    static String datasetIdExtra(Intent intent) {
        Bundle extras = intent.getExtras();
        Object datasetId = extras == null ? null : extras.get("dataset_id");
        return datasetId == null ? null : String.valueOf(datasetId);
    }

    /** The dataset id as the form's loaders take it (a number); 0 when the caller sent none. */
    static int datasetNumberExtra(Intent intent) {
        String datasetId = datasetIdExtra(intent);
        return datasetId == null ? 0 : Integer.parseInt(datasetId);
    }

    /**
     * The selected dimension ids, null when the caller sent none. Callers put them as
     * IdOrDate parcelables or as plain id strings.
     */
    static ArrayList<IdOrDate> dimensionIdsExtra(Intent intent) {
        Bundle extras = intent.getExtras();
        Object value = extras == null ? null : extras.get("dimension_ids");
        if (!(value instanceof ArrayList)) {
            return null;
        }
        ArrayList<IdOrDate> dimensionIds = new ArrayList<>();
        for (Object id : (ArrayList<?>) value) {
            dimensionIds.add(id instanceof IdOrDate ? (IdOrDate) id : IdOrDate.with(id == null ? null : id.toString()));
        }
        return dimensionIds;
    }

    /** The selected dimension ids as strings, as the form reads them; null when the caller sent none. */
    static ArrayList<String> dimensionIdExtras(Intent intent) {
        ArrayList<IdOrDate> dimensionIds = dimensionIdsExtra(intent);
        if (dimensionIds == null) {
            return null;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (IdOrDate id : dimensionIds) {
            ids.add(id.getId());
        }
        return ids;
    }

    @Override
    public MeasurementFragment getFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof MeasurementFragment ? (MeasurementFragment) fragment : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_measurement, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.search_plots));
            searchView.setOnQueryTextListener(this);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Shows the tab row over the form's pager; the form attaches it when it has more than one page. */
    public void setupTabs(ViewPager viewPager) {
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        tabs.setVisibility(View.VISIBLE);
    }

    /** The plot name search of the action bar; null until the menu is created. */
    public MenuItem getSearchMenuItem() {
        return searchMenuItem;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        onQueryTextChange(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        MeasurementFragment fragment = getFragment();
        if (fragment != null && fragment.hasModel()) {
            fragment.applySearch(newText);
        }
        return true;
    }

    /**
     * The form starts these screens from the activity (request codes: 2 create dimension,
     * 4 geo and location, 5 picture, 6 signature, 7 create plot, 8 overview); their results go to
     * the form. Create dimension reports a cancel as a null intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MeasurementFragment fragment = getFragment();
        if (fragment == null) {
            return;
        }
        boolean ok = resultCode == Activity.RESULT_OK && data != null;
        switch (requestCode) {
            case 2:
                // CreateDimensionActivity answers a created dimension with its own result code 2.
                fragment.onDimensionCreated(resultCode == 2 ? data : null);
                break;
            case 4:
                if (ok) fragment.onValueEntered(data);
                break;
            case 5:
            case 6:
                if (ok) fragment.onValueCaptured(data);
                break;
            case 7:
                // CreatePlotActivity hands back the new plot and its dimension.
                if (ok) fragment.onPlotSelectedForDimension(data);
                break;
            case 8:
                fragment.reloadData();
                break;
            default:
                break;
        }
    }
}
