/*
 * Holds the editing state of one measurement slot in an OverviewData, chosen by idx, and turns
 * widget input into typed values written back with data.setValue. The constructor reads the stored
 * raw value, records whether it started empty, and loads numeric and date bounds from the
 * measurement's validation. Text input goes from setInputValue to validateAndParseRawInput, which
 * records the raw text and sets validationError, and then to saveIfValid, which writes only while
 * validationError is empty. Map, picture and multi-picture actions build their value from
 * parsedValue() or the cached shape and also save through saveIfValid, so each action must reset
 * or set validationError before saving. fetch resolves the services from Koin and the extra edit
 * from ExtraEdit.fetch.
 */
package com.belvania.fieldtrials.overview.edit.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.GeoJSONShape;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.backend.db.models.MultiPicture;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.Validation;
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface;
import com.belvania.fieldtrials.overview.data.MeasurementDescr;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.overview.data.SharedStore;
import com.belvania.fieldtrials.utils.DateUtils;
import com.belvania.fieldtrials.utils.FormattingUtils;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

/**
 * The edit data/state of an input widget. This class represents an individual observation edit and
 * is used by widgets that edit it.
 */
public class ObservationEdit {
    private static final String TAG = "observation_edit";

    /**
     * The edit type tells us which type of edit we have.
     */
    public enum EditType {
        /**
         * Produced by editType(): GEO and LOCATION both map to MAP, CHOICE and ENTITY both map to
         * CHOICE, and any measurement type without a case becomes UNKNOWN.
         */
        INTEGER,
        DECIMAL,
        TEXT,
        LONG_TEXT,
        DATE,
        SIGNATURE,
        MAP,
        PICTURE,
        MULTI_PICTURES,
        CHOICE,
        BARCODE,
        FILE,
        UNKNOWN
    }

    /**
     * The widget type tells us which widget we have.
     */
    public enum EditWidgetType {
        INTEGER,
        DECIMAL,
        TEXT,
        LONG_TEXT,
        DATE,
        SIGNATURE,
        MAP,
        PICTURE,
        MULTI_PICTURES,
        CHOICE,
        BARCODE,
        SEGMENT,
        FILE,
        UNKNOWN
    }

    /**
     * Every read and write of the observation goes through this object, always with this.idx.
     */
    private final OverviewData data;
    public final int idx;
    /**
     * Captured once in the constructor so showConfirmAsCancel can compare the starting state with
     * the current one.
     */
    private final boolean initiallyEmpty;
    /**
     * Last raw text passed in, which starts as the stored value; it is updated even when the text
     * fails validation, so setInputValue's equality check compares against the last typed text,
     * not the saved value.
     */
    private String inputValue;
    /**
     * Numeric bounds in the displayed unit; null means no bound on that side.
     */
    private BigDecimal min;
    private BigDecimal max;
    private Date minDate;
    private Date maxDate;
    /**
     * An empty string means valid; saveIfValid refuses to write while it holds a message.
     */
    private String validationError = "";

    /**
     * Lazily filled by shapeValue and then changed in place by the map actions, so points stay in
     * it even when a save is refused.
     */
    private GeoJSONShape shapeUnderEdit;

    // Services
    private final ResourceProviderInterface resourceProvider;
    private final BitmapDecoderInterface bitmapDecoder;
    private final FileManagerInterface fileManager;
    private final FileOutputStreamProviderInterface fileOutputStreamProvider;
    private final ApplicationContextProviderInterface applicationContextProvider;
    private final EvriVelAnalyticsInterface analytics;
    private final PictureEdit extraEdit;

    public ObservationEdit(OverviewData data, int idx, PictureEdit extraEdit,
                           ResourceProviderInterface resourceProvider,
                           BitmapDecoderInterface bitmapDecoder,
                           FileManagerInterface fileManager,
                           FileOutputStreamProviderInterface fileOutputStreamProvider,
                           ApplicationContextProviderInterface applicationContextProvider,
                           EvriVelAnalyticsInterface analytics) {

        this.data = data;
        this.idx = idx;
        this.extraEdit = extraEdit;
        this.inputValue = data.value(idx);
        this.resourceProvider = resourceProvider;
        this.bitmapDecoder = bitmapDecoder;
        this.fileManager = fileManager;
        this.fileOutputStreamProvider = fileOutputStreamProvider;
        this.applicationContextProvider = applicationContextProvider;
        this.analytics = analytics;
        // Must run after data and idx are assigned, because isValueEmpty calls editType() and
        // parsedValue(), which read through them.
        this.initiallyEmpty = isValueEmpty();

        MeasurementDescr md = data.mm(idx);
        Unit u = data.unit(idx);
        Validation validation = md.validation();
        if (validation != null) {
            Double mn = validation.number_min_value;
            Double mx = validation.number_max_value;

            // When a display unit is set, each bound is passed through u.convert with the
            // measurement's own unit before storing; with no unit the raw bounds are kept.
            if (mn != null && u != null)
                mn = u.convert(mn, md.unit());
            if (mx != null && u != null)
                mx = u.convert(mx, md.unit());

            // BigDecimal.valueOf goes through Double.toString, so a bound of 0.1 becomes exactly
            // 0.1 rather than its binary expansion.
            if (mn != null)
                this.min = BigDecimal.valueOf(mn);
            if (mx != null)
                this.max = BigDecimal.valueOf(mx);
            // Date bounds are taken as they are, with no unit conversion.
            this.minDate = validation.date_min_value;
            this.maxDate = validation.date_max_value;
        }
    }

    private boolean isValueEmpty() {
        // Multi-pictures count as empty when the parsed MultiPicture is empty; every other type
        // checks whether the raw string is null or "".
        return editType().equals(EditType.MULTI_PICTURES) ? mpValue().isEmpty() : TextUtils.isEmpty(data.value(idx));
    }

    public static ObservationEdit fetch(OverviewData data, int idx, EvriVelAnalyticsInterface analytics) throws SQLException {
        Lazy<ResourceProviderInterface> resourceProvider = KoinJavaComponent.inject(ResourceProviderInterface.class);
        Lazy<BitmapDecoderInterface> bitmapDecoder = KoinJavaComponent.inject(BitmapDecoderInterface.class);
        Lazy<FileManagerInterface> fileManager = KoinJavaComponent.inject(FileManagerInterface.class);
        Lazy<FileOutputStreamProviderInterface> fileOutputStreamProvider = KoinJavaComponent.inject(FileOutputStreamProviderInterface.class);
        Lazy<ApplicationContextProviderInterface> applicationContextProvider = KoinJavaComponent.inject(ApplicationContextProviderInterface.class);

        // getValue on each Koin lazy resolves the service at this point, before the edit is built.
        return new ObservationEdit(data, idx, ExtraEdit.fetch(data, idx),
                resourceProvider.getValue(), bitmapDecoder.getValue(), fileManager.getValue(),
                fileOutputStreamProvider.getValue(), applicationContextProvider.getValue(), analytics);
    }

    // VIEW

    public String title() {
        MeasurementDescr md = data.mm(idx);
        Unit u = data.unit(idx);

        // With a unit the title gets it in parentheses, for example "Height (cm)".
        if (u == null) {
            return md.name();
        } else {
            return String.format(Locale.getDefault(), "%s (%s)", md.name(), u.name);
        }
    }

    /**
     * shape.area() is passed through u.convert against the shared square-meter unit; if either
     * unit is missing the unconverted area comes back, matching the fallback in areaUnitLabel.
     */
    public double areaValue() {
        GeoJSONShape shape = shapeValue();
        double area = shape.area();

        Unit u = data.unit(idx);
        Unit squareMeters = SharedStore.squareMeters();
        if (u == null || squareMeters == null) {
            return area;
        }
        return u.convert(area, squareMeters);
    }

    /**
     * Uses the measurement's unit name, else the square-meter unit name, else "".
     */
    public String areaUnitLabel() {
        Unit u = data.unit(idx);
        if (u != null)
            return u.name;

        Unit squareMeters = SharedStore.squareMeters();
        return squareMeters != null ? squareMeters.name : "";
    }

    public BigDecimal getMin() {
        return min;
    }

    public BigDecimal getMax() {
        return max;
    }

    public EditType editType() {
        MeasurementDescr md = data.mm(idx);

        // Same measurement-type switch as validateAndParseRawInput and fileValue, so a new type
        // has to be handled in each of them.
        switch (BrameTorType.Companion.fromString(md.type())) {
            case INTEGER:
                return EditType.INTEGER;
            case DECIMAL:
                return EditType.DECIMAL;
            case STRING:
                return EditType.TEXT;
            case STRING_LONG:
                return EditType.LONG_TEXT;
            case DATE:
                return EditType.DATE;
            case SIGNATURE:
                return EditType.SIGNATURE;
            case GEO:
            case LOCATION:
                return EditType.MAP;
            case PICTURE:
                return EditType.PICTURE;
            case MULTI_PICTURES:
                return EditType.MULTI_PICTURES;
            case CHOICE:
            case ENTITY:
                return EditType.CHOICE;
            case BARCODE:
                return EditType.BARCODE;
            case FILE:
                return EditType.FILE;
            default:
                return EditType.UNKNOWN;
        }
    }

    public int imgHeight() {
        return data.dataset(idx).imageResolutionHeight;
    }

    public int imgWidth() {
        return data.dataset(idx).imageResolutionWidth;
    }

    public List<Choice> choices() {
        List<Choice> choices = data.mm(idx).choices();
        // Puts a "-- N/A --" entry with a null value first; its third argument is the size of the
        // list before insertion, and choiceSelected matches it when nothing is stored.
        choices.add(0, new Choice("-- N/A --", null, choices.size())); // Add empty choice
        return choices;
    }

    public boolean showAddAction() {
        // The add action is hidden in preview mode whatever the measurement allows.
        return !data.isPreview() && data.mm(idx).canAddDimension();
    }

    public DimensionMeta dmToAdd() {
        return data.mm(idx).dmToAdd();
    }

    public boolean showConfirmAsCancel() {
        // True only if the value was empty when the edit was built and is still empty now.
        return initiallyEmpty && isValueEmpty();
    }

    public boolean showPicturesFromGallery() {
        return data.showPicturesFromGallery();
    }

    // ACTION

    public void setInputValue(String rawInput, GeoJSONPoint point) {
        // Log to analytics
        HashMap<String, Object> attributes = new HashMap<>();
        // A failure while reading the fact id or measurement id is swallowed, so the event is
        // still logged with whatever attributes were put.
        try {
            attributes.put("fact_id", data.factId(idx));
            attributes.put("measurement_meta_id", data.mm(idx).dbId());
        } catch (Exception ex) {
            // ignored
        }
        // Logged on every call, before the check for unchanged input.
        analytics.logEvent(new AnalyticEvents.TaskEvent("set_input_value", attributes));

        // Check that input has changed
        if (Objects.equal(inputValue, rawInput))
            return;

        // Validate the input from the user
        Object value = validateAndParseRawInput(rawInput);

        // If we've validated it, or if the user is erasing a pre-existing value, then try to save:
        if (value != null || !data.value(idx).isEmpty()) {
            // value is null for empty input, for failed parsing and for types with no parse case;
            // it is saved as null only if something is stored, for example clearing "12" gives ""
            // with no error and so clears the value, while "abc" for an integer sets an error and
            // saveIfValid blocks it.
            saveIfValid(value, point);
        }
    }

    private Object validateAndParseRawInput(String rawInput) {
        Object value = null;
        // The raw text is recorded before validation, so rejected text is still what inputValue()
        // returns.
        inputValue = rawInput;
        validationError = "";

        // Empty or null input returns null with no error, which lets setInputValue treat it as
        // erasing.
        if (TextUtils.isEmpty(rawInput)) {
            return null;
        }

        MeasurementDescr md = data.mm(idx);
        switch (BrameTorType.Companion.fromString(md.type())) {
            case INTEGER:
                try {
                    // Radix 10 BigInteger accepts an optional sign; "1.5" throws and leaves value
                    // null with the invalid-integer message.
                    value = new BigInteger(rawInput, 10);
                    validationError = validateMinMax(new BigDecimal((BigInteger) value));
                } catch (NumberFormatException e) {
                    validationError = resourceProvider.getString(R.string.invalid_integer_value);
                }
                break;

            case DECIMAL:
                // reject numeric strings with more than 17 digits
                if (rawInput.replace(".", "").replace(",", "").length() > 17) {

                    validationError = resourceProvider.getString(R.string.invalid_number);
                    value = null;
                } else {
                    try {
                        // A comma is treated as the decimal separator, so "3,5" parses as 3.5,
                        // while "1,000.5" becomes "1.000.5" and fails.
                        String replaced = rawInput.replace(",", ".");
                        int dotIndex = replaced.indexOf(".");

                        // For "2.50" this gives 2; it only chooses the message when the allowed
                        // decimals are negative.
                        int decimalDigitsAfterDot = dotIndex == -1 ? 0 : replaced.length() - dotIndex - 1;
                        value = new BigDecimal(replaced);
                        validationError = validateMinMax((BigDecimal) value);

                        int decimalsAllowedAfterDot = md.getDecimals(data.unit(idx));
                        // compareTo ignores scale, so "2.50" with 1 allowed decimal equals 2.5 and
                        // passes, while "2.55" rounds to 2.6 and fails; with a negative allowed
                        // count, setScale rounds to tens or more, so "2.5" gets the
                        // must-be-integer message and "25" differs from 30 but gets no message
                        // because it has no digits after the dot. A decimal-places message
                        // replaces any min/max message.
                        if (((BigDecimal) value).compareTo(((BigDecimal) value).setScale(decimalsAllowedAfterDot, RoundingMode.HALF_UP)) != 0) {
                            if (decimalsAllowedAfterDot >= 0) {
                                validationError = resourceProvider.getString(R.string.validation_error_decimal_places, decimalsAllowedAfterDot);
                            } else if (decimalDigitsAfterDot > 0) {
                                validationError = resourceProvider.getString(R.string.help_text_must_be_integer);
                            }
                        }
                        break;
                    } catch (NumberFormatException e) {
                        validationError = resourceProvider.getString(R.string.invalid_number);
                    }
                }
                break;

            case STRING:
            case STRING_LONG:
            case SIGNATURE:
            case PICTURE:
            case CHOICE:
            case ENTITY:
            case BARCODE:
            case FILE:
            case VIDEO:
                // Text-like, picture, choice, barcode, file and video types are kept as the raw
                // string with no further checks.
                value = rawInput;
                break;

            case DATE:
                try {
                    value = DateUtils.DATE_DATE_FORMAT.parse(rawInput);
                    // Both bounds are inclusive, because a date equal to a bound is neither before
                    // nor after it; the max check runs first, so its message wins if both bounds
                    // fail.
                    validationError = (maxDate == null || !maxDate.before((Date) value)) ? ((minDate == null || !minDate.after((Date) value)) ? "" : resourceProvider.getString(R.string.validation_error_greater_equal, FormattingUtils.formatDate(minDate)))
                            : resourceProvider.getString(R.string.validation_error_less_equal, FormattingUtils.formatDate(maxDate));
                } catch (ParseException e) {
                    value = null;
                    validationError = resourceProvider.getString(R.string.invalid_date);
                }
                break;
        }
        return value;
    }

    /**
     * Saves the bitmap as a JPEG file and sets the file name as input.
     *
     * @param bitmap to save in input
     */
    public void setBitmapValue(Bitmap bitmap, GeoJSONPoint point) {
        // A null bitmap clears the value through setInputValue.
        if (bitmap == null) {
            setInputValue(null, point);
        } else {
            // A new image file is created on every call.
            File file = fileManager.createImageFileUI(applicationContextProvider.getApplicationContext());

            try {
                OutputStream out = fileOutputStreamProvider.getOutputStream(file);
                // JPEG at quality 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();

                // Only the file name is stored; fileValue later resolves it through fileManager.
                setInputValue(file.getName(), point);
            } catch (IOException e) {
                LogUtils.e(TAG, "error saving signature", e);
                // The I/O message is shown as the validation error and stays until the next action
                // resets it.
                validationError = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            }
        }
    }

    /**
     * Returns null when no file resolves, including when the stored value is not a String.
     */
    public Bitmap bitmapValue() {
        File file = fileValue();
        if (file != null) {
            String absolutePath = file.getAbsolutePath();
            return bitmapDecoder.decodeBitmap(absolutePath);
        }
        return null;
    }

    public void addPictureValue(File file, GeoJSONPoint point) {
        if (editType().equals(EditType.MULTI_PICTURES)) {
            // For multi-pictures a null file is ignored and a file name is appended; other types
            // store the name or clear the value with null.
            if (file != null) addMultiPicture(file.getName(), point);
        } else
            setInputValue(file == null ? null : file.getName(), point);
    }



    public File fileValue() {
        Object value = parsedValue();
        if (!(value instanceof String)) return null;

        // Signatures and pictures are looked up as images and FILE as documents; any other type
        // gives null.
        switch (BrameTorType.Companion.fromString(data.mm(idx).type())) {
            case SIGNATURE:
            case PICTURE:
                return fileManager.getImageFileIfExists((String) value);
            case FILE:
                return fileManager.getDocumentFileIfExists((String) value);
            default:
                return null;
        }
    }

    public GeoJSONShape shapeValue() {
        // Once cached, the shape is returned as is and no longer re-read from data.
        if (shapeUnderEdit != null)
            return shapeUnderEdit;

        Object value = parsedValue();
        // A stored value that is not a shape, such as null, starts a new empty shape.
        shapeUnderEdit = value instanceof GeoJSONShape ? (GeoJSONShape) value : new GeoJSONShape();
        return shapeUnderEdit;
    }

    public boolean choiceSelected(Choice choice) {
        // Equality that tolerates null, so the N/A choice (null value) is selected when nothing is
        // stored.
        return Objects.equal(parsedValue(), choice.value);
    }

    /**
     * The idx parameter hides the field: here it is the coordinate position, while the data calls
     * in the helpers still use this.idx; a position outside the list makes List.set throw.
     */
    public void setMapCoordinate(int idx, double lat, double lng, GeoJSONPoint point) {
        validationError = "";
        GeoJSONShape shape = shapeValue();
        List<LatLng> coords = shape.coords();
        coords.set(idx, new LatLng(lat, lng));
        // The list is written back with setCoords, so the change holds whether coords() gave a
        // copy or the shape's own list.
        shape.setCoords(coords);
        // A shape left with no points becomes null, so the save clears the stored value.
        shape = shape.coords().isEmpty() ? null : shape;
        validateShape(shape);
        saveIfValid(shape, point);
    }

    public boolean singlePoint() {
        // Location types hold one point; every other map type is treated as a polygon.
        return BrameTorType.Companion.isLocationType(data.mm(idx).type());
    }

    public void addMapCoordinate(double lat, double lng, GeoJSONPoint point) {
        addMapCoordinate(lat, lng, null, point);
    }

    public void addMapCoordinate(double lat, double lng, Double horizontalAccuracy, GeoJSONPoint point) {
        validationError = "";
        GeoJSONShape shape = shapeValue();
        List<LatLng> coords = shape.coords();
        if (singlePoint()) {
            // A single-point type replaces its point instead of adding one.
            coords.clear();
        }
        coords.add(new LatLng(lat, lng));
        shape.setCoords(coords);

        if (horizontalAccuracy != null) {
            // The accuracy list holds only the accuracy of this point, whatever the number of
            // coordinates; a null accuracy removes the list.
            List<Double> horizontalAccuracies = (List<Double>) Lists.newArrayList(horizontalAccuracy);
            shape.geometry.horizontalAccuracies = horizontalAccuracies;
        } else {
            shape.geometry.horizontalAccuracies = null;
        }

        shape = shape.coords().isEmpty() ? null : shape;
        validateShape(shape);
        saveIfValid(shape, point);
    }

    public void removeMapCoordinate(int idx, GeoJSONPoint point) {
        validationError = "";
        GeoJSONShape shape = shapeValue();
        List<LatLng> coords = shape.coords();
        // Removing from a 3-point polygon leaves 2 points, which sets the not-enough-points error
        // and blocks the save while the cached shape keeps the 2 points.
        coords.remove(idx);
        shape.setCoords(coords);
        shape = shape.coords().isEmpty() ? null : shape;
        validateShape(shape);
        saveIfValid(shape, point);
    }

    // HELP

    public MultiPicture mpValue() {
        Object value = parsedValue();

        if (value instanceof MultiPicture) {
            return (MultiPicture) value;
        } else {
            // Nothing stored, or a value of another type, gives a new empty MultiPicture.
            return new MultiPicture(null);
        }
    }

    private void addMultiPicture(String fileName, GeoJSONPoint point) {
        // Appends to the parsed MultiPicture and saves it through saveIfValid.
        MultiPicture multi = mpValue();
        multi.add(fileName);
        saveIfValid(multi, point);
    }

    private void validateShape(GeoJSONShape shape) {
        // Null shapes and single-point types pass; a polygon with 1 or 2 points gets the error;
        // this only sets an error and never clears one.
        if (!singlePoint() && shape != null && shape.coords().size() < 3)
            validationError = resourceProvider.getString(R.string.validation_error_not_enough_points);
    }

    /**
     * Both bounds are inclusive and min is checked first; with min 0 and max 100, -1 gets the
     * greater-or-equal message and 100 passes.
     */
    private String validateMinMax(BigDecimal value) {
        String error;
        if (min != null && value.compareTo(min) < 0) {
            error = resourceProvider.getString(R.string.validation_error_greater_equal, FormattingUtils.decimalFormat.format(min));
        } else if (max != null && value.compareTo(max) > 0) {
            error = resourceProvider.getString(R.string.validation_error_less_equal, FormattingUtils.decimalFormat.format(max));
        } else {
            error = "";
        }
        return error;
    }

    void saveIfValid(Object value, GeoJSONPoint point) {
        if (!validationError.equals("")) return;

        // The point is passed on to data.setValue together with the value.
        data.setValue(idx, value, point);
    }

    // Calculate required width for choices based on their text
    public float getRequiredWidthForChoices(Context context) {

        Paint tp = new TextPaint();
        // Text is measured at 16sp converted to pixels.
        tp.setTextSize(UnitUtils.spToPx(16));

        List<Float> list = new ArrayList<>();
        for (Choice choice : choices()) {
            // Each label gets 32 extra units of width.
            list.add(tp.measureText(choice.name) + 32);
        }

        // choices() always contains the N/A entry, so the list is never empty and Collections.max
        // does not throw.
        Float largest = Collections.max(list);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For a widest label of 80.3 and 3 choices this is (81 * 3 + 16 * 3 + 16) = 307, times
        // scaledDensity.
        float requiredWidth = (float) ((int) Math.ceil(largest) * choices().size() + 16 * choices().size() + 16) * metrics.scaledDensity;

        return requiredWidth;
    }

    public boolean hasImage() {
        for (Choice choice : choices()) {
            if (choice.image != null)
                return true;
        }
        return false;
    }

    public String inputValue() {
        return inputValue;
    }

    public Object parsedValue() {
        // Reads the stored, parsed value, not inputValue, so rejected text never shows here.
        return data.parsedValue(idx);
    }

    public String validationError() {
        return validationError;
    }

    public String helpText() {
        return data.helpText(idx);
    }

    public boolean hasHelpText() {
        return data.hasHelpText(idx);
    }

    public int countHelpPictures() {
        return data.countHelpPictures(idx);
    }

    public File helpPictureFile(int picIdx) {
        // A picIdx outside the help-picture list makes List.get throw.
        return data.mm(idx).helpPictures().get(picIdx).getOutputFile();
    }

    public String helpPictureText(int picIdx) {
        return data.mm(idx).helpPictures().get(picIdx).description;
    }

    public boolean shouldShowCopyAndFill() {
        MeasurementDescr md = data.mm(idx);
        // Copy-and-fill is hidden for multi-picture, picture, signature and file measurements.
        return !BrameTorType.Companion.isMultiPicturesType(md.type()) &&
                !BrameTorType.Companion.isPictureType(md.type()) &&
                !BrameTorType.Companion.isSignatureType(md.type()) &&
                !BrameTorType.Companion.isFileType(md.type());
    }

    public boolean isCopyAndFillEnabled() {
        // Copy-and-fill is enabled only when something is stored.
        return !isValueEmpty();
    }

    public PictureEdit getExtraEdit() {
        return extraEdit;
    }
}
