/*
 * Holds the controls of the external-selection row shared by the field views: a title hint, an
 * underlined value button, and select, clear, help and next buttons. The owning view supplies
 * onSelect, which both the select button and the value button run. Clear and next go straight to
 * the attached presenter; clear sets the text to null.
 */
package com.belvania.fieldtrials.overview.edit;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.utils.ViewUtils;

import app.valdalor.ObservationEditPresenter;

class ObservationEditExternalSelectionVH {

    TextView hint;
    Button selectedValue;
    ImageButton showHelp;
    ImageButton selectValue;
    ImageButton clear;

    private ObservationEditPresenter presenter;

    ObservationEditExternalSelectionVH(View view, Runnable onSelect) {
        hint = view.findViewById(R.id.hint);
        showHelp = view.findViewById(R.id.show_help);
        selectValue = view.findViewById(R.id.select_value);
        selectedValue = view.findViewById(R.id.selected_value);
        clear = view.findViewById(R.id.clear);

        // The underline makes the current value look tappable, since tapping it opens the
        // selection like the select button.
        selectedValue.setPaintFlags(selectedValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        selectValue.setOnClickListener(clicked -> onSelect.run());

        selectedValue.setOnClickListener(clicked -> onSelect.run());

        // Clear and next do nothing until attach has supplied a presenter.
        clear.setOnClickListener(clicked -> {
            if(presenter != null) {
                presenter.setText(null);
            }
        });

        view.findViewById(R.id.next)
                .setOnClickListener(clicked -> {
                    if(presenter != null) {
                        presenter.focusNext();
                    }
                });
    }

    void attach(ObservationEditPresenter presenter) {
        this.presenter = presenter;
    }

    void update(
            String currentValue,
            String title,
            @DrawableRes int addIcon) {
        // The field title goes into the hint view, and addIcon replaces the select button's image
        // on every update.
        hint.setText(title);
        selectValue.setImageResource(addIcon);
        ViewUtils.setVisible(clear, !TextUtils.isEmpty(currentValue));
        selectedValue.setText(currentValue);
    }
}
