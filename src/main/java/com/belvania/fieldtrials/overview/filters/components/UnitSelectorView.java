package com.belvania.fieldtrials.overview.filters.components;

import app.valdalor.SpacingDecoration;

import app.trial.MeasurementFilterModel;

import app.messages.android.FilterViewHolder;
import com.belvania.fieldtrials.utils.UnitUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;

/**
 * Row showing a title and a horizontal list of unit buttons for one group of a
 * MeasurementFilterModel. bind sets the title from the group's name and gives the model and group
 * index to UnitAdapter. A button tap passes the option's model index through UnitAdapter to
 * notifySelected and then to the listener from setOnUnitSelected. Which button is highlighted
 * comes only from the model, so the highlight moves only after the model changes and bind runs
 * again.
 */
public class UnitSelectorView extends LinearLayout {
   RecyclerView unitList;
   private UnitAdapter adapter;
   TextView title;
   private androidx.core.util.Consumer<Integer> onUnitSelected;

   public UnitSelectorView(final Context context, final AttributeSet attrs) {
      super(context, attrs);

      // Fixed 35 dp height, so the row does not grow with its content.
      setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) UnitUtils.dpToPx(35)));
      setGravity(Gravity.CENTER_VERTICAL);
      setBackgroundResource(android.R.color.white);

      inflate(context, R.layout.view_unit_selector, this);

      title = findViewById(R.id.view_unit_selector_title);
      unitList = findViewById(R.id.view_unit_selector_unit_list);

      adapter = new UnitAdapter(context, this::notifySelected);

      // Reverse layout puts adapter position 0 at the far end; with the index mapping in
      // onBindViewHolder, options still read in model order.
      unitList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
      final int pad = (int) UnitUtils.dpToPx(12);
      unitList.addItemDecoration(new SpacingDecoration(pad, 0));
      unitList.setAdapter(adapter);
   }

   private void notifySelected(final int index) {
      if (onUnitSelected != null) {
         onUnitSelected.accept(index);
      }
   }

   /**
    * groupIndex must be a valid group in the model, since both the title and every button read
    * with it.
    */
   void bind(final MeasurementFilterModel settings, final int groupIndex) {
      title.setText(settings.getMatchNameAt(groupIndex));
      adapter.setData(settings, groupIndex);
   }

   void setOnUnitSelected(final androidx.core.util.Consumer<Integer> unitSelectListener) {
      onUnitSelected = unitSelectListener;
   }

   static class UnitAdapter extends RecyclerView.Adapter<FilterViewHolder> {
      private MeasurementFilterModel settings;
      private int groupIndex;
      private androidx.core.util.Consumer<Integer> onUnitClicked;
      /**
       * Text color used for buttons that are not selected, and the pill background for the
       * selected one; both are loaded once when the adapter is built.
       */
      private int selectedColor;
      private Drawable selectedBackground;

      UnitAdapter(final Context context, final androidx.core.util.Consumer<Integer> onClick) {
         selectedColor = ContextCompat.getColor(context, R.color.text_black);
         selectedBackground = ContextCompat.getDrawable(context, R.drawable.primary_pill);

         onUnitClicked = onClick;
      }

      @Override
      public int getItemCount() {
         // No model before setData, so the list stays empty.
         if (settings == null) {
            return 0;
         }

         return settings.getOptionCount(groupIndex);
      }

      @Override
      public FilterViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
         final View view = View.inflate(parent.getContext(), R.layout.item_unit, null);
         return new FilterViewHolder(view);
      }

      @Override
      public void onBindViewHolder(final FilterViewHolder holder, final int position) {
         // Items are listed in reverse order
         final int actualPosition = settings.getOptionCount(groupIndex) - position - 1;

         final Button button = (Button) holder.itemView;
         button.setText(settings.getOptionUnitCode(groupIndex, actualPosition));

         // Both branches set background and color, so a reused button loses a previous highlight.
         if (settings.isUnitSelected(groupIndex, actualPosition)) {
            button.setBackground(selectedBackground);
            button.setTextColor(Color.WHITE);
         } else {
            button.setBackground(null);
            button.setTextColor(selectedColor);
         }

         // Reports the model's option index, not the adapter position.
         button.setOnClickListener(v -> onItemClick(actualPosition, v));
      }

      private void onItemClick(final int position, final View view) {
         onUnitClicked.accept(position);
      }

      void setData(final MeasurementFilterModel model, final int index) {
         settings = model;
         groupIndex = index;
         // Every button is redrawn, since the group or its selection may have changed.
         notifyDataSetChanged();
      }
   }
}
