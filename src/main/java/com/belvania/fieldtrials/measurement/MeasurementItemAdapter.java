/*
 * Binds measurement items to rows built around a MeasurementCollectionView, and shows only the
 * items that the current MeasurementAndPlotData reports as visible. Each row view gets its
 * measurement widgets once, when it is created. Each bind then either refreshes the whole row or,
 * when payload objects are passed, refreshes only the persistence state, the auto-fill dates or
 * the choices of one dimension meta. Row buttons look up their item when clicked, and route
 * deleting, copying, expanding and map opening through the item, the shared data object and the
 * Listener. setData must run before setVisibleItems, because the filter reads the stored
 * collection.
 */
package com.belvania.fieldtrials.measurement;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.utils.Callback;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.belvania.fieldtrials.views.adapters.RecyclerArrayAdapter;
import com.belvania.fieldtrials.views.widgets.measurement.MeasurementCollectionView;
import com.belvania.fieldtrials.views.widgets.measurement.MeasurementWidgetContainer;
import com.belvania.fieldtrials.views.widgets.measurement.MeasurementWidgetFactory;

import java.util.Collection;
import java.util.List;

class MeasurementItemAdapter extends RecyclerArrayAdapter<MeasurementItem,
                                                          MeasurementItemAdapter.MeasurementItemHolder> {

    /**
     * Callbacks the row buttons need beyond those of the collection view. For confirmDelete, the
     * item is deleted and its row removed only when the given callback is run.
     */
    interface Listener extends MeasurementCollectionView.Listener {
        void confirmDelete(Callback deleteCallback);
        void openExternalMap(double latitude, double longitude);
    }

    /**
     * ItemStatePayload and the two classes below are marker payloads passed with
     * notifyItemRangeChanged. In populateView, they choose a partial refresh instead of a full
     * rebind.
     */
    static class ItemStatePayload {}

    /**
     * Carries the id of the dimension meta whose choices changed, so a row refreshes only that
     * dimension.
     */
    static class ItemDimensionChoicesPayload {
        String dimensionMetaId;
        ItemDimensionChoicesPayload(String dimensionMetaId) {
            this.dimensionMetaId = dimensionMetaId;
        }
    }

    static class ItemAutoFillDatesPayload {}

    private final Listener listener;
    /**
     * Replaced on every setData call. Views created later build their widgets from whichever data
     * object is current.
     */
    private MeasurementAndPlotData data;
    private final List<DatasetDimensionMeta> freeDatasetDimensionMetas;
    private final List<BrameTor> measurementMetas;
    private RecyclerView recyclerView;
    /**
     * The full collection before visibility filtering. It stays null until setData is first
     * called.
     */
    private Collection<MeasurementItem> allItems;

    MeasurementItemAdapter(Context context,
                           MeasurementAndPlotData data,
                           List<DatasetDimensionMeta> freeDatasetDimensionMetas,
                           List<BrameTor> measurementMetas,
                           Listener listener) {

        // The layout is inflated by the superclass; createView casts the result to
        // MeasurementCollectionView, so the layout's root must be that view.
        super(context, R.layout.list_item_measurement, true);

        this.data = data;
        this.freeDatasetDimensionMetas = freeDatasetDimensionMetas;
        this.measurementMetas = measurementMetas;
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept only while attached and cleared on detach, so the add button scrolls only when a
        // RecyclerView is present.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * Swaps both the data and the item collection, then recomputes the visible rows from them.
     */
    void setData(MeasurementAndPlotData data, Collection<MeasurementItem> items) {
        this.data = data;
        this.allItems = items;
        setVisibleItems();
    }

    void setVisibleItems() {
        // Copies the filtered items into a new list, so later changes to allItems do not reach the
        // shown rows until this runs again. Throws if setData has not yet stored a collection.
        setItems(Lists.newArrayList(Iterables.filter(allItems, data::isVisible)));
    }

    /**
     * Scans the visible items in order and returns the first index whose plot has the given id, or
     * -1. Items without a plot still advance the index. For example, with items [no plot, plot A,
     * plot B], the id of plot B gives 2.
     */
    int getFirstPositionForPlot(String plotId) {
        int position = 0;
        for (MeasurementItem measurementItem : getItems()) {
            if (measurementItem.plot != null) {
                if (measurementItem.plot.getId().equals(plotId)) {
                    return position;
                }
            }
            position++;
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the data object rather than from the position, so a row keeps its id
        // when items are inserted or removed around it.
        return data.getStableId(getItem(position));
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        MeasurementCollectionView view = (MeasurementCollectionView) super.createView(parent, viewType);
        view.setListener(listener);

        // Widgets are built once per created view, not per bind. A reused view keeps the same
        // widget set and only has new values attached in populateView.
        for (MeasurementWidgetContainer widget : MeasurementWidgetFactory.getInstance().createWidgets(parent.getContext(),
                data.dataset.trial,
                freeDatasetDimensionMetas,
                measurementMetas,
                data.preferredUnitSystem,
                data.dataset.trial.unitSystem)) {

            view.addWidgetContainer(widget);
        }

        return view;
    }

    @Override
    protected MeasurementItemHolder createHolder(View view, int viewType) {
        // Whether the preview warning shows is fixed when the holder is created, from the trial at
        // that moment.
        MeasurementItemHolder holder = new MeasurementItemHolder(view, data.dataset.getTrial().isPreview());
        // Click listeners are set once per holder. Each one asks for the holder's current adapter
        // position, because the holder is rebound to different items over time.
        holder.viewLocationButton.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            MeasurementItem item = getItem(adapterPosition);
            GeoJSONPoint location = item.fact.getLocation();
            if (location == null) return;
            // GeoJSON stores coordinates as [longitude, latitude]
            listener.openExternalMap(location.coordinates.get(1).doubleValue(),
                    location.coordinates.get(0).doubleValue());
        });

        // Three cases. An item that needs asking is deleted only after the listener runs the
        // callback. Otherwise the item is deleted at once if canDelete allows it. If neither
        // applies, the click does nothing.
        holder.deleteMeasurementButton.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            MeasurementItem item = getItem(adapterPosition);
            if (!item.canDeleteWithoutAsking()) {
                // The callback removes the row at the position read at click time.
                listener.confirmDelete(() -> {
                    item.delete(data);
                    removeItem(adapterPosition);
                });
            } else if (item.canDelete()) {
                item.delete(data);
                removeItem(adapterPosition);
            }
        });

        // The item's copy is inserted directly below it. For example, a click on the row at
        // position 3 inserts the copy at 4 and scrolls there.
        holder.addMeasurementButton.setOnClickListener(v -> {
            MeasurementItem item = getItem(holder.getAdapterPosition());
            int newPosition = holder.getAdapterPosition() + 1;
            MeasurementItem copy = item.add(data);
            insertItem(newPosition, copy);
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(newPosition);
            }
        });

        holder.expandButton.setOnClickListener(v -> {
            MeasurementItem item = getItem(holder.getAdapterPosition());
            toggleExpanded(item, holder);
        });

        // The header and the expand button both toggle the same item, so either one can open or
        // close the row.
        holder.headerLayout.setOnClickListener(v -> {
            MeasurementItem item = getItem(holder.getAdapterPosition());
            toggleExpanded(item, holder);
        });

        return holder;
    }

    @Override
    public void populateView(MeasurementItemHolder holder, MeasurementItem item, List<Object> payloads) {
        // An empty payload list means a full bind: the header, the buttons and the widget values.
        if (payloads.isEmpty()) {
            holder.refreshUI(data, item);
            holder.view.attachItem(data, item, freeDatasetDimensionMetas, measurementMetas);
        } else {
            // Several payloads can be merged into one bind, so each one is checked on its own, and
            // more than one refresh can run.
            for (Object payload : payloads) {
                if (payload instanceof ItemStatePayload) {
                    holder.view.refreshPersistenceState();
                }
                if (payload instanceof ItemAutoFillDatesPayload) {
                    holder.view.refreshAutoFillDates();
                }
                if (payload instanceof ItemDimensionChoicesPayload) {
                    holder.view.refreshDimensionMetaChoices(((ItemDimensionChoicesPayload) payload).dimensionMetaId);
                }
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(MeasurementItemHolder holder) {
        MeasurementItem attachedItem = holder.view.getAttachedItem();
        // The flag is cleared before focusing, so focus moves only on the first attach after the
        // flag was set, not each time the row scrolls back into view.
        if (attachedItem != null && attachedItem.focusNext) {
            attachedItem.focusNext = false;
            holder.view.focusNext();
        }
    }

    private void toggleExpanded(MeasurementItem item, MeasurementItemHolder holder) {
        // The state is stored on the item, so refreshUI restores it when the row is bound again.
        item.expanded = !item.expanded;
        holder.setExpanded(item.expanded);
    }

    /**
     * Looks up the row's child views once and keeps them for later binds.
     */
    static class MeasurementItemHolder extends ViewHolder {

        private final MeasurementCollectionView view;
        ViewGroup headerLayout;
        TextView titleLabel;
        TextView subtitleLabel;
        TextView previewWarning;
        ImageButton viewLocationButton;
        ImageButton deleteMeasurementButton;
        ImageButton addMeasurementButton;
        ImageButton expandButton;
        ViewGroup contentLayout;
        ViewGroup extraLayout;
        View bottomDivider;
        ViewGroup bottomPanel;

        MeasurementItemHolder(View view, boolean isPreview) {
            super(view);
            this.view = (MeasurementCollectionView) view;
            headerLayout = (ViewGroup) view.findViewById(R.id.header_container);
            titleLabel = (TextView) view.findViewById(R.id.title);
            subtitleLabel = (TextView) view.findViewById(R.id.subtitle);
            previewWarning = (TextView) view.findViewById(R.id.preview_warning);
            viewLocationButton = (ImageButton) view.findViewById(R.id.button_view_location);
            deleteMeasurementButton = (ImageButton) view.findViewById(R.id.button_delete_measurement);
            addMeasurementButton = (ImageButton) view.findViewById(R.id.button_add_measurement);
            expandButton = (ImageButton) view.findViewById(R.id.button_expand);
            contentLayout = (ViewGroup) view.findViewById(R.id.content_container);
            extraLayout = (ViewGroup) view.findViewById(R.id.extra_container);
            bottomDivider = view.findViewById(R.id.bottom_divider);
            bottomPanel = (ViewGroup) view.findViewById(R.id.bottom_button_panel);

            // Only the warning's visibility depends on the preview flag.
            if (isPreview) {
                previewWarning.setVisibility(View.VISIBLE);
            } else {
                previewWarning.setVisibility(View.GONE);
            }
        }

        /**
         * Shows or hides the content, the extras, the divider and the bottom panel together, and
         * switches the expand button's icon to match.
         */
        void setExpanded(boolean expanded) {
            if (expanded) {
                contentLayout.setVisibility(View.VISIBLE);
                extraLayout.setVisibility(View.VISIBLE);
                bottomDivider.setVisibility(View.VISIBLE);
                bottomPanel.setVisibility(View.VISIBLE);
                expandButton.setImageResource(R.drawable.ic_expand_more_grey_700_24dp);
            } else {
                contentLayout.setVisibility(View.GONE);
                extraLayout.setVisibility(View.GONE);
                bottomDivider.setVisibility(View.GONE);
                bottomPanel.setVisibility(View.GONE);
                expandButton.setImageResource(R.drawable.ic_expand_less_grey_700_24dp);
            }
        }

        /**
         * Full refresh of the header and buttons for a bound item.
         */
        void refreshUI(MeasurementAndPlotData data, MeasurementItem item) {
            titleLabel.setText(item.getTitle(view.getContext()));
            SpannableString subtitle = item.getSubtitle();
            // TextUtils.isEmpty also treats null as empty, so a missing subtitle hides the label.
            if (!TextUtils.isEmpty(subtitle)) {
                subtitleLabel.setText(subtitle);
                subtitleLabel.setVisibility(View.VISIBLE);
            } else {
                subtitleLabel.setVisibility(View.GONE);
            }

            // Delete is enabled only when the item allows it and canDelete also agrees. Both add
            // and delete are shown only when the data allows adding facts.
            ViewUtils.setEnabled(deleteMeasurementButton, item.allowDelete && item.canDelete());
            ViewUtils.setVisible(addMeasurementButton, data.canAddFact());
            ViewUtils.setVisible(deleteMeasurementButton, data.canAddFact());

            setExpanded(item.expanded);
        }
    }

}
