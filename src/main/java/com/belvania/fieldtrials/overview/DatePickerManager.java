/*
 * Shows a date picker dialog for the activity that hosts a given view and reports the chosen day
 * as a Date, or reports that the dialog was cancelled. The dialog is added under a fixed fragment
 * tag. The constructor looks that tag up, so a picker that already exists when a manager is built
 * sends its events to this manager. show() builds and shows a fresh picker, and both paths attach
 * callbacks through setPickerListener.
 */
package com.belvania.fieldtrials.overview;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;

import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerManager {

    /**
     * The constructor uses this tag to find the picker that show() adds, so the two must match.
     */
    private static final String DIALOG_TAG = "date";

    private View parentView;
    private Consumer<Date> onSelected;
    private Runnable onCancelled;

    public DatePickerManager(View parentView, Consumer<Date> onSelected) {
        this(parentView, onSelected, null);
    }

    public DatePickerManager(View parentView, Consumer<Date> onSelected, Runnable onCancelled) {
        this.parentView = parentView;
        this.onSelected = onSelected;
        this.onCancelled = onCancelled;

        // The host must be an AppCompatActivity. If no activity is found, no existing picker is
        // looked up.
        AppCompatActivity activity = (AppCompatActivity) ViewUtils.getActivity(parentView);
        if (activity != null) {
            DatePickerDialog picker = (DatePickerDialog)
                    activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);

            if (picker != null) {
                // a picker that is still shown gets its listeners set again,
                // so the callback events reach this manager
                setPickerListener(picker);
            }
        }
    }

    public void show(Date date) {
        show(date, null);
    }

    public void show(Date date, Consumer<DatePickerDialog> onShow) {
        // This cast is stricter than the constructor's and needs a BaseActivity. With no activity,
        // nothing is shown and no callback runs.
        BaseActivity activity = (BaseActivity) ViewUtils.getActivity(parentView);
        if (activity == null) return;

        // A null date starts the picker on the current day. Only year, month and day reach the
        // dialog.
        final Calendar cal = Calendar.getInstance();
        if (date != null) {
            cal.setTime(date);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Month is zero-based as in Calendar, so March is passed as 2, and the listener gets the
        // same convention back.
        DatePickerDialog picker = DatePickerDialog.newInstance(
                null, // no listener yet
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        setPickerListener(picker);
        // The caller can configure the dialog here before it is shown.
        if (onShow != null) {
            onShow.accept(picker);
        }
        picker.show(activity.getSupportFragmentManager(), DIALOG_TAG);
    }

    private void setPickerListener(DatePickerDialog picker) {
        picker.setOnDateSetListener(
                (DatePickerDialog dialog, int year, int month, int dayOfMonth) -> {
                    // The new calendar has its time fields at zero, so the Date is local midnight
                    // of the picked day.
                    onSelected.accept(new GregorianCalendar(year, month, dayOfMonth).getTime());
                });

        // Cancelling is ignored when no onCancelled was given.
        picker.setOnCancelListener((DialogInterface d) -> {
            if (onCancelled != null) {
                onCancelled.run();
            }
        });
    }

}
