/*
 * Stores typed values in numbered public String fields of an object and reads them back as typed
 * objects. The field is chosen at runtime by putting a Descriptor's order into a name format.
 * Every value is kept as text: set and setFromSync turn objects into strings with objectToString,
 * and get and getForSync parse them back with stringToObject, picking the conversion from the
 * descriptor's type name. Fields always hold timestamps in the local timestamp format, while
 * setFromSync and getForSync translate from and to the server's formats. Orders above the limit
 * are refused before any field is touched.
 */
package com.belvania.fieldtrials.backend.db.models.helpers;

import com.belvania.fieldtrials.utils.DateUtils;
import com.belvania.fieldtrials.utils.JSONUtils;
import com.belvania.fieldtrials.utils.LogUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.GeoJSONShape;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.backend.db.models.MultiPicture;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Performs operations with attributes that have names defined at runtime.
 */
public class DynamicValuesHelper {
    /**
     * Highest order accepted; an order of 64 or more throws before any field lookup.
     */
    private final static int ATTR_INDEX_LIMIT = 63;
    private final static String TAG = "DynamicValuesHelper";

    /**
     * Uses getField, so only public fields, declared or inherited, are found; a missing field or a
     * refused write is rethrown as an unchecked exception.
     */
    public static void dynamicSet(String attrName, Object object, Object value) {
        Class<?> aClass = object.getClass();
        Field field;
        try {
            field = aClass.getField(attrName);
            field.setAccessible(true);
            field.set(object, value);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The field must hold a String or null; a field of any other type fails the cast.
     */
    public static String dynamicGet(String attrName, Object object) {
        Class<?> aClass = object.getClass();
        Field field;
        try {
            field = aClass.getField(attrName);
            field.setAccessible(true);
            return (String) field.get(object);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void dynamicSet(String attrTemplate, int index, Object object, Object value) {
        if (index > ATTR_INDEX_LIMIT)
            throw new RuntimeException("columns limit reached");

        // Formats with the US locale so the digits are always ASCII; a template such as "attr%d"
        // with index 7 gives "attr7".
        String attrName = String.format(Locale.US, attrTemplate, index);
        dynamicSet(attrName, object, value);
    }

    private String attrFormat;

    /**
     * When true, gps, geo and location values are stored and returned as their raw text instead of
     * being parsed into GeoJSON objects.
     */
    private Boolean useLocationOriginalValues;

    public DynamicValuesHelper(String attrFormat, Boolean useLocationOriginalValues) {
        this.attrFormat = attrFormat;
        this.useLocationOriginalValues = useLocationOriginalValues;
    }

    /**
     * Reads the field numbered by the descriptor's order and converts its text by the descriptor's
     * type; a field holding null gives null.
     */
    public Object get(Descriptor descriptor, Object parent) {
        int index = descriptor.getOrder();
        if (index > ATTR_INDEX_LIMIT)
            throw new RuntimeException("columns limit reached");

        String name = getAttrName(descriptor);
        String type = descriptor.getType();
        return this.get(name, type, parent);
    }

    public Object get(String attrName, String type, Object parent) {
        String strValue = DynamicValuesHelper.dynamicGet(attrName, parent);
        // Reads always parse timestamps with the local format, the same one set writes them with.
        return DynamicValuesHelper.stringToObject(type, strValue, DateUtils.LOCAL_TIMESTAMP_DATE_FORMAT, this.useLocationOriginalValues);
    }

    public String getAttrName(Descriptor descriptor) {
        int index = descriptor.getOrder();
        return String.format(Locale.US, attrFormat, index);
    }

    /**
     * Prepares a value for sending: a date becomes text in the date format, a timestamp text in
     * the server timestamp format, and a MultiPicture is replaced by its items; other values pass
     * through as get returned them.
     */
    public Object getForSync(Descriptor descriptor, Object parent) {
        Object value = this.get(descriptor, parent);
        if (value instanceof Date) {
            String type = descriptor.getType();
            if (type.equals("date")) {
                value = DateUtils.DATE_DATE_FORMAT.format(value);
            }
            if (type.equals("timestamp")) {
                value = DateUtils.SERVER_TIMESTAMP_DATE_FORMAT.format(value);
            }
        }
        if (value instanceof MultiPicture) {
            value = ((MultiPicture) value).items;
        }
        return value;
    }

    /**
     * Returns the stored text as is, with no type conversion and no order check.
     */
    public String getForSync(int order, Object parent) {
        String attrName = String.format(Locale.US, attrFormat, order);
        return (String) dynamicGet(attrName, parent);
    }

    public String getServerAttrName(Descriptor descriptor) {
        // Swaps the numeric placeholder for a string one so the server suffix takes the order's
        // place; with a format "attr%d" and suffix "x1" the name is "attrx1".
        String formatPattern = attrFormat.replace("%d", "%s");
        return String.format(Locale.US, formatPattern, descriptor.getServerSuffix());
    }

    public void set(Descriptor descriptor, Object parent, Object value) {
        String type = descriptor.getType();
        // Whatever the source, the stored text always uses the local timestamp format.
        String strValue = DynamicValuesHelper.objectToString(type, value, DateUtils.LOCAL_TIMESTAMP_DATE_FORMAT, this.useLocationOriginalValues);
        DynamicValuesHelper.dynamicSet(this.attrFormat, descriptor.getOrder(), parent, strValue);
    }

    public void setFromSync(Descriptor descriptor, Object parent, Object value) {
        // Only strings are parsed, with the server timestamp format; a server timestamp string
        // becomes a Date here, and set then writes it back in the local format. Non-string values
        // such as maps or lists go to set unchanged.
        if (value != null && (value instanceof String)) {
            String type = descriptor.getType();
            value = DynamicValuesHelper.stringToObject(type, (String) value, DateUtils.SERVER_TIMESTAMP_DATE_FORMAT, this.useLocationOriginalValues);
        }
        this.set(descriptor, parent, value);
    }

    /**
     * Parses with the local timestamp format and always turns locations into GeoJSON objects.
     */
    public static Object stringToObject(String type, String value) {
        return DynamicValuesHelper.stringToObject(type, value, DateUtils.LOCAL_TIMESTAMP_DATE_FORMAT, Boolean.FALSE);
    }

    /**
     * Text-like types in the first list come back unchanged. Integer and decimal text goes to
     * BigInteger and BigDecimal, which throw NumberFormatException on bad input, while a bad date
     * or timestamp is logged and gives null.
     */
    private static Object stringToObject(String type, String value, DateFormat timestampFormat, Boolean useLocationOriginalValues) {
        if (value == null)
            return null;

        if (type.equals("string") ||
                type.equals("string_long") ||
                type.equals("choice") ||
                type.equals("entity") ||
                type.equals("picture") ||
                type.equals("video") ||
                type.equals("signature") ||
                type.equals("barcode") ||
                type.equals("attr_choice_list") ||
                type.equals("file")) {
            return value;
        }
        if (type.equals("integer")) {
            return new BigInteger(value);
        }
        if (type.equals("decimal")) {
            return new BigDecimal(value);
        }
        if (type.equals("date")) {
            try {
                return DateUtils.DATE_DATE_FORMAT.parse(value);
            } catch (ParseException e) {
                LogUtils.e(TAG, "error parsing date: " + value, e);
                return null;
            }
        }
        if (type.equals("timestamp")) {
            try {
                return timestampFormat.parse(value);
            } catch (ParseException e) {
                LogUtils.e(TAG, "error parsing timestamp: " + value, e);
                return null;
            }
        }
        // With original location values wanted, gps, geo and location skip parsing and reach the
        // final return of the raw string.
        if (type.equals("gps")) {
            if (!useLocationOriginalValues)
                return GeoJSONPoint.parse(value);
        } else if (type.equals("geo") || type.equals("location")) {
            if (!useLocationOriginalValues)
                return GeoJSONShape.parse(value);
        } else {
            // Apart from multi-picture types and ranking, any type not named above gives null.
            if (BrameTorType.Companion.isMultiPicturesType(type)) {
                return new MultiPicture(value);
            } else if (type.equals("ranking")) {
                try {
                    ObjectMapper mapper = JSONUtils.mapper;
                    CollectionType listType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class);
                    // A ranking is stored as a JSON array of strings and read back as an
                    // ArrayList<String>; malformed JSON is logged and gives null.
                    return mapper.readValue(value, listType);
                } catch (IOException e) {
                    LogUtils.e(TAG, "error parsing ranking: " + value, e);
                    return null;
                }
            }
            return null;
        }

        return value;
    }

    public static String objectToString(String type, Object value) {
        return DynamicValuesHelper.objectToString(type, value, DateUtils.LOCAL_TIMESTAMP_DATE_FORMAT, Boolean.FALSE);
    }

    private static String objectToString(String type, Object value, DateFormat timestampFormat, Boolean useLocationOriginalValues) {
        // The "__no_value_set__" marker is stored as is, whatever the type, and null stays null.
        if (value == null || value.equals("__no_value_set__")) {
            return (String)value;
        }
        if (type.equals("string") ||
                type.equals("string_long") ||
                type.equals("choice") ||
                type.equals("entity") ||
                type.equals("picture") ||
                type.equals("video") ||
                type.equals("signature") ||
                type.equals("barcode") ||
                type.equals("attr_choice_list") ||
                type.equals("file")) {
            // These types are cast, so the value must already be a String.
            return (String)value;
        }
        if (type.equals("integer")) {
            BigInteger intValue = (BigInteger)value;
            return intValue.toString();
        }
        if (type.equals("decimal")) {
            BigDecimal bigValue = (BigDecimal) value;
            return bigValue.toString();
        }
        if (type.equals("date")) {
            return DateUtils.DATE_DATE_FORMAT.format((Date)value);
        }
        if (type.equals("timestamp")) {
            return timestampFormat.format((Date)value);
        }
        if (type.equals("gps")) {
            if (useLocationOriginalValues)
                return value.toString();

            GeoJSONPoint point;
            // A location may arrive as a Map or as the GeoJSON object; a Map is converted first so
            // both end as the same text form.
            if (value instanceof Map) {
                point = GeoJSONPoint.fromMap((Map<String, Object>) value);
            } else {
                point = (GeoJSONPoint)value;
            }
            return point.toString();
        } else if (type.equals("geo") || type.equals("location")) {
            if (useLocationOriginalValues)
                return value.toString();

            GeoJSONShape shape;
            if (value instanceof Map) {
                shape = GeoJSONShape.fromMap((Map<String, Object>) value);
            } else {
                shape = (GeoJSONShape)value;
            }
            return shape.toString();
        } else {
            // Types outside every list give null, so nothing is stored for them.
            if (BrameTorType.Companion.isMultiPicturesType(type)) {
                MultiPicture multiPicture = (MultiPicture)value;
                return multiPicture.toJSON();
            } else if (type.equals("ranking")) {
                try {
                    // A ranking must be a List of strings; a write failure is rethrown unchecked
                    // rather than logged as on the read side.
                    return JSONUtils.mapper.writeValueAsString((List<String>) value);
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            }
            return null;
        }
    }

    /**
     * One dynamic attribute: getType picks the conversion, getOrder the local field number and
     * getServerSuffix the part of the server-side name.
     */
    public interface Descriptor {
        String getType();
        int getOrder();
        String getServerSuffix();
    }
}
