package app.valdalor;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.utils.ViewUtils;

/**
 * The row of a field whose value is chosen outside it (a date picker): title, the current value,
 * select, clear and next. Tapping the select icon or the underlined value runs onSelect.
 */
class FooterButtons {
    final TextView hint;
    final Button selectedValue;
    final ImageButton primaryButton;
    final ImageButton selectValue;
    final ImageButton clear;
    /**
     * Null until setCallback; clear and next taps are ignored until then.
     */
    private ObservationEditPresenter presenter;

    FooterButtons(View view, Runnable onSelect) {
        hint = view.findViewById(R.id.hint);
        primaryButton = view.findViewById(R.id.show_help);
        selectValue = view.findViewById(R.id.select_value);
        selectedValue = view.findViewById(R.id.selected_value);
        clear = view.findViewById(R.id.clear);
        selectedValue.setPaintFlags(selectedValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        selectValue.setOnClickListener(v -> onSelect.run());
        selectedValue.setOnClickListener(v -> onSelect.run());
        clear.setOnClickListener(v -> {
            if (presenter != null) {
                // Clearing stores null as the value.
                presenter.setText(null);
            }
        });
        view.findViewById(R.id.next).setOnClickListener(v -> {
            if (presenter != null) {
                presenter.focusNext();
            }
        });
    }

    void setCallback(ObservationEditPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Clear is shown only while there is a value; the value text is the picker prompt otherwise.
     */
    void bind(String currentValue, String title, @DrawableRes int icon) {
        hint.setText(title);
        selectValue.setImageResource(icon);
        ViewUtils.setVisible(clear, !TextUtils.isEmpty(currentValue));
        selectedValue.setText(currentValue);
    }
}
