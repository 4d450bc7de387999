/*
 * Number input with a clear button that reports parsed integers only after typing pauses.
 * bindCallbacks wires the clear button to its callback and adds a watcher: each edit cancels the
 * queued parse and queues a new one 300 ms later. The parse clears any error, passes the integer
 * on success, or shows an error message when the text is not an integer. setValue writes text only
 * when it differs from what is shown.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belvania.fieldtrials.R;

public class NumberEditView extends LinearLayout {
   private final EditText input;
   private final ImageButton clearButton;
   private final Handler handler = new Handler();
   private final int debounceMillis = 300;
   /**
    * Last queued parse; kept so the next edit can cancel it.
    */
   private Runnable pendingUpdate;

   public NumberEditView(final Context context, final AttributeSet attrs) {
      super(context, attrs);

      inflate(context, R.layout.view_number_edit, this);

      clearButton = findViewById(R.id.view_number_edit_clear);
      input = findViewById(R.id.view_number_edit_input);
   }

   public void bindCallbacks(final Runnable onClear, final androidx.core.util.Consumer onChanged) {
      clearButton.setOnClickListener(v -> onClear.run());

      input.addTextChangedListener(new TextWatcher() {
         private void validate(final Editable editable, final androidx.core.util.Consumer consumer) {
            input.setError(null);

            try {
               // Empty or non-numeric text, or a number outside the int range, throws here, so
               // clearing the field shows the error and reports nothing.
               consumer.accept(Integer.parseInt(editable.toString()));
            } catch (final NumberFormatException e) {
               input.setError(getResources().getString(R.string.filter_number_edit_number_error));
            }
         }

         @Override
         public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Removing the previous parse before a new one is posted means that typing 1 then 2
            // within 300 ms parses only 12, once.
            handler.removeCallbacks(pendingUpdate);
         }

         @Override
         public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
         }

         @Override
         public void afterTextChanged(final Editable s) {
            // Debounce: the value is only parsed after typing pauses
            pendingUpdate = () -> validate(s, onChanged);
            handler.postDelayed(pendingUpdate, debounceMillis);
         }
      });
   }

   /**
    * Once bindCallbacks has run, text set here also passes through the watcher, so it is reported
    * after the same delay; null becomes empty text and therefore an error.
    */
   public void setValue(final Integer value) {
      final String s = value == null
             ? ""
             : value.toString();

      if (!input.getText().toString().equals(s)) {
         input.setText(s);
      }
   }
}
