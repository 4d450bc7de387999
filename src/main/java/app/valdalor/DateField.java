/*
 * Shows a date measurement as a footer button and turns picker results into text for the
 * presenter. bind reads the item's value, keeps it as a java.util.Date in selectedDate and labels
 * the button with the formatted date or a placeholder string. Tapping the button runs openPicker,
 * which hands selectedDate to the picker controller. The controller's callback reaches
 * onDatePicked, which formats the chosen date and passes it to the listener with setText. Both
 * this view and the button get their listener through setCallback, so picks reach the presenter
 * only after that call.
 */
package app.valdalor;

import androidx.core.util.Consumer;

import kotlinx.datetime.LocalDate;

import app.messages.android.DateConverter;
import com.belvania.fieldtrials.utils.FormattingUtils;
import app.messages.android.DateFormats;
import app.models.FactMeasurementModel;
import app.models.FactMeasurementValue;
import app.picture.MeasurementEditor;
import observation.DateFilterController;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import java.util.Date;

public class DateField extends LinearLayout implements FieldView {

    /**
     * Null until bind sees a date value, and null again whenever the bound item has no value or a
     * value of another kind.
     */
    @Nullable private Date selectedDate;
    private final DateFilterController pickerHelper;
    private final FooterButtons dateButton;
    ObservationEditPresenter listener;

    public DateField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_content_date_field, this);
        this.dateButton = new FooterButtons(this, this::openPicker);
        // A null result means the date was cleared.
        this.pickerHelper = new DateFilterController(this, date -> onDatePicked(date));

    }

    private void openPicker() {
        // Seeds the picker with the last bound date; bind is the only place selectedDate changes,
        // so a pick shows up here only after the view is bound again.
        pickerHelper.setDate(this.selectedDate);
    }

    private void onDatePicked(Date value) {
        // Picks made before setCallback are dropped, and the date goes to the presenter as
        // formatted text rather than as a Date.
        if (listener != null) {
            if (value == null) {
                listener.setText(null);
            } else {
                listener.setText(DateFormats.getDateFormat().format(value));
            }
        }
    }

    @Override
    public void useMap(@NonNull Consumer m) {
        FieldViewUtils.subscribe(this, m);
    }

    @Override
    public ImageButton getActionButton() {
        return dateButton.primaryButton;
    }

    @Override
    public void bind(@NonNull MeasurementEditor item) {
        FactMeasurementModel valueObject = item.getValueObject();
        FactMeasurementValue value = valueObject == null ? null : valueObject.getValue();
        LocalDate date;
        // Any value that is not a DateValueModel counts as no date, and the button shows the
        // placeholder string.
        if (value instanceof FactMeasurementValue.DateValueModel) {
            date = ((FactMeasurementValue.DateValueModel) value).getDate();
        } else {
            date = null;
        }
        this.selectedDate = date == null ? null : DateConverter.toDate(date);
        String dateText = selectedDate == null
                ? getContext().getString(R.string.date_picker)
                : FormattingUtils.formatDate(selectedDate);

        dateButton.bind(dateText, item.getLabel(), R.drawable.icon_event_available_24px);
    }

    @Override
    public ImageButton getSecondaryButton() {
        return null;
    }

    @Override
    public void setCallback(ObservationEditPresenter listener) {
        this.listener = listener;
        this.dateButton.setCallback(listener);
    }

    @Override
    public void showPoint(GeoJSONPoint position) {
        FieldViewUtils.showPoint(this, position);
    }

    @Override
    public AppBarView getAppBar() {
        return FieldViewUtils.appBarOf(this);
    }

    @Override
    public void reset() {
        FieldViewUtils.reset(this);
    }
}
