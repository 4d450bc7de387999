/*
 * Filter screen made of an app bar, a search field and a list of the entries in a
 * MeasurementFilterModel. FilterPresenter attaches through bind and pushes the model through
 * render, which updates the search text and hands the model to the inner adapter. Typing, the back
 * button and row taps each call into the presenter, which changes the model and calls render
 * again. The adapter shows selected entries under one header and matching entries under a second;
 * with nothing selected, only the match header and its rows appear.
 */
package com.belvania.fieldtrials.overview.filters.components;

import app.valdalor.SpacingDecoration;

import app.messages.android.FilterViewHolder;
import com.belvania.fieldtrials.utils.UnitUtils;

import app.trial.MeasurementFilterModel;

import com.belvania.fieldtrials.appbar.AppBarPresenter;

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
import com.belvania.fieldtrials.appbar.AppBarView;

public class FiltersView extends LinearLayout {
   private final AppBarView appBar;

   private final EditText searchInput;

   private final RecyclerView list;
   private FilterPresenter presenter;

   public FiltersView(final Context context, final AttributeSet attrs) {
      super(context, attrs);

      setOrientation(VERTICAL);
      setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      setBackgroundResource(R.color.window_background);

      inflate(context, R.layout.view_filters, this);
      appBar = findViewById(R.id.view_filters_app_bar);

      searchInput = findViewById(R.id.view_filters_search_input);
      searchInput.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
         }

         @Override
         public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
         }

         @Override
         public void afterTextChanged(final Editable s) {
            onQueryChanged(s);
         }
      });

      list = findViewById(R.id.view_filters_list);

      // The back button lives in the app bar's inflated layout, so it is found from this view's
      // tree.
      findViewById(R.id.app_bar_main_back_button).setOnClickListener(this::onBackClicked);

      appBar.setTitle(R.string.filters_title);
      searchInput.setHint(R.string.filters_search_hint);

      list.setAdapter(new FilterAdapter());
      list.setLayoutManager(new LinearLayoutManager(context));
      list.addItemDecoration(new SpacingDecoration(0, (int) UnitUtils.dpToPx(2)));
   }

   private void onBackClicked(final View view) {
      goBack();
   }

   /**
    * Must run before any typing, since onQueryChanged calls the presenter directly.
    */
   void bind(final FilterPresenter filterPresenter, final AppBarPresenter appBarPresenter) {
      presenter = filterPresenter;
      appBar.setNavigationListener(appBarPresenter);
   }

   void goBack() {
      if (presenter != null) presenter.navigateBack();
   }

   void onQueryChanged(final CharSequence s) {
      presenter.setQuery(s.toString());
   }

   void render(final MeasurementFilterModel settings) {
      final String query = settings.getSearchTerm();

      // Writes only on a difference, so typing is not interrupted by a setText that would reset
      // the cursor, and the watcher's setQuery call sees an equal term and stops.
      if (!query.equals(searchInput.getText().toString())) {
         searchInput.setText(query);
      }

      final FilterAdapter adapter = (FilterAdapter) list.getAdapter();
      if (adapter != null) adapter.setSettings(settings);
   }

   private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {
      private MeasurementFilterModel settings;

      @Override
      public int getItemCount() {
         // Until render hands over a model, the list shows no rows.
         if (settings == null) return 0;

         // With S selected and M matches: S = 0 gives M + 1 rows (one header), else S + M + 2; for
         // example S = 2, M = 3 gives 7 rows.
         if (settings.getSelectedCount() == 0) {
            return settings.getMatchCount() + 1; // +1 for header
         }

         return settings.getSelectedCount() + settings.getMatchCount() + 2; // 2 headers
      }

      @Override
      public int getItemViewType(final int position) {
         final int selectedCount = settings.getSelectedCount();
         // Headers sit at position 0 and, when something is selected, at S + 1; with S = 2 that is
         // positions 0 and 3.
         if (position == 0 || (selectedCount > 0 && selectedCount + 1 == position)) {
            return 0;
         }

         return 1;
      }

      @Override
      public FilterViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
         final View view;
         if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_filter_header, parent, false);
         } else {
            view = new ToggleRowView(parent.getContext(), null);

         }

         return new FilterViewHolder(view);
      }

      @Override
      public void onBindViewHolder(final FilterViewHolder holder, final int position) {
         final int selectedCount = settings.getSelectedCount();
         // Positions after the selected block belong to the match section; this also makes the
         // header at S + 1 a match header and, when S > 0, the header at 0 a selected header.
         final boolean isMatchRow = selectedCount == 0 || position > selectedCount;

         if (getItemViewType(position) == 0) {
            // Only the second header gets a 39 dp gap above it to separate the two sections.
            final int topPadding = position == 0 ? 0 : 39;
            holder.itemView.setPadding(0, (int) UnitUtils.dpToPx(topPadding), 0, (int) UnitUtils.dpToPx(10));
            ((TextView) holder.itemView).setText(isMatchRow ? R.string.filters_header_group_by : R.string.filters_header_selected);
            return;
         }

         // Selected rows start at position 1, so index = position − 1; match rows start at S + 2,
         // so index = position − S − 2. With S = 2: positions 1, 2 give selected 0, 1 and
         // positions 4, 5, 6 give matches 0, 1, 2; with S = 0, position 1 gives match 0.
         final int index = selectedCount <= 0 || !isMatchRow ? (position - 1) : (position - selectedCount - 2);

         final ToggleRowView row = (ToggleRowView) holder.itemView;
         if (isMatchRow) {
            // A match row shows its check mark only if that match is also selected, while a
            // selected row is always checked.
            row.bind(settings.getMatchName(index), settings.isSelected(index));
         } else {
            row.bind(settings.getSelectedName(index), true);
         }

         // Reset on every bind because holders are reused at other positions and would otherwise
         // report a stale section or index.
         row.setOnToggle(() -> dispatchChange(isMatchRow, index));
      }

      private void dispatchChange(final boolean match, final int index) {
         if (presenter == null) return;
         if (match) presenter.setMinValue(index);
         else presenter.setMaxValue(index);
      }

      void setSettings(final MeasurementFilterModel newSettings) {
         settings = newSettings;
         // The whole list is redrawn, since counts, sections and checked states may all have
         // changed.
         notifyDataSetChanged();
      }
   }
}
