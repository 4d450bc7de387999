/*
 * Rebuilds a ConverterWrapper from a Parcel. It reads the object header, then loops over field
 * headers until the data position reaches the end offset that the header returned. Field 1 gives
 * the version and field 2 the nested converter, read through its own CREATOR. Unknown ids are
 * skipped, so extra fields do not stop parsing.
 */
package renvetia;

import android.os.Parcel;

import safeparcel.ParcelReader;

public final class ConverterWrapperCreator implements android.os.Parcelable.Creator<ConverterWrapper> {
    @Override
    public final ConverterWrapper createFromParcel(Parcel in) {
        int validate = ParcelReader.readHeader(in);
        // Defaults for absent fields are version 0 and a null converter, and the null converter
        // makes a later unwrap() throw IllegalStateException.
        int version = 0;
        StringToIntConverter stringToIntConverter = null;
        while (in.dataPosition() < validate) {
            final int readHeader = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(readHeader)) {
                case 1:
                    version = ParcelReader.readInt(in, readHeader);
                    break;
                case 2:
                    stringToIntConverter = (StringToIntConverter) ParcelReader.readParcelable(in, readHeader, StringToIntConverter.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(in, readHeader);
                    break;
            }
        }
        // Runs after the loop, so it checks the position left by the last field read.
        ParcelReader.ensureAtEnd(in, validate);
        return new ConverterWrapper(version, stringToIntConverter);
    }

    @Override
    public final ConverterWrapper[] newArray(int size) {
        return new ConverterWrapper[size];
    }
}
