/*
 * Renders the site/visit selection screen as a ConstraintLayout: a search field, an exclude-done
 * switch, an add-site button, a RecyclerView of site header rows and visit rows, and a sticky
 * header that shows the site of the topmost visit. SiteSelectionPresenter pushes state in through
 * update() and updateSticky(). Text edits, switch toggles, clicks, scrolls and dialog results go
 * back to the presenter. attach() should run before the search text can change, because that
 * watcher calls the presenter without a null check, while the other listeners skip the call until
 * a presenter is attached. Rows bind by adapter position, so every click hands the presenter an
 * index into the SiteSelectionData last given to update().
 */
package com.belvania.fieldtrials.siteselection;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.DatePickerManager;
import com.belvania.fieldtrials.utils.SingleViewHolder;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.util.Date;
import java.util.Locale;

/**
 * this is the view component for the site/visit selection screen
 * its update() method provides the loaded data and renders everything accordingly
 * it also listens to UI events such as user clicks etc and based on the cases
 * either handles them at the view level (rendering related) or delegates them
 * to the presenter via the methods of the supplied presenter object
 **/
public class SiteSelectionView extends ConstraintLayout {

    /**
     * Set by attach() and null until then; the scroll, switch, button, row and date listeners
     * check it before forwarding.
     */
    private SiteSelectionPresenter presenter;

    private final EditText searchSite;
    private final View excludeDoneContainer;
    private final SwitchCompat excludeDoneSwitch;
    private final TextView excludeDoneLabel;
    private final Button addSite;
    private final RecyclerView list;
    /**
     * Views that update() hides or shows as one group, depending on whether there are scheduled
     * visits or site creation is allowed.
     */
    private final View[] actions;
    private final DatePickerManager datePickerManager;
    /**
     * Bound to the fixed sticky_header view rather than a recycled list row, so updateSticky() can
     * reuse HeaderHolder's site-row rendering.
     */
    private final HeaderHolder stickyHeader;


    public SiteSelectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_site_selection, this);
        setFocusableInTouchMode(true);
        setFocusable(true);
        searchSite = findViewById(R.id.search_site);
        excludeDoneContainer = findViewById(R.id.exclude_done_container);
        excludeDoneSwitch = findViewById(R.id.exclude_done_switch);
        excludeDoneLabel = findViewById(R.id.exclude_done_label);
        addSite = findViewById(R.id.add_site);
        View divider = findViewById(R.id.divider);
        list = findViewById(R.id.list);
        stickyHeader = new HeaderHolder(findViewById(R.id.sticky_header));
        // The divider is reached only through this array, so it takes the group's visibility.
        actions = new View[]{excludeDoneContainer, excludeDoneSwitch, excludeDoneLabel, addSite, divider};

        searchSite.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // This also fires when update() calls setText; presenter.onSearchSite returns early
            // when the text equals its current search, so syncing the field does not re-filter or
            // log a second event.
            @Override
            public void afterTextChanged(Editable s) {
                presenter.onSearchSite(s.toString());
            }
        });
        // The adapter starts without data, so getItemCount() returns 0 until update() supplies a
        // SiteSelectionData.
        list.setAdapter(new Adapter());
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Scrolling changes which row is the first fully visible one, so the sticky header is
            // recomputed on every scroll.
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (presenter != null) {
                    presenter.onScroll();
                }
            }
        });
        // update() calls setChecked only when the value differs, and onExcludeDoneChanged ignores
        // unchanged values, so programmatic syncing does not re-filter.
        excludeDoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (presenter != null) {
                presenter.onExcludeDoneChanged(isChecked);
            }
        });
        addSite.setOnClickListener((v) -> {
            if (presenter != null) {
                presenter.onCreateSite();
            }
        });

        // A picked date becomes confirmDate(date) and the cancel button, relabelled Skip in
        // showSelectDate, becomes confirmDate(null).
        datePickerManager = new DatePickerManager(this, this::onDateSelected, this::onDateSkip);
    }

    /**
     * initialize with the presenter obj
     */
    public void attach(SiteSelectionPresenter presenter) {
        // Only stores the reference; nothing is drawn until the presenter calls update().
        this.presenter = presenter;
    }

    /**
     * main render method: show/hide the exclude done switch, search field, add site button
     * and pass the data to the adapter to render the list
     */
    public void update(SiteSelectionData data, boolean excludeDone, String searchSite) {

        // The search field appears only when the data has at least one site.
        ViewUtils.setVisible(this.searchSite, data.hasSites());

        // Example: no scheduled visits and no site creation hides every action view. Otherwise all
        // are made visible first, and then the switch group and the button are refined below.
        if (!data.hasScheduledVisits() && !data.canCreateSite()) {
            for (View view : actions) {
                view.setVisibility(GONE);
            }
        } else {
            for (View view : actions) {
                view.setVisibility(VISIBLE);
            }
            ViewUtils.setVisible(excludeDoneContainer, data.hasScheduledVisits());
            ViewUtils.setVisible(excludeDoneSwitch, data.hasScheduledVisits());
            ViewUtils.setVisible(excludeDoneLabel, data.hasScheduledVisits());
            // show "add site" button
            if (data.canCreateSite()) {
                addSite.setVisibility(VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's layout space, so views constrained
                // to it keep their place.
                addSite.setVisibility(INVISIBLE);
            }

        }

        // Setting the switch only on a real difference avoids firing its listener for a value the
        // presenter already holds.
        if (excludeDone != excludeDoneSwitch.isChecked()) {
            excludeDoneSwitch.setChecked(excludeDone);
        }

        // Comparing first avoids replacing the field's text, and so resetting its cursor, while
        // the user is typing the same search.
        if (!searchSite.equals(this.searchSite.getText().toString())) {
            this.searchSite.setText(searchSite);
        }

        // The constructor installs an Adapter, so this cast matches; the null check only covers an
        // adapter that has been removed.
        Adapter adapter = (Adapter)list.getAdapter();
        if (adapter != null) {
            adapter.update(data);
        }
    }

    /**
     * update the view that shows the active sticky site header
     * (the site name when inside the visits list)
     */
    public void updateSticky(SiteSelectionData data) {
        // Hidden first, so any failed condition below leaves it hidden.
        stickyHeader.itemView.setVisibility(GONE);
        LinearLayoutManager layoutManager = (LinearLayoutManager)list.getLayoutManager();
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible; the upper bound also rejects a layout
            // position left over from a larger data set.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (
                    i > -1 && i < data.count() &&
                            // has headers
                            data.hasHeaders() &&
                            // and first item is a visit (not a site)
                            data.type(i).equals(SiteSelectionData.Type.ITEM)
            ) {
                // headerIndex maps a visit position to the position of its site header; -1 means
                // none, and the sticky header stays hidden.
                int index = data.headerIndex(i);
                if (index > -1) {
                    stickyHeader.update(data, index);
                    stickyHeader.itemView.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * shows the date picker dialog prepopulated with @param date
     */
    public void showSelectDate(Date date) {
        // The cancel button is relabelled Skip, and the dialog is dismissed when its host pauses
        // rather than being kept open.
        datePickerManager.show(date, datePickerDialog -> {
            datePickerDialog.setCancelText(R.string.skip);
            datePickerDialog.dismissOnPause(true);
        });
    }

    /**
     * callback from the date picker dialog to call back the presenter and populate the selected
     * date
     */
    private void onDateSelected(Date date) {
        if (presenter != null) {
            // The presenter runs its pending continuation (save the date, then select the site)
            // and clears it; with none pending, nothing happens.
            presenter.confirmDate(date);
        }
    }

    /**
     * callback from the date picker dialog in the case the user clicks on the skip button (implemented via cancel)
     */
    private void onDateSkip() {
        // Null tells the presenter to continue without a chosen date.
        if (presenter != null) {
            presenter.confirmDate(null);
        }
    }

    /**
     * shows a delete confirmation dialog
     * runs the runnable callback if the user continues with the delete
     */
    void showDeleteConfirm(Runnable next) {
        // The three message strings are joined with blank lines between them.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.confirm_deletion_title)
                .setMessage(String.format(Locale.getDefault(), "%s\n\n%s\n\n%s",
                        getContext().getString(R.string.visit_delete_message_1),
                        getContext().getString(R.string.visit_delete_message_2),
                        getContext().getString(R.string.visit_delete_message_3))
                )
                .setPositiveButton(R.string.delete_lowercase, (dialogInterface, i) -> {
                    // Runs only on the positive button; cancel has a null listener, so the dialog
                    // closes and the callback is dropped.
                    next.run();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private class Adapter extends RecyclerView.Adapter<SingleViewHolder> {

        /**
         * The latest snapshot from update(); it is replaced whole and the list is redrawn with
         * notifyDataSetChanged, with no diffing.
         */
        private SiteSelectionData data;


        void update(SiteSelectionData data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The Type's int value is used as the RecyclerView view type and is turned back into a
            // Type by fromInt in onCreateViewHolder.
            return data.type(position).value;
        }

        @NonNull
        @Override
        public SingleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            SiteSelectionData.Type type = SiteSelectionData.Type.fromInt(viewType);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any type other than HEADER gets the visit row layout.
            if (type.equals(SiteSelectionData.Type.HEADER)) {
                return new HeaderHolder(inflater.inflate(
                        R.layout.view_site_selection_section_header,
                        parent,
                        false
                ));
            } else {
                return new ItemHolder(inflater.inflate(
                        R.layout.view_site_selection_item,
                        parent,
                        false
                ));
            }
        }

        /**
         * Both holder classes implement Holder, so either row kind binds through the same update
         * call.
         */
        @Override
        public void onBindViewHolder(@NonNull SingleViewHolder holder, int position) {
            ((Holder)holder).update(data, position);
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.count();
        }
    }

    /**
     * A common bind method so the adapter needs no type switch when binding.
     */
    private interface Holder {
        void update(SiteSelectionData data, int position);
    }

    /**
     * this is the view holder that renders the visit rows
     */
    class ItemHolder extends SingleViewHolder implements Holder {

        private final TextView title;
        private final TextView subtitle;
        private final TextView counts;
        private final TextView status;
        private final View statusGap;
        private final ImageView options;

        ItemHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            counts = itemView.findViewById(R.id.counts);
            status = itemView.findViewById(R.id.status);
            statusGap = itemView.findViewById(R.id.status_gap);
            options = itemView.findViewById(R.id.options);
        }

        @Override
        public void update(SiteSelectionData data, int position) {
            title.setText(data.title(position));
            String subtitleString = data.subtitle(position);
            // A null subtitle removes the line instead of showing empty text.
            if (subtitleString == null) {
                subtitle.setVisibility(GONE);
            } else {
                subtitle.setVisibility(VISIBLE);
                subtitle.setText(subtitleString);
            }
            // The gap view goes away with the status text, so no stray spacing is left.
            if (data.status(position) == null) {
                status.setVisibility(GONE);
                statusGap.setVisibility(GONE);
            } else {
                status.setVisibility(VISIBLE);
                statusGap.setVisibility(VISIBLE);
                status.setText(data.status(position));
            }
            status.setTextColor(data.statusColor(position));
            // Counts show only when the total is above zero, e.g. 3 of 5 reads "3/5"; with a total
            // of 0 the text is still set but hidden.
            ViewUtils.setVisible(counts, data.rowTotal(position) > 0);
            counts.setText(String.format(Locale.getDefault(), "%d/%d", data.rowTaken(position), data.rowTotal(position)));
            // The badge background comes from the row's data collection status.
            counts.setBackground(ContextCompat.getDrawable(SiteSelectionView.this.getContext(), data.dataCollectionStatus(position).backgroundResource()));

            // Listeners are reassigned on every bind because holders are recycled; each lambda
            // captures the position it was bound with.
            itemView.setOnClickListener((view) -> {
                if (presenter != null) {
                    presenter.onItemSelected(position);
                }
            });
            // A disabled options icon is drawn light grey; its click still reaches showPopup,
            // which returns without showing a menu.
            if (data.isOptionsEnabled(position)) {
                options.setColorFilter(Color.BLACK);
            } else {
                options.setColorFilter(Color.LTGRAY);
            }
            options.setOnClickListener((view -> showPopup(view, data, position)));
        }

        /**
         * shows a popup menu for one or  all of the the following actions
         * (mark completed, mark not completed, duplicate, delete) depending on the status of this visit
         */
        private void showPopup(View view, SiteSelectionData data, int position) {
            if (!data.isOptionsEnabled(position)) {
                return;
            }
            PopupMenu popup = new PopupMenu(getContext(), view);
            popup.getMenuInflater().inflate(R.menu.menu_visit_options, popup.getMenu());
            popup.getMenu().findItem(R.id.action_duplicate).setVisible(data.canDuplicate(position));
            popup.getMenu().findItem(R.id.action_delete).setVisible(data.canDelete(position));
            // Exactly one of mark completed or mark not completed is visible when completion can
            // be marked, chosen by the current marked state.
            popup.getMenu().findItem(R.id.action_mark_completed).setVisible(data.canMarkCompletion(position) && !data.isMarkedCompleted(position));
            popup.getMenu().findItem(R.id.action_mark_not_completed).setVisible(data.canMarkCompletion(position) && data.isMarkedCompleted(position));
            // A DONE collection status overrides the checks above and hides both completion
            // actions.
            if (data.dataCollectionStatus(position) == DataCollectionStatus.DONE) {
                popup.getMenu().findItem(R.id.action_mark_completed).setVisible(false);
                popup.getMenu().findItem(R.id.action_mark_not_completed).setVisible(false);
            }
            popup.setOnMenuItemClickListener((item) -> {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        presenter.onItemDelete(position);
                        break;
                    case R.id.action_duplicate:
                        presenter.onItemDuplicate(position);
                        break;
                    case R.id.action_mark_completed:
                        presenter.onItemMarkedCompleted(position);
                        break;
                    case R.id.action_mark_not_completed:
                        presenter.onItemMarkedNotCompleted(position);
                        break;
                }
                // Returning true consumes the click for every item, including ids not handled
                // above.
                return true;
            });
            popup.show();
        }
    }

    /**
     * this is the view holder for the site rows (the sites when in the first level)
     */
    class HeaderHolder extends SingleViewHolder implements Holder {

        private final TextView text;
        private final ImageView map;
        private final ImageView arrow;

        HeaderHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.text);
            map = itemView.findViewById(R.id.map);
            arrow = itemView.findViewById(R.id.arrow);
        }

        @Override
        public void update(SiteSelectionData data, int position) {
            text.setText(data.title(position));
            // The map icon shows only for sites with a location; the presenter also ignores clicks
            // when the location is null.
            map.setVisibility(data.siteHasLocation(position) ? VISIBLE : GONE);
            // The arrow points down for an expanded site and right for a collapsed one.
            if (data.isExpanded(position)) {
                arrow.setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
            } else {
                arrow.setImageResource(R.drawable.ic_keyboard_arrow_right_24dp);
            }
            // The arrow's visibility depends on data.hasCollapsedItems(), not on this row, so it
            // is shown or hidden on every header together.
            ViewUtils.setVisible(arrow, data.hasCollapsedItems());

            map.setOnClickListener((view) -> {
                if (presenter != null) {
                    presenter.onMapIconClicked(position);
                }
            });
            // For a header row, onItemSelected toggles that site's expansion and redraws the list.
            itemView.setOnClickListener((view) -> {
                if (presenter != null) {
                    presenter.onItemSelected(position);
                }
            });
        }
    }
}
