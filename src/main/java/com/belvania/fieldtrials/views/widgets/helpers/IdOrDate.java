/*
 * Holds a selection value that is either a string id or a date, and the setters keep only one of
 * the two at a time. The string marker Choice.NO_VALUE means "no value": getRawId and getRawValue
 * keep it, while getId, getValue and getString read it as null. A null id stands for "all". The
 * object travels through a Parcel as the id followed by the date.
 */
package com.belvania.fieldtrials.views.widgets.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.belvania.fieldtrials.utils.DateUtils;

import java.util.Date;

public class IdOrDate implements Parcelable {
    private Date date;
    private String id;

    private IdOrDate(Date date) {
        this.date = date;
    }

    private IdOrDate(String id) {
        this.id = id;
    }

    public static IdOrDate with(Object value) {
        if (value == null) {
            // The cast picks the String constructor; a bare null would match both private
            // constructors.
            return new IdOrDate((String) null);
        } else if (value instanceof CharSequence) {
            return new IdOrDate(value.toString());
        } else if (value instanceof Date) {
            return new IdOrDate((Date) value);
        } else {
            // Example: with(42) throws here, because an Integer is neither text nor a date.
            throw new IllegalArgumentException("Unable to create IdOrDate from type: " + value.getClass());
        }
    }

    public static IdOrDate noValue() {
        // The Choice.NO_VALUE marker: getId and getValue turn it into null, while
        // getRawId keeps it.
        return with(Choice.NO_VALUE);
    }

    public static IdOrDate all() {
        return with(null);
    }

    public boolean isNoValue() {
        return Objects.equal(Choice.NO_VALUE, getRawId());
    }

    public boolean isNull() {
        // True for all() and for noValue(), because getId turns the marker into null.
        return getValue() == null;
    }

    public boolean isEmpty() {
        return isNull() || isNoValue();
    }

    public Date getDate() {
        return date;
    }

    public String getRawId() {
        return id;
    }
    public String getId() {
        if (Objects.equal(Choice.NO_VALUE, id)) {
            return null;
        }
        return id;
    }

    public Object getRawValue() {
        return date != null ? date : getRawId();
    }

    public Object getValue() {
        return date != null ? date : getId();
    }

    public void setDate(Date date) {
        this.date = date;
        this.id = null;
    }

    public void setId(String id) {
        this.id = id;
        this.date = null;
    }

    public String getString() {
        // A date is rendered with DateUtils.DATE_DATE_FORMAT; otherwise the id is returned, with
        // the marker read as null.
        return date != null ? DateUtils.DATE_DATE_FORMAT.format(date) : getId();
    }

    @Override
    public String toString(){
        return String.format("IdOrDate{%s=%s}", date != null ? "date" : "id", getRawValue());
    }

    /* Implement Parcelable */

    protected IdOrDate(Parcel in) {
        // Reads in the order writeToParcel writes, id first and then date; the two must stay in
        // step.
        id = in.readString();
        date = (Date) in.readValue(Date.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeValue(date);
    }

    public static final Parcelable.Creator<IdOrDate> CREATOR = new Parcelable.Creator<IdOrDate>() {
        @Override
        public IdOrDate createFromParcel(Parcel in) {
            return new IdOrDate(in);
        }

        @Override
        public IdOrDate[] newArray(int size) {
            return new IdOrDate[size];
        }
    };
}
