/*
 * A text field that holds a date in a Calendar set to midnight and, when tapped, opens a date
 * picker dialog seeded with that date. Picks and setValue both go through setDate, which updates
 * the calendar and rewrites the text; onDateSet then tells the optional listener. The text doubles
 * as the empty flag: getValue returns null whenever it is empty, which is how reset clears the
 * value, and validate checks the result against required, minDate and maxDate.
 */
package com.belvania.fieldtrials.views.widgets;

import com.belvania.fieldtrials.R;
import app.messages.android.DateFormats;
import com.belvania.fieldtrials.utils.FormattingUtils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;

public class MaterialDatePicker extends MaterialEditText implements DatePickerDialog.OnDateSetListener {
  private Calendar calendar;

  private DatePickerDialog datePickerDialog;

  private OnDateSetListener dateSetListener;

  public boolean required = true;
  public Date minDate = null;
  public Date maxDate = null;

  public MaterialDatePicker(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  private void init() {
    calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    updateText();

    setOnClickListener(this::onClick);
  }

  private void onClick(View view) {
    showDatePicker();
  }

  private void showDatePicker() {
    // Prevents a second dialog from stacking when a click arrives while one is already on screen.
    if (datePickerDialog != null && datePickerDialog.getDialog() != null && datePickerDialog.getDialog().isShowing()) return;

    FragmentActivity activity = getActivity();
    FragmentManager fm = activity.getSupportFragmentManager();

    datePickerDialog = DatePickerDialog.newInstance(
        this,
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DATE)
    );
    datePickerDialog.dismissOnPause(true);
    datePickerDialog.show(fm, "DatePickerDialog");
  }

  @Override
  public boolean validate() {
    Date date = getValue();

    if (date == null) {
      if (this.required) {
        setError(getContext().getString(R.string.validation_value_required));
        return false;
      } else {
        return true;
      }
    }

    // Bounds are inclusive: a date equal to minDate or maxDate passes, since only strictly earlier
    // or later dates fail.
    if (minDate != null && date.compareTo(minDate) < 0) {
      setError(getContext().getString(R.string.validation_min_value, DateFormats.format(minDate)));
      return false;
    }

    if (maxDate != null && date.compareTo(maxDate) > 0) {
      setError(getContext().getString(R.string.validation_max_value, DateFormats.format(maxDate)));
      return false;
    }

    return true;
  }

  public void reset() {
    // The calendar moves to the current moment but the text is cleared, so getValue reports null
    // until a new date is set.
    calendar.setTime(new Date());

    setText(null);
  }

  protected void updateText() {
    setText(FormattingUtils.formatDate(this.calendar.getTime()));
  }

  /**
   * month is zero-based as Calendar expects, so 0 is January; the time-of-day fields keep whatever
   * the calendar already holds.
   */
  protected void setDate(int year, int month, int day) {
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DATE, day);
    updateText();
  }

  @Override
  public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
    setDate(year, month, day);

    if (dateSetListener != null)
      dateSetListener.onDateSet(calendar.getTime());
  }

  protected FragmentActivity getActivity() {
    Context context = getContext();
    // Unwraps nested ContextWrappers until an Activity appears; the cast requires it to be a
    // FragmentActivity, and null is returned when the chain has no activity.
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (FragmentActivity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }

    return null;
  }

  public Date getValue() {
    if (TextUtils.isEmpty(getText())) return null;

    return calendar.getTime();
  }

  public void setOnDateSetListener(OnDateSetListener listener) {
    this.dateSetListener = listener;
  }

  public void setValue(Date date) {
    if (date == null) reset();
    else {
      // Only year, month and day are copied from the given date; the stored time of day is left as
      // it is.
      Calendar value = DateFormats.toCalendar(date);
      setDate(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DATE));
    }
  }

  public interface OnDateSetListener {
    void onDateSet(Date date);
  }
}
