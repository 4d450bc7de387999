/*
 * Carries a string-to-int field converter across a Parcel in safe-parcel layout, with the version
 * in field 1 and the converter in field 2. Callers build instances with wrap(), which sets version
 * 1. ConverterWrapperCreator rebuilds instances through the package-private constructor and keeps
 * whatever version it read. unwrap() returns the converter, or throws when none was restored.
 */
package renvetia;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.SafeParcelBase;

import com.google.android.gms.common.server.response.FastJsonResponse;

/**
 * A parcelable wrapper around a {@link FastJsonResponse.FieldConverter}; only
 * {@link StringToIntConverter} can be wrapped.
 */
public final class ConverterWrapper extends SafeParcelBase {

    /**
     * Written as field 1. It is 1 for instances built by wrap, otherwise whatever value was read
     * from the parcel.
     */
    final int version;

    private final StringToIntConverter converter;

    /**
     * Used by the creator, where converter is null if the parcel had no field 2.
     */
    ConverterWrapper(int version, StringToIntConverter converter) {
        this.version = version;
        this.converter = converter;
    }

    private ConverterWrapper(StringToIntConverter converter) {
        this.version = 1;
        this.converter = converter;
    }

    public static ConverterWrapper wrap(
            FastJsonResponse.FieldConverter fieldConverter) {
        if (fieldConverter instanceof StringToIntConverter) {
            return new ConverterWrapper((StringToIntConverter) fieldConverter);
        } else {
            throw new IllegalArgumentException(
                    "Unsupported safe parcelable field converter class.");
        }
    }


    public final FastJsonResponse.FieldConverter unwrap() {
        // Null can only come from the creator path, because wrap's instanceof check guarantees a
        // non-null converter.
        if (this.converter == null) {
            throw new IllegalStateException("There was no converter wrapped in this ConverterWrapper.");
        }
        return converter;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int version = this.version;
        // Keep this position, because finishObjectHeader needs it to close the object and every
        // field write must happen between the two calls.
        int header = ParcelWriter.beginObjectHeader(parcel);

        // Field ids 1 and 2 must match the switch cases in ConverterWrapperCreator, or the fields
        // will be skipped on read.
        ParcelWriter.writeInt(parcel, 1, version);
        ParcelWriter.writeParcelable(parcel, 2, this.converter, flags, false);

        ParcelWriter.finishObjectHeader(parcel, header);
    }

    /**
     * Creator used when a Parcel is read back into a ConverterWrapper.
     */
    public static final Parcelable.Creator<ConverterWrapper> CREATOR = new ConverterWrapperCreator();
}
