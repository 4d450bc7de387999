/*
 * Lets the user pick a plot from a paged grid and returns it to the caller. onCreate links the
 * tabs to the pager and installs a PlotPagerAdapter that reports taps back here. It then starts
 * the loader, and onCreateLoader builds a PlotDataLoader from the intent's dataset and dimension
 * extras. When loading finishes, showData decides whether the tabs show and hands the data to the
 * pager adapter. A plot tap puts the plot's id in the result and closes the screen.
 */
package com.belvania.fieldtrials.grid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belvania.fieldtrials.R;

import java.util.ArrayList;

import base.BaseActivity;
import app.models.PlotModel;
import app.plot.DatasetGridPair;

public class PlotGridActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<DatasetGridPair>, PlotCellAdapter.PlotSelectionListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public void onPlotSelected(PlotModel plot) {
        Intent result = new Intent();
        // The caller reads the chosen plot from the "plot_id" extra.
        result.putExtra("plot_id", plot.getId());
        setResult(3, result);
        finish();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<DatasetGridPair> loader, DatasetGridPair data) {
        showData(loader, data);
    }

    @NonNull
    @Override
    public Loader<DatasetGridPair> onCreateLoader(int id, Bundle args) {
        Intent intent = this.getIntent();
        // A missing dataset_id falls back to 0; the loader id and args bundle are not read here.
        int datasetId = intent.getIntExtra("dataset_id", 0);
        ArrayList<String> dimensionIds = intent.getStringArrayListExtra("dimension_ids");
        return new PlotDataLoader(this, datasetId, dimensionIds);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<DatasetGridPair> loader) {

    }

    @Override
    protected void configure(ActivityConfig config) {
        config.layoutId = R.layout.trials_activity_plot_grid;
        config.displayHomeAsUp = false;
    }


    public void showData(Loader<DatasetGridPair> loader, DatasetGridPair data) {
        // Only the first site is checked: an empty list, or a first site with no site dimension,
        // hides the tabs.
        boolean hasMultipleSites = !data.getData().getSites().isEmpty() &&
                data.getData().getSites().get(0).getSite() != null;

        if (hasMultipleSites) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        PlotPagerAdapter adapter = (PlotPagerAdapter) viewPager.getAdapter();
        // The adapter is set in onCreate before the loader is started, so it is there when data
        // arrives.
        if (adapter != null) {
            adapter.setData(data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.plot_selection_title);

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(new PlotPagerAdapter(this, this));
        // Started after the pager adapter is installed, since showData passes the result to that
        // adapter.
        getSupportLoaderManager().initLoader(1, null, this);
    }
}
