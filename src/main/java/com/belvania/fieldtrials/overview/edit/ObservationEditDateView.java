/*
 * Date field row on the shared external-selection layout. update takes the edit's parsed value as
 * currentDate and shows it formatted, or shows a "select a date" prompt when the value is not a
 * Date. Tapping opens the date picker at currentDate. The picked date is sent to the presenter as
 * text in DateUtils.DATE_DATE_FORMAT, or as null when the picker returns no date.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.DatePickerManager;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.utils.DateUtils;
import com.belvania.fieldtrials.utils.FormattingUtils;

import java.util.Date;

public class ObservationEditDateView extends LinearLayout implements ObservationEditWidget {

    ObservationEditPresenter presenter;

    private final DatePickerManager datePickerManager;
    private final ObservationEditExternalSelectionVH vh;
    private Date currentDate;

    public ObservationEditDateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_observation_edit_external_selection, this);

        vh = new ObservationEditExternalSelectionVH(this, this::onSelect);
        // onSelected is the picker's result callback.
        datePickerManager = new DatePickerManager(this, this::onSelected);
    }

    @Override
    public void attach(ObservationEditPresenter presenter) {
        this.presenter = presenter;
        this.vh.attach(presenter);
    }

    @Override
    public void update(ObservationEdit edit) {
        Object parsedValue = edit.parsedValue();
        // Any parsed value that is not a Date, including null, leaves currentDate null, and the
        // picker then receives null.
        currentDate = parsedValue instanceof Date ? (Date) parsedValue : null;

        String value = currentDate == null ?
                getContext().getString(R.string.select_a_date) : FormattingUtils.formatDate(currentDate);

        vh.update(
                value,
                edit.title(),
                R.drawable.ic_calendar);
    }

    @Override
    public ImageButton showHelp() {
        return vh.showHelp;
    }

    @Override
    public ImageButton confirmButton() {
        return null;
    }

    private void onSelect() {
        // The picker starts from the date last set by update.
        datePickerManager.show(currentDate);
    }

    private void onSelected(Date date) {
        if(presenter != null) {
            // A null date clears the value on the presenter.
            if(date == null) {
                presenter.updateInputValue(null);
            } else {
                presenter.updateInputValue(DateUtils.DATE_DATE_FORMAT.format(date));
            }
        }
    }
}
