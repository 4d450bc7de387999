/*
 * Restores a StringToIntConverter from a Parcel. After the object header it reads field headers up
 * to the end offset, taking the version from field 1 and the typed list of StringToIntEntry items
 * from field 2, and skipping any other id. The list is then handed to the constructor, which
 * rebuilds both lookup directions from it.
 */
package renvetia;

import android.os.Parcel;

import safeparcel.ParcelReader;

import java.util.ArrayList;

public final class StringToIntConverterCreator implements android.os.Parcelable.Creator<StringToIntConverter> {
    @Override
    public final StringToIntConverter createFromParcel(Parcel in) {
        int validate = ParcelReader.readHeader(in);

        // Stays null when field 2 is absent, and the constructor then fails when it calls size()
        // on it.
        ArrayList<StringToIntEntry> stringToIntEntries = null;
        int version = 0;
        while (in.dataPosition() < validate) {
            final int readHeader = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(readHeader)) {
                case 1:
                    version = ParcelReader.readInt(in, readHeader);
                    break;
                case 2:
                    stringToIntEntries = ParcelReader.readTypedList(in, readHeader, StringToIntEntry.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(in, readHeader);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(in, validate);
        return new StringToIntConverter(version, stringToIntEntries);
    }

    @Override
    public final StringToIntConverter[] newArray(int size) {
        return new StringToIntConverter[size];
    }
}
