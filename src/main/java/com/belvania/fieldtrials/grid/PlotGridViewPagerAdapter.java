/*
 * Pages through the sites of a PlotGridData, one page per SiteGridData, each holding a
 * RecyclerView grid driven by PlotGridAdapter. set swaps in a new result, and because every page
 * reports POSITION_NONE, all pages are rebuilt. The page object is the inflated view itself, which
 * is what destroyItem removes and what isViewFromObject compares.
 */
package com.belvania.fieldtrials.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.Dimension;

class PlotGridViewPagerAdapter extends PagerAdapter {

    private PlotGridData data;
    private Context context;
    private PlotGridAdapter.OnPlotSelectedListener listener;

    PlotGridViewPagerAdapter(Context context, PlotGridAdapter.OnPlotSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    void set(PlotGridData grids) {
        this.data = grids;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first set there is no data, so the pager shows no pages.
        if (data == null) return 0;
        return data.grids.length;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Existing pages are rebuilt on every set so none keeps an old grid.
        return POSITION_NONE;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        Dimension site = data.grids[position].site;
        // The single grid built when there is no site dimension has no site and gets an empty
        // title.
        if (site == null) return "";
        return site.name;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.site_plot_grid, null);

        View empty = view.findViewById(R.id.empty);
        RecyclerView grid = view.findViewById(R.id.grid);

        PlotGridData.SiteGridData siteGridData = data.grids[position];

        // A grid with no columns or no ranges, such as a site without plots, shows the empty view
        // instead.
        if (siteGridData.nColumns <= 0 || siteGridData.nRanges <= 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }

        grid.setHasFixedSize(true);
        grid.setAdapter(new PlotGridAdapter(siteGridData, listener));
        // The span count equals nColumns (at least one) so each row holds one range, matching the
        // adapter's position arithmetic.
        grid.setLayoutManager(new GridLayoutManager(context, Math.max(1, siteGridData.nColumns)));
        // PagerAdapter leaves adding pages to instantiateItem, so the view is attached to the
        // container here.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        return view == object;
    }

}
