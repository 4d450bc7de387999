/*
 * One key/value pair of a StringToIntConverter in safe-parcel form, written as version (field 1),
 * key (field 2) and value (field 3).
 */
package renvetia;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.SafeParcelBase;

/**
 * Basic string to int entry
 */
public final class StringToIntEntry extends SafeParcelBase {

    final int version;

    final String key;

    final int value;

    /**
     * Used by the creator, keeping the version read from the parcel.
     */
    StringToIntEntry(int version, String key, int value) {
        this.version = version;
        this.key = key;
        this.value = value;
    }

    /**
     * Used when a converter is flattened for writing, and fixes the version at 1.
     */
    StringToIntEntry(String string, int integer) {
        this.version = 1;
        this.key = string;
        this.value = integer;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int version = this.version;
        int header = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, version);
        // Field ids 1 to 3 must match the switch cases in StringToIntEntryCreator, or the values
        // will be skipped on read.
        ParcelWriter.writeString(parcel, 2, this.key, false);
        ParcelWriter.writeInt(parcel, 3, value);
        ParcelWriter.finishObjectHeader(parcel, header);
    }

    public static final Parcelable.Creator<StringToIntEntry> CREATOR = new StringToIntEntryCreator();
}
