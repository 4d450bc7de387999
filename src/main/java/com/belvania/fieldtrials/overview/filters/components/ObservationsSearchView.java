/*
 * Screen for searching and picking observations, driven by ObservationsSearchPresenter. The search
 * field forwards every text change to the presenter, which updates the shared filters and calls
 * update, and update pushes the term and the filters into the list adapter. The adapter lays the
 * list out as an optional "selected" block followed by a "list" block, each preceded by a title
 * row, and turns list positions back into indexes within each block for binding and toggling.
 * attach must run before the user can type, because text changes reach the presenter without a
 * null check.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.overview.filters.model.OverviewFilters;
import com.belvania.fieldtrials.overview.views.SpacingDecoration;
import com.belvania.fieldtrials.utils.SingleViewHolder;
import com.belvania.fieldtrials.utils.UnitUtils;

public class ObservationsSearchView extends LinearLayout {
    private ObservationsSearchPresenter presenter;
    private final AppBarView appBar;
    private final EditText searchTerm;
    private final RecyclerView list;

    public ObservationsSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The grey background shows in the 2 dp gaps between the white rows added by the
        // decoration below.
        setBackgroundResource(R.color.grey_100);

        inflate(context, R.layout.view_list_search, this);

        appBar = findViewById(R.id.app_bar);
        searchTerm = findViewById(R.id.search_term);
        searchTerm.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Also fires when update itself sets the text; the presenter ignores a term equal
                // to the one it already holds, which ends the round trip.
                onSearchTermChanged(s);
            }
        });
        list = findViewById(R.id.list);
        findViewById(R.id.confirm).setOnClickListener(view -> onConfirm());

        appBar.setTitle(R.string.observations);
        searchTerm.setHint(R.string.search_observations);
        list.setAdapter(new Adapter());
        list.setLayoutManager(new LinearLayoutManager(context));
        // Vertical gap only, giving the 2 dp separation between rows.
        list.addItemDecoration(new SpacingDecoration(0, (int) UnitUtils.dpToPx(2)));
    }

    void attach(ObservationsSearchPresenter presenter, AppBarPresenter appPresenter) {
        this.presenter = presenter;
        appBar.attach(appPresenter);
    }

    void update(OverviewFilters filters) {
        // Only differing text is written, so the cursor is not reset while typing and no redundant
        // change is sent back to the presenter.
        if (!filters.getMMSearchTerm().equals(searchTerm.getText().toString())) {
            searchTerm.setText(filters.getMMSearchTerm());
        }

        // Null only if the adapter set in the constructor has been replaced.
        Adapter adapter = (Adapter) list.getAdapter();
        if (adapter != null) {
            adapter.update(filters);
        }
    }

    void onSearchTermChanged(CharSequence text) {
        presenter.onSearchTermChanged(text.toString());
    }

    void onConfirm() {
        if (presenter != null) {
            presenter.onConfirm();
        }
    }

    /**
     * Row layout with S selected and N searchable entries: if S is 0 there are N + 1 rows, a title
     * at 0 and entries at 1..N; otherwise S + N + 2 rows, a title at 0, selected entries at 1..S,
     * a second title at S + 1 and searchable entries from S + 2.
     */
    private class Adapter extends RecyclerView.Adapter<SingleViewHolder> {
        private static final int TITLE_ROW = 0;
        private static final int ITEM_ROW = 1;
        private OverviewFilters filters;

        void update(OverviewFilters filters) {
            this.filters = filters;
            // The filters object is mutated in place, so nothing finer-grained can be worked out;
            // every row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // With S = 2 the titles are at positions 0 and 3; with S = 0 the guard keeps position
            // 1 from being taken for a second title.
            if (position == 0 || (
                    filters.countSelectedMMs() > 0 && filters.countSelectedMMs() + 1 == position
            )) {
                return TITLE_ROW;
            }

            return ITEM_ROW;
        }

        @Override
        public SingleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == TITLE_ROW) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_observations_search_title, parent, false);
            } else {
                view = new ObservationsSearchSelectionView(parent.getContext(), null);
            }
            return new SingleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder holder, int position) {
            // Selected for position < selectedMMs.size + 1
            // selectable for remaining positions
            boolean selectable = filters.countSelectedMMs() == 0 || position > filters.countSelectedMMs();

            // At position 0 with S greater than 0, selectable is false and the title reads
            // "selected"; at S + 1, or at 0 when S is 0, it reads "list".
            if (getItemViewType(position) == TITLE_ROW) {
                // No top padding for the first title
                int paddingTop = position == 0 ? 0 : 39;
                holder.itemView.setPadding(
                        0,
                        (int) UnitUtils.dpToPx(paddingTop),
                        0,
                        (int) UnitUtils.dpToPx(10)
                );
                ((TextView) holder.itemView).setText(selectable ? R.string.list : R.string.selected);
            } else {
                int idx;
                // Example with S = 2: position 4, the first searchable row, gives 4 - 2 - 2 = 0;
                // with S = 0, position 1 gives 0.
                if (filters.countSelectedMMs() > 0 && selectable) {
                    idx = position - filters.countSelectedMMs() - 2;
                } else {
                    idx = position - 1;
                }

                ObservationsSearchSelectionView view = (ObservationsSearchSelectionView) holder.itemView;
                if (selectable) {
                    view.update(filters.selectableMM(idx), filters.isSelectableMMSelected(idx));
                } else {
                    view.update(filters.selectedMM(idx), true);
                }
                // The lambda captures idx and selectable from this bind; rebinding after every
                // change replaces it, so a tap never uses stale indexes.
                view.setOnToggle(() -> {
                    if (presenter == null) {
                        return;
                    }
                    if (selectable) {
                        presenter.onToggleSelectable(idx);
                    } else {
                        presenter.onToggleSelected(idx);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Null until the first update, so the list stays empty before present() has run.
            if (filters == null) {
                return 0;
            }

            if (filters.countSelectedMMs() == 0) {
                return filters.countSelectableMMs() + 1;
            }

            return filters.countSelectedMMs() + filters.countSelectableMMs() + 2;
        }
    }
}
