/*
 * Compound view with a numeric text field and a remove button that report to callbacks supplied
 * through setCallback. Typing is debounced: each edit cancels the pending parse and schedules a
 * new one, so only the text standing after a quiet interval is parsed and passed on, or flagged as
 * invalid. setValue writes a value back into the field without retyping unchanged text.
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

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.R;

public class NumberInputView extends LinearLayout {
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the view, normally the UI thread.
     */
    private final Handler handler = new Handler();
    private final int delay = 300; //milliseconds
    private final EditText numberInput;
    private final ImageButton removeButton;
    /**
     * Holds the last scheduled parse so the next keystroke can cancel it before it runs.
     */
    private Runnable runnable;

    public NumberInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_number_input, this);
        removeButton = findViewById(R.id.remove_button);
        numberInput = findViewById(R.id.number_input);
    }

    /**
     * Each call adds another text watcher, while the remove button keeps only the last click
     * listener, so calling this twice makes every edit reach both value consumers.
     */
    public void setCallback(Runnable onDelete, Consumer<Integer> onValueChange) {
        removeButton.setOnClickListener(view -> onDelete.run());
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Cancelling here means a burst of keystrokes less than 300 ms apart yields a
                // single parse, built from the final text.
                handler.removeCallbacks(runnable);
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Captures the Editable itself, so the parse reads whatever the field holds when
                // it runs, not when it was scheduled.
                runnable = () -> {
                    numberInput.setError(null);
                    try {
                        // Text such as "", "-" or "12a", or a number outside the int range, throws
                        // and shows the error instead of calling the consumer.
                        Integer number = Integer.parseInt(editable.toString());
                        onValueChange.accept(number);
                    } catch (NumberFormatException e) {
                        numberInput.setError(getResources().getString(R.string.invalid_number));
                    }
                };
                handler.postDelayed(runnable, delay);
            }
        });
    }

    /**
     * A null value is shown as an empty field.
     */
    public void setValue(Integer value) {
        String s = value == null ? "" : value.toString();

        // Skipping identical text avoids firing the watcher and scheduling a parse that would only
        // report the value just set.
        if (!numberInput.getText().toString().equals(s)) {
            numberInput.setText(s);
        }

    }
}
