/*
 * Keeps a two-way mapping between strings and ints: a HashMap for string-to-int and a SparseArray
 * for int-to-string, always filled together by addEntry. The package-private constructor replays a
 * list of StringToIntEntry items, which is how StringToIntConverterCreator restores a converter.
 * writeToParcel flattens the map back into such a list as field 2, after the version in field 1.
 * The key "gms_unknown" serves as the fallback for both lookup directions.
 */
package renvetia;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import safeparcel.ParcelWriter;
import safeparcel.SafeParcelBase;

import com.google.android.gms.common.server.response.FastJsonResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A parcelable wrapper around a map that implements {@link FastJsonResponse.FieldConverter} to convert a
 * String to an int and back.
 */
public final class StringToIntConverter extends SafeParcelBase implements FastJsonResponse.FieldConverter {

    final int version;

    private final HashMap<String, Integer> stringToInt;

    private final SparseArray<String> intToString;

    /**
     * Requires a non-null list, since size() is called on it. Entries are applied in list order,
     * so a later duplicate key or value overwrites the earlier one.
     */
    StringToIntConverter(int version, ArrayList<StringToIntEntry> stringToIntEntries) {
        this.version = version;
        this.stringToInt = new HashMap<>();
        this.intToString = new SparseArray<>();
        final int size = stringToIntEntries.size();
        for (int i = 0; i < size; i++) {
            StringToIntEntry entry = stringToIntEntries.get(i);
            addEntry(entry.key, entry.value);
        }
    }

    // String -> int, falling back to the value mapped for "gms_unknown"
    @Override
    public final Object e(Object value) {
        // A non-String argument throws ClassCastException. Example: with {"a":1,"gms_unknown":0},
        // e("b") returns 0; without "gms_unknown", e("b") returns null.
        Integer val = stringToInt.get((String) value);
        return (val == null) ? stringToInt.get("gms_unknown") : val;
    }

    // int -> String, falling back to "gms_unknown" when that key is mapped
    @Override
    public final Object d(Object value) {
        // Example: with {"a":1,"gms_unknown":0}, d(1) returns "a" and d(7) returns "gms_unknown";
        // without that key, d(7) returns null.
        String str = intToString.get((Integer) value);
        return (str == null && stringToInt.containsKey("gms_unknown")) ? "gms_unknown" : str;
    }

    /**
     * Both maps are only added to, never cleared. After addEntry("a",1) then addEntry("a",2),
     * e("a") is 2, d(1) is still "a", and only one entry for "a" is written to a parcel.
     */
    public StringToIntConverter addEntry(String string, int integer) {
        this.stringToInt.put(string, integer);
        this.intToString.put(integer, string);
        return this;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int version = this.version;
        int header = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, version);
        // Only stringToInt is walked, so the parcel gets one entry per string key, in HashMap
        // iteration order.
        final ArrayList<StringToIntEntry> entries = new ArrayList<>();
        for (String key : this.stringToInt.keySet()) {
            entries.add(new StringToIntEntry(key, stringToInt.get(key)));
        }
        ParcelWriter.writeTypedList(parcel, 2, entries, false);
        ParcelWriter.finishObjectHeader(parcel, header);
    }

    public static final Parcelable.Creator<StringToIntConverter> CREATOR = new StringToIntConverterCreator();
}
