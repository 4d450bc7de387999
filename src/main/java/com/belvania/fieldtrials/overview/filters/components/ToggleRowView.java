/*
 * Clickable white list row with a label and a check mark. bind sets the text and the checked look,
 * and a tap on the row runs the action last given to setOnToggle, if any.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvania.fieldtrials.utils.ViewUtils;

import com.belvania.fieldtrials.R;

public class ToggleRowView extends LinearLayout {
   TextView label;
   View checkMark;
   /**
    * Null until setOnToggle is called; taps are ignored until then.
    */
   private Runnable onToggle;

   public ToggleRowView(final Context context, final AttributeSet attrs) {
      super(context, attrs);

      setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      setGravity(Gravity.CENTER_VERTICAL);
      setBackgroundResource(android.R.color.white);
      setClickable(true);
      setFocusable(true);

      inflate(context, R.layout.view_toggle_row, this);

      label = findViewById(R.id.view_toggle_row_row_label);
      checkMark = findViewById(R.id.view_toggle_row_check_mark);


      setOnClickListener(this::onRowClicked);
   }

   private void onRowClicked(final View view) {
      if (onToggle != null) {
         onToggle.run();
      }
   }

   public void bind(final String name, final boolean checked) {
      label.setText(name);
      ViewUtils.setVisible(checkMark, checked);
      // Both branches set mark visibility, typeface and color, so a reused row never keeps the
      // look of its previous entry: checked rows show the mark and bold primary-colored text,
      // unchecked rows hide it and use normal black text.
      if (checked) {
         label.setTypeface(null, Typeface.BOLD);
         label.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
      } else {
         label.setTypeface(null, Typeface.NORMAL);
         label.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
      }
   }

   public void setOnToggle(final Runnable onToggle) {
      this.onToggle = onToggle;
   }
}
