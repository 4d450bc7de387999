/*
 * Rebuilds a StringToIntEntry from a Parcel. It reads the object header, then each field header up
 * to the end offset: field 1 gives the version, field 2 the key and field 3 the value. Any other
 * id is skipped.
 */
package renvetia;

import android.os.Parcel;

import safeparcel.ParcelReader;

public final class StringToIntEntryCreator implements android.os.Parcelable.Creator<StringToIntEntry> {
    @Override
    public final StringToIntEntry createFromParcel(Parcel parcel) {
        // Absent fields keep these defaults, so a parcel without fields 2 and 3 gives a null key
        // and a value of 0.
        String key = null;
        int version = 0;
        int value = 0;
        int validate = ParcelReader.readHeader(parcel);
        // Fields are matched by id rather than by position, so they may appear in any order before
        // the end offset.
        while (parcel.dataPosition() < validate) {
            final int readHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(readHeader)) {
                case 1:
                    version = ParcelReader.readInt(parcel, readHeader);
                    break;
                case 2:
                    key = ParcelReader.readString(parcel, readHeader);
                    break;
                case 3:
                    value = ParcelReader.readInt(parcel, readHeader);
                    break;
                default:
                    ParcelReader.skipField(parcel, readHeader);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, validate);
        return new StringToIntEntry(version, key, value);
    }

    @Override
    public final StringToIntEntry[] newArray(int size) {
        // Required by Parcelable.Creator for reading typed arrays of entries.
        return new StringToIntEntry[size];
    }
}
