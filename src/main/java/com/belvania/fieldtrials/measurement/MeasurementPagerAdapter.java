/*
 * Supplies the pages of a ViewPager, where each page is a RecyclerView list and only the main tab
 * gets a MeasurementItemAdapter. The two arrays hold, per tab position, the adapter and the list
 * of pages that currently exist. instantiateItem fills them and destroyItem clears them, so every
 * other method skips a page that is not created. The refresh methods send payloads to the item
 * adapters to select partial rebinds. The photo and result callbacks find and rebind one item.
 * Each page's scroll position is written into the shared data object, so a recreated page can
 * return to the same place.
 */
package com.belvania.fieldtrials.measurement;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.common.collect.Iterables;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import app.media.FileManager;

import java.io.File;
import java.util.UUID;

class MeasurementPagerAdapter extends PagerAdapter {

    private RecyclerView[] recyclerViews;
    private MeasurementItemAdapter[] recyclerAdapters;
    private MeasurementAndPlotData data;
    private MeasurementItemAdapter.Listener listener;

    /**
     * getCount returns 1, so both arrays have one slot.
     */
    MeasurementPagerAdapter(MeasurementAndPlotData data, MeasurementItemAdapter.Listener listener) {
        this.data = data;
        this.listener = listener;

        recyclerAdapters = new MeasurementItemAdapter[getCount()];
        recyclerViews = new RecyclerView[getCount()];
    }

    /**
     * The main tab is page 0 when the data has one. Otherwise it is -1, which matches no page.
     */
    private int getMainTabPosition() {
        if (data.hasMainTab()) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Only the main tab's adapter receives the new data together with the items that are not
     * rankings.
     */
    void setData(MeasurementAndPlotData data) {
        this.data = data;
        int position = 0;
        for (MeasurementItemAdapter adapter : recyclerAdapters) {
            if (adapter != null) {
                if (position == getMainTabPosition()) {
                    adapter.setData(data, data.nonRankingItems);
                }
            }
            position++;
        }
        // Pages without an item adapter are instantiated again (see getItemPosition), so a main
        // tab shown before the data had one gets its adapter now.
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // The tag holds the tab position set in instantiateItem.
        int tabPosition = (Integer) ((View) object).getTag();
        return recyclerAdapters[tabPosition] == null ? POSITION_NONE : POSITION_UNCHANGED;
    }

    void refreshAll() {
        for (MeasurementItemAdapter adapter : recyclerAdapters) {
            if (adapter != null) {
                // Without a payload, the item adapter does a full rebind of every row.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        }
    }

    /**
     * Refilters each existing adapter's rows against the current visibility rules, without
     * replacing the data.
     */
    void refreshVisibility() {
        for (MeasurementItemAdapter adapter : recyclerAdapters) {
            if (adapter != null) {
                adapter.setVisibleItems();
            }
        }
    }

    void refreshChoices(String dimensionMetaId) {
        for (MeasurementItemAdapter adapter : recyclerAdapters) {
            if (adapter != null) {
                // The payload makes each row refresh only the choices of this dimension meta.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(),
                        new MeasurementItemAdapter.ItemDimensionChoicesPayload(dimensionMetaId));
            }
        }
    }

    void refreshAutoFillDates() {
        for (MeasurementItemAdapter adapter : recyclerAdapters) {
            if (adapter != null) {
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(),
                        new MeasurementItemAdapter.ItemAutoFillDatesPayload());
            }
        }
    }

    void refreshItemsState() {
        for (MeasurementItemAdapter adapter : recyclerAdapters) {
            if (adapter != null) {
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(),
                        new MeasurementItemAdapter.ItemStatePayload());
            }
        }
    }

    void scrollToPlot(int rankingTabIndex, String plotId) {
        // Skips the call when the tab index is out of range, or when the page or its adapter does
        // not exist.
        if (invalidPosition(rankingTabIndex)) return;
        MeasurementItemAdapter adapter = recyclerAdapters[rankingTabIndex];
        int positionInRecycler = adapter.getFirstPositionForPlot(plotId);
        scrollTo(rankingTabIndex, positionInRecycler);
    }

    private boolean invalidPosition(int rankingTabIndex) {
        return rankingTabIndex < 0 || rankingTabIndex >= getCount() || recyclerAdapters[rankingTabIndex] == null || recyclerViews[rankingTabIndex] == null;
    }

    private void scrollTo(int tabPosition, int positionInRecycler) {
        // -1 means the plot has no visible row, so nothing scrolls. Otherwise, an offset of 0
        // places that row at the top of the list.
        if (positionInRecycler >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerViews[tabPosition].getLayoutManager();
            layoutManager.scrollToPositionWithOffset(positionInRecycler, 0);
        }
    }

    /**
     * position is a tab index. Only the first item with an extra whose picture file matches
     * imagePath is rebound.
     */
    void onPhotoCaptured(int position, String imagePath) {
        if (position >= recyclerAdapters.length) return;
        MeasurementItemAdapter adapter = recyclerAdapters[position];
        if (adapter == null) return;

        final FileManager fileManager = FileManager.getInstance();
        final File imageFile = new File(imagePath);

        int updatedPosition = Iterables.indexOf(adapter.getItems(),
                item -> Iterables.any(item.extras,
                        extra -> !TextUtils.isEmpty(extra.getFileName()) && fileManager.pictureFile(extra.getFileName()).equals(imageFile)));

        if (updatedPosition >= 0) {
            adapter.notifyItemChanged(updatedPosition);
        }
    }

    void onResult(int position, UUID ephemeralId) {
        if (position >= recyclerAdapters.length) return;
        MeasurementItemAdapter adapter = recyclerAdapters[position];
        if (adapter == null) return;
        // Rebinds the first item whose fact has this ephemeral id. ephemeralId must be non-null,
        // because equals is called on it.
        int updatedPosition = Iterables.indexOf(adapter.getItems(), item -> ephemeralId.equals(item.fact.getEphemeralID()));
        if (updatedPosition >= 0) {
            adapter.notifyItemChanged(updatedPosition);
        }
    }

    @Override
    public CharSequence getPageTitle(int tabPosition) {
        if (tabPosition == getMainTabPosition()) {
            // Only the main tab has a title.
            return FieldTrialsApplication.getInstance().getString(R.string.measurements);
        } else {
            return "";
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int tabPosition) {
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent. The view is added to the container below, at index 0.
        View view = inflater.inflate(R.layout.fragment_measurement_main_tab, null);
        // The tag lets getItemPosition map this view back to its tab.
        view.setTag(tabPosition);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.item_list);
        // Other tabs get a list with no adapter.
        if (tabPosition == getMainTabPosition()) {
            MeasurementItemAdapter adapter = new MeasurementItemAdapter(
                    context,
                    data,
                    data.dataset.getFreeDatasetDimensionMetas(null),
                    data.nonRankingMeasurementMetas,
                    listener);
            adapter.setData(data, data.nonRankingItems);
            recyclerView.setAdapter(adapter);
            recyclerAdapters[tabPosition] = adapter;
        }

        container.addView(view, 0);

        recyclerViews[tabPosition] = recyclerView;

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Restores the scroll position that was saved for this tab, so a recreated page opens
        // where it was left.
        layoutManager.scrollToPositionWithOffset(data.scrollingPositions[tabPosition], 0);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Falls back to the first partly visible row when no row fits fully, for example
                // when one row is taller than the list.
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (position == -1) {
                    position = layoutManager.findFirstVisibleItemPosition();
                }
                data.scrollingPositions[tabPosition] = position;
            }
        });

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Clearing the slots makes the refresh, scroll and callback methods skip this page until
        // it is created again.
        recyclerAdapters[position] = null;
        recyclerViews[position] = null;
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key.
        return view == object;
    }

}
