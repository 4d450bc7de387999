/*
 * Adapter that shows the model's visible measurement items as expandable rows. Each row is a
 * MeasurementCollectionView that is filled with widget rows once, when the view is created.
 * updateData replaces the model and the source items, and refreshItems keeps only the items the
 * model reports as visible. Click handlers find the row's item by adapter position at click time
 * and change the model before they change the adapter list. Expansion state lives in the model, so
 * a rebind restores it, and payload objects refresh one part of a row without a full rebind.
 */
package app.photos;

import com.belvania.fieldtrials.views.adapters.RecyclerArrayAdapter;

import app.measurement.items.PlotEditorState;
import app.measurement.items.MeasurementItem;

import com.belvania.fieldtrials.utils.Callback;
import app.messages.android.DateConverter;
import com.belvania.fieldtrials.utils.ViewUtils;

import app.models.FactModel;

import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.views.widgets.measurement.MeasurementCollectionView;
import com.belvania.fieldtrials.views.widgets.measurement.WidgetEntry;
import com.belvania.fieldtrials.views.widgets.measurement.WidgetFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * One row per visible MeasurementItem of the PlotEditorState. Each row view is a
 * MeasurementCollectionView carrying widget rows.
 */
class MeasurementAdapter extends RecyclerArrayAdapter {

    /**
     * Caches the row's subviews; the layout root must itself be a MeasurementCollectionView
     * because the constructor casts it.
     */
    static class ViewHolder extends RecyclerArrayAdapter.ViewHolder {
        private final MeasurementCollectionView mCollectionView;
        ViewGroup container;
        TextView titleView;
        TextView subtitleView;
        TextView dateView;
        ImageButton editButton;
        ImageButton deleteButton;
        ImageButton shareButton;
        ImageButton expandButton;
        ViewGroup detailsContainer;
        ViewGroup extrasContainer;
        View divider;
        ViewGroup footerContainer;

        ViewHolder(View v, boolean showDate) {
            super(v);
            mCollectionView = (MeasurementCollectionView) v;
            container = v.findViewById(R.id.container);
            titleView = v.findViewById(R.id.title);
            subtitleView = v.findViewById(R.id.subtitle);
            dateView = v.findViewById(R.id.date);
            editButton = v.findViewById(R.id.edit);
            deleteButton = v.findViewById(R.id.delete);
            shareButton = v.findViewById(R.id.share);
            expandButton = v.findViewById(R.id.expand);
            detailsContainer = v.findViewById(R.id.details);
            extrasContainer = v.findViewById(R.id.extras);
            divider = v.findViewById(R.id.divider);
            footerContainer = v.findViewById(R.id.footer);
            // createHolder passes true here only when the model reports the dataset as editable.
            if (showDate) {
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }
        }

        static MeasurementCollectionView getCollectionView(ViewHolder holder) {
            return holder.mCollectionView;
        }

        void bind(PlotEditorState model, MeasurementItem item) {
            titleView.setText(model.getTitle(item));
            List<String> measurementLabels = model.getDimensionLabels(item);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Joins the labels with commas and no trailing separator, so ["Height", "Width"]
            // becomes "Height, Width".
            for (int i = 0; i < measurementLabels.size(); i++) {
                builder.append(measurementLabels.get(i));
                if (i < measurementLabels.size() - 1) {
                    builder.append(", ");
                }
            }
            SpannableString labelContent = SpannableString.valueOf(builder);
            // An empty label list gives empty text, and the subtitle is then hidden.
            if (!TextUtils.isEmpty(labelContent)) {
                subtitleView.setText(labelContent);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
            // Delete is enabled only for draft items, but share and delete are shown only when the
            // model allows editing, so a non-draft row in an editable model shows a disabled
            // delete button.
            boolean allowDelete = item.isDraft();
            ViewUtils.setEnabled(deleteButton, allowDelete);
            ViewUtils.setVisible(shareButton, model.canEdit());
            ViewUtils.setVisible(deleteButton, model.canEdit());
            setExpanded(model.isToggled(item));
        }

        /**
         * Shows or hides the details, extras, divider and footer together and switches the expand
         * icon to match.
         */
        void setExpanded(boolean expanded) {
            if (expanded) {
                detailsContainer.setVisibility(View.VISIBLE);
                extrasContainer.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.VISIBLE);
                expandButton.setImageResource(R.drawable.ic_collapse_white);
            } else {
                detailsContainer.setVisibility(View.GONE);
                extrasContainer.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);
                expandButton.setImageResource(R.drawable.ic_expand_white);
            }
        }
    }

    /**
     * Besides the measurement callbacks, the host receives location taps and deferred actions that
     * take effect only if it runs them.
     */
    interface ItemListener extends MeasurementCollectionView.MeasurementListener {

        void onLocationSelected(double lat, double lng);

        void onItemAction(Callback action);
    }

    /**
     * Replaced by updateData; every bind and click handler reads whichever model is current.
     */
    private PlotEditorState model;
    private final ItemListener listener;
    private final List measurementTypes;
    private final List units;
    private final Map colors;
    private final Map labels;
    /**
     * The unfiltered source collection; refreshItems builds the displayed list from it.
     */
    private Collection items;
    /**
     * Set only while the adapter is attached, so a duplicate does not scroll the list while the
     * adapter is detached.
     */
    private RecyclerView recyclerView;
    /**
     * Passed to WidgetFactory when each row's widgets are built.
     */
    private final Boolean editable;

    MeasurementAdapter(Context context, PlotEditorState model, Boolean editable, List measurementTypes, List units, Map colors, Map labels, ItemListener listener) {
        super(context, R.layout.measurement_collection_item, true);
        this.model = model;
        this.editable = editable;
        this.measurementTypes = measurementTypes;
        this.units = units;
        this.colors = colors;
        this.labels = labels;
        this.listener = listener;
    }

    @Override
    protected View createView(ViewGroup parent, int viewType) {
        // Widgets are added once for each created view, not on each bind, so a recycled row keeps
        // the widget rows it already has.
        MeasurementCollectionView view = (MeasurementCollectionView) super.createView(parent, viewType);
        view.setListener(listener);
        for (WidgetEntry entry : (List<WidgetEntry>) WidgetFactory.getInstance().createWidgets(parent.getContext(), editable, measurementTypes, units, colors, labels)) {
            view.addRow(entry);
        }
        return view;
    }

    @Override
    public void populateView(RecyclerArrayAdapter.ViewHolder holder, Object itemAt, List payloads) {
        bindItem((ViewHolder) holder, (MeasurementItem) itemAt, payloads);
    }

    @Override
    protected ViewHolder createHolder(View view, int viewType) {
        ViewHolder viewHolder = new ViewHolder(view, this.model.isDatasetEditable());
        // Listeners are attached once per holder, and each one resolves its item from the holder's
        // adapter position at click time, so they stay correct after the holder is rebound to
        // another item.
        viewHolder.editButton.setOnClickListener((v) -> onLocateClicked(viewHolder, v));
        viewHolder.deleteButton.setOnClickListener((v) -> onDeleteClicked(viewHolder, v));
        viewHolder.shareButton.setOnClickListener((v) -> onDuplicateClicked(viewHolder, v));
        // The expand button and the whole container both toggle expansion.
        viewHolder.expandButton.setOnClickListener((v) -> onExpandClicked(viewHolder, v));
        viewHolder.container.setOnClickListener((v) -> onContainerClicked(viewHolder, v));
        return viewHolder;
    }

    /**
     * Returns the displayed position of the first item whose plot id equals id, skipping items
     * without a plot, or -1 when no item matches.
     */
    int indexOfItem(String id) {
        int index = 0;
        for (MeasurementItem item : (List<MeasurementItem>) this.getItems()) {
            if (item.getPlot() != null && item.getPlot().getId().equals(id)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The row number of the item shown at this position (the model's list may already have lost a
        // deleted item that this list still shows, or the other way round).
        String factId = ((MeasurementItem) getItem(position)).getFact().getId();
        // If the fact is missing from the model's list, indexOfFirst yields -1 and getRowNumber
        // receives -1.
        return model.getRowNumber(CollectionsKt.indexOfFirst(model.getItems(), (item) -> item.getFact().getId().equals(factId)));
    }

    /**
     * Runs when a row is recycled: if its attached item is highlighted, the highlight is cleared
     * and focus moves to the next widget.
     */
    public void unbindItem(ViewHolder holder) {
        MeasurementItem attachedItem = holder.getCollectionView(holder).getAttachedItem();
        if (attachedItem != null && model.isHighlighted(attachedItem)) {
            model.setHighlighted(attachedItem, false);
            holder.getCollectionView(holder).focusNextWidget();
        }
    }

    /**
     * An empty payload list means a full bind of the header and the widgets. Otherwise only the
     * parts named by the payloads are refreshed: every payload in the list is applied, and
     * unrecognised payloads change nothing.
     */
    public void bindItem(ViewHolder holderAt, MeasurementItem itemAt, List payloads) {
        if (payloads.isEmpty()) {
            holderAt.bind(model, itemAt);
            holderAt.getCollectionView(holderAt).bind(model, itemAt, model.getRegularDimensions(), units);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof ResetPayload) {
                    holderAt.getCollectionView(holderAt).refreshHeader();
                }
                if (payload instanceof ResumePayload) {
                    holderAt.getCollectionView(holderAt).refreshDateWidgets();
                }
                if (payload instanceof IndexPayload) {
                    // The index is the value the pager passed to markAllAt.
                    holderAt.getCollectionView(holderAt).refreshSpinners(((IndexPayload) payload).index);
                }
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        this.unbindItem((ViewHolder) holder);
    }

    /**
     * Must run before refreshItems can work, because the filter reads the items stored here.
     */
    void updateData(PlotEditorState model, Collection items) {
        this.model = model;
        this.items = items;
        this.refreshItems();
    }

    void refreshItems() {
        // Copies the filtered items into a new list, so changes to the source collection appear
        // only after the next refresh; for example, 5 items with 2 hidden by the model give 3
        // rows.
        setItems(CollectionsKt.toList(CollectionsKt.filter(items, (item) -> this.canDisplay((MeasurementItem) item))));
    }

    private boolean canDisplay(MeasurementItem item) {
        return model.isVisible(item);
    }

    private void onLocateClicked(ViewHolder holder, View v) {
        if (holder.getAdapterPosition() == -1) {
            return;
        }
        MeasurementItem item = (MeasurementItem) getItem(holder.getAdapterPosition());
        FactModel event = item.getFact();
        // The location validity time is converted only when it is present; if no point is built
        // (null), nothing is reported.
        GeoJSONPoint geoPoint = GeoJSONPoint.fromParts(
                event.getLatitude(), event.getLongitude(), event.getAltitude(),
                event.getHorizontalAccuracy(), event.getVerticalAccuracy(),
                event.getLocationValidUntil() == null ? null : DateConverter.fromInstant(event.getLocationValidUntil()));
        if (geoPoint == null) {
            return;
        }
        // GeoJSON stores coordinates as [longitude, latitude]
        listener.onLocationSelected(geoPoint.coordinates.get(1).doubleValue(), geoPoint.coordinates.get(0).doubleValue());
    }

    /**
     * Deletes from the model before removing the row so that the model and the displayed list stay
     * in step.
     */
    private void removeItemAt(MeasurementItem item, int position) {
        model.deleteItem(item);
        removeItem(position);
    }

    /**
     * A -1 position is ignored. Items that are not ready are removed only when the listener runs
     * the callback, using the item's position at that time. Ready items are removed at once only
     * when editable.
     */
    private void onDeleteClicked(ViewHolder holder, View v) {
        int index = holder.getAdapterPosition();
        if (index != -1) {
            MeasurementItem item = (MeasurementItem) getItem(index);
            if (!model.isComplete(item)) {
                // The callback can run after other rows were added or removed, so it looks the
                // item up again with indexOf instead of reusing index; -1 means the item is
                // already gone.
                listener.onItemAction(() -> {
                    int current = getItems().indexOf(item);
                    if (current != -1) {
                        removeItemAt(item, current);
                    }
                });
            } else if (model.canSave(item)) {
                // Complete items are removed at once, so the click-time position is still valid.
                model.deleteItem(item);
                removeItem(index);
            }
        }
    }

    private void onDuplicateClicked(ViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        if (position == -1) {
            return;
        }
        MeasurementItem item = (MeasurementItem) getItem(position);
        // The copy goes directly below the original: duplicating position 3 inserts at 4 and
        // scrolls to 4.
        int index = position + 1;
        insertItem(index, model.duplicate(item));
        if (recyclerView != null) {
            recyclerView.scrollToPosition(index);
        }
    }

    private void onExpandClicked(ViewHolder holder, View v) {
        if (holder.getAdapterPosition() == -1) {
            return;
        }
        MeasurementItem item = (MeasurementItem) getItem(holder.getAdapterPosition());
        applyItemState(item, holder);
    }

    private void onContainerClicked(ViewHolder holder, View v) {
        if (holder.getAdapterPosition() == -1) {
            return;
        }
        MeasurementItem item = (MeasurementItem) getItem(holder.getAdapterPosition());
        applyItemState(item, holder);
    }

    /**
     * The toggle is stored in the model, so bind restores the same expansion when the row is
     * rebound.
     */
    private void applyItemState(MeasurementItem item, ViewHolder holder) {
        this.model.toggle(item);
        holder.setExpanded(model.isToggled(item));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * Payload that makes bindItem refresh only the spinners, with the index to apply.
     */
    static class IndexPayload {
        int index;

        IndexPayload(int index) {
            this.index = index;
        }
    }

    /**
     * Payload that makes bindItem refresh only the row header.
     */
    static class ResetPayload {}

    /**
     * Payload that makes bindItem refresh only the date widgets.
     */
    static class ResumePayload {
    }
}
