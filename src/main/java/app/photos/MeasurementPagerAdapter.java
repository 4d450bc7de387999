/*
 * Pager with a single page (getCount returns 1) whose RecyclerView lists the model's measurement
 * items through a MeasurementAdapter. The page's adapter and list are kept in per-page arrays from
 * instantiateItem until destroyItem, and the methods that reach the adapters skip empty slots. The
 * first visible row is written to the model on each scroll and read back from the model's index
 * flow when the page is built, so a rebuilt page returns to the same row. setModel and
 * getItemPosition work together to rebuild pages that have no adapter.
 */
package app.photos;

import app.measurement.items.PlotEditorState;
import app.measurement.items.MeasurementItem;

import app.media.FileManager;

import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;

import java.io.File;

class MeasurementPagerAdapter extends PagerAdapter {

    private PlotEditorState model;
    private MeasurementAdapter.ItemListener listener;
    private MeasurementAdapter[] pageAdapters;
    private RecyclerView[] pageRecyclerViews;

    MeasurementPagerAdapter(PlotEditorState model, MeasurementAdapter.ItemListener listener) {
        this.model = model;
        this.listener = listener;
        // The arrays are sized from getCount, which reads no fields, so it can run before the
        // model is used.
        this.pageAdapters = new MeasurementAdapter[getCount()];
        this.pageRecyclerViews = new RecyclerView[getCount()];
    }

    /**
     * A negative index, such as the -1 that indexOfItem returns for no match, is ignored.
     */
    private void scrollPageTo(int page, int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) pageRecyclerViews[page].getLayoutManager();
        layoutManager.scrollToPositionWithOffset(itemIndex, 0);
    }

    static PlotEditorState getModel(MeasurementPagerAdapter adapter) {
        return adapter.model;
    }

    /**
     * Page 0 is current only while a model with measurements exists; otherwise -1 matches no page,
     * so no adapter is built and no title is shown.
     */
    private int currentPageIndex() {
        if (this.model != null && this.model.hasMeasurements()) {
            return 0;
        } else {
            return -1;
        }
    }

    private boolean isInvalidPage(int page) {
        return page < 0 || page >= getCount() || pageAdapters[page] == null || pageRecyclerViews[page] == null;
    }

    /**
     * Rebinds the row whose fact id matches itemId; the list does not move.
     */
    void scrollToItemId(int page, String itemId) {
        if (page >= pageAdapters.length) {
            return;
        }
        MeasurementAdapter adapter = pageAdapters[page];
        if (adapter != null) {
            int index = CollectionsKt.indexOfFirst(adapter.getItems(), (item -> {
                return itemId.equals(((MeasurementItem) item).getFact().getId());
            }));
            if (index >= 0) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    void refreshAll() {
        for (MeasurementAdapter adapter : pageAdapters) {
            if (adapter != null) {
                // No payload is passed, so every row gets a full bind.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        }
    }

    void clearAll() {
        for (MeasurementAdapter adapter : pageAdapters) {
            if (adapter != null) {
                // ResumePayload makes each row refresh only its date widgets.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), new MeasurementAdapter.ResumePayload());
            }
        }
    }

    void markAllAt(int indexToSet) {
        for (MeasurementAdapter adapter : pageAdapters) {
            if (adapter != null) {
                // Each row passes indexToSet on to its spinners.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), new MeasurementAdapter.IndexPayload(indexToSet));
            }
        }
    }

    void hideAll() {
        for (MeasurementAdapter adapter : pageAdapters) {
            if (adapter != null) {
                // ResetPayload makes each row refresh only its header.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), new MeasurementAdapter.ResetPayload());
            }
        }
    }

    void reloadAll() {
        for (MeasurementAdapter adapter : pageAdapters) {
            if (adapter != null) {
                // Filters each adapter's stored items by visibility again, without replacing the
                // model.
                adapter.refreshItems();
            }
        }
    }

    /**
     * Matches by plot id, unlike scrollToItemId, and moves the list so that this row sits at the
     * top.
     */
    void scrollToItem(int page, String itemId) {
        if (isInvalidPage(page)) {
            return;
        }
        int itemIndex = pageAdapters[page].indexOfItem(itemId);
        scrollPageTo(page, itemIndex);
    }

    /**
     * Only the adapter of the current page gets the new model and items. Other slots keep theirs;
     * pages without an adapter are instantiated again (see getItemPosition), so a page shown while
     * the model had no measurements gets its list once it has.
     */
    void setModel(PlotEditorState model) {
        this.model = model;
        int page = 0;
        for (MeasurementAdapter adapter : pageAdapters) {
            if (adapter != null && page == currentPageIndex()) {
                adapter.updateData(model, model.getItems());
            }
            page++;
        }
        // Makes the pager call getItemPosition for each page, so slots without an adapter are
        // rebuilt.
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // The tag holds the page position that instantiateItem set.
        int position = (Integer) ((View) object).getTag();
        // POSITION_NONE makes the ViewPager destroy this page and instantiate it again.
        return pageAdapters[position] == null ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Clearing both slots keeps later calls from reaching a page that no longer exists.
        pageAdapters[position] = null;
        pageRecyclerViews[position] = null;
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == currentPageIndex()) {
            // Only the current page gets a title; any other position gets an empty string.
            return FieldTrialsApplication.getAppContext().getString(R.string.dataset_tab_title);
        } else {
            return "";
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; the view is added to the container at index 0 further down.
        View view = inflater.inflate(R.layout.measurement_viewpager_page, null);
        view.setTag(position);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_list);
        TextView emptyView = view.findViewById(R.id.empty_view);
        // An adapter is built only for the current page, so without measurements the list has
        // none.
        if (position == currentPageIndex()) {
            MeasurementAdapter adapter = new MeasurementAdapter(
                    context, this.model, !this.model.canEdit(),
                    this.model.getRegularDimensions(),
                    this.model.getBrameTorList(),
                    this.model.getMeasurementGroups(),
                    this.model.getMeasurementOptions(),
                    this.listener
            );
            adapter.updateData(this.model, this.model.getItems());
            recyclerView.setAdapter(adapter);
            pageAdapters[position] = adapter;
        }
        container.addView(view, 0);
        pageRecyclerViews[position] = recyclerView;
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // The empty view is shown when there is no model or no saved position for this page; for
        // example, an index flow value of [4] puts row 4 at the top of page 0.
        if (this.model == null || position >= this.model.getIndexFlow().getValue().size()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            layoutManager.scrollToPositionWithOffset(this.model.getIndexFlow().getValue().get(position), 0);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Saves the first visible row and falls back to the last visible row when the
                // first is -1; if both are -1, -1 is saved.
                int firstIndex = layoutManager.findFirstVisibleItemPosition();
                if (firstIndex == -1) {
                    firstIndex = layoutManager.findLastVisibleItemPosition();
                }
                getModel(MeasurementPagerAdapter.this).setIndex(position, firstIndex);
            }
        });
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key.
        return view == object;
    }

    /**
     * Rebinds the first row that has an extra whose picture file equals photoPath, skipping extras
     * with an empty filename; File.equals compares path strings, so photoPath must be in the same
     * form as FileManager's paths.
     */
    void scrollToPhoto(int page, String photoPath) {
        if (page >= pageAdapters.length) {
            return;
        }
        MeasurementAdapter adapter = pageAdapters[page];
        if (adapter != null) {
            FileManager fileManager = FileManager.getInstance();
            File file = new File(photoPath);
            int index = CollectionsKt.indexOfFirst(adapter.getItems(), (item) -> {
                return CollectionsKt.any(((MeasurementItem) item).getExtras(), (extra) -> {
                    return !TextUtils.isEmpty(extra.getFilename()) && fileManager.pictureFile(extra.getFilename()).equals(file);
                });
            });
            if (index >= 0) {
                adapter.notifyItemChanged(index);
            }
        }
    }
}
