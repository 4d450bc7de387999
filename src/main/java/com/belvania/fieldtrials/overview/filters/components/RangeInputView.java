/*
 * Pair of min and max integer inputs with a remove button. Each edit in either field cancels the
 * pending emission and schedules a new one 300 ms after the latest edit. When that runs, both
 * fields are parsed, and if both hold integers a Range is passed to the consumer after min is
 * forced below max. The two watchers share one pendingUpdate, so typing in one field also cancels
 * an emission queued by the other. Each setListeners call adds another pair of watchers rather
 * than replacing the earlier ones.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Range;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

import androidx.core.util.Consumer;

public class RangeInputView extends LinearLayout {
    private final ImageButton removeButton;
    private final EditText minInput;
    private final EditText maxInput;
    /**
     * Milliseconds between the last edit and the emitted range.
     */
    private final int debounceDelay = 300;
    /**
     * The handler is bound to the looper of the thread that builds the view, and the delayed
     * emissions run there.
     */
    private final Handler handler = new Handler();
    private Runnable pendingUpdate;

    public RangeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.view_range_input, this);

        removeButton = findViewById(R.id.btn_remove);
        minInput = findViewById(R.id.edit_min);
        maxInput = findViewById(R.id.edit_max);
    }

    public void setListeners(@NonNull Runnable onRemove, @NonNull Consumer<Range<Integer>> onRangeChanged) {
        removeButton.setOnClickListener(view -> onRemove.run());
        minInput.addTextChangedListener(new TextWatcher() {
            private void emitRange(Editable text, Consumer<Range<Integer>> consumer) {
                minInput.setError(null);
                Integer min = null, max = null;
                try {
                    min = Integer.parseInt(minInput.getText().toString());
                } catch (NumberFormatException ignored) {
                    // Only the min field is flagged, for example when its text is empty; a max
                    // that fails to parse stops the emission silently.
                    minInput.setError(getResources().getString(R.string.invalid_value));
                }
                try {
                    max = Integer.parseInt(maxInput.getText().toString());
                } catch (NumberFormatException ignored) {}

                if (min != null && max != null) {
                    // When max is not above min, max is raised to min + 1, so min 10 and max 5
                    // emit [10, 11].
                    if (max <= min) max = min + 1;
                    Range<Integer> range = new Range<>(min, max);
                    consumer.accept(range);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This cancels the emission queued by the previous edit in either field.
                handler.removeCallbacks(pendingUpdate);
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Only the runnable posted by the latest edit is still pending when the delay
                // ends.
                pendingUpdate = () -> emitRange(s, onRangeChanged);
                handler.postDelayed(pendingUpdate, debounceDelay);
            }
        });
        maxInput.addTextChangedListener(new TextWatcher() {
            private void emitRange(Editable text, Consumer<Range<Integer>> consumer) {
                maxInput.setError(null);
                Integer min = null, max = null;
                try {
                    max = Integer.parseInt(text.toString());
                } catch (NumberFormatException ignored) {
                    maxInput.setError(getResources().getString(R.string.invalid_value));
                }
                try {
                    min = Integer.parseInt(minInput.getText().toString());
                } catch (NumberFormatException ignored) {}

                if (min != null && max != null) {
                    // Editing max pulls min down instead: min 8 and max 3 emit [2, 3], and min 5
                    // with max 0 emits [0, 0].
                    if (max <= min) min = max == 0 ? 0 : max - 1;
                    Range<Integer> range = new Range<>(min, max);
                    consumer.accept(range);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.removeCallbacks(pendingUpdate);
            }
            @Override
            public void afterTextChanged(Editable s) {
                pendingUpdate = () -> emitRange(s, onRangeChanged);
                handler.postDelayed(pendingUpdate, debounceDelay);
            }
        });
    }

    public void setRange(Integer min, Integer max) {
        String minText = min == null ? "" : min.toString();
        String maxText = max == null ? "" : max.toString();

        // setText fires the watchers and schedules an emission, so unchanged text is left alone. A
        // changed value is sent back to the consumer after the delay once listeners are set.
        if (!minInput.getText().toString().equals(minText)) {
            minInput.setText(minText);
        }
        if (!maxInput.getText().toString().equals(maxText)) {
            maxInput.setText(maxText);
        }
    }
}
