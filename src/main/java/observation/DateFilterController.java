package observation;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.core.util.Consumer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Shows a date picker over the view's screen and hands the picked day (at midnight, device time
 * zone) to onSelected. With onCleared given, the picker's cancel button and cancelling the dialog
 * report that no date was chosen.
 */
public class DateFilterController {

    private final View parentView;
    private final Consumer<Date> onSelected;
    private final Runnable onCleared;

    public DateFilterController(View parentView, Consumer<Date> onSelected) {
        this(parentView, onSelected, null);
    }

    public DateFilterController(View parentView, Consumer<Date> onSelected, Runnable onCleared) {
        this.parentView = parentView;
        this.onSelected = onSelected;
        this.onCleared = onCleared;
    }

    /** Opens the picker on the given day, or on today for null. */
    public void setDate(Date date) {
        show(date, null);
    }

    public void showPicker(Date date) {
        show(date, null);
    }

    public void show(Date date) {
        show(date, null);
    }

    /** onShow may adjust the dialog (title, cancelable) before it appears. */
    public void show(Date date, Consumer<DatePickerDialog> onShow) {
        Calendar cal = Calendar.getInstance();
        if (date != null) {
            cal.setTime(date);
        }
        DatePickerDialog picker = new DatePickerDialog(
                parentView.getContext(),
                (view, year, month, dayOfMonth) ->
                        onSelected.accept(new GregorianCalendar(year, month, dayOfMonth).getTime()),
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        if (onCleared != null) {
            picker.setButton(DialogInterface.BUTTON_NEGATIVE,
                    parentView.getContext().getString(android.R.string.cancel),
                    (dialog, which) -> onCleared.run());
            picker.setOnCancelListener(dialog -> onCleared.run());
        }
        if (onShow != null) {
            onShow.accept(picker);
        }
        picker.show();
    }
}
