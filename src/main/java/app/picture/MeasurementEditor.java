/*
 * Backs the editing of one measurement cell, picked by valueIndex, for a form UI. Reads such as
 * type, label, limits, choices and current value go to TrialDataController for that index. Writes
 * follow one of two paths: text input goes through validateText, and map edits go through
 * getShape, validateShape and toShapeValue. Both paths end in saveValue, which stores the value
 * only while errorMessage is null. errorMessage and the cached shape are state shared across
 * calls, so each map edit resets the error before it validates. Picture, signature and file inputs
 * become file names, and the file getters map stored names back to File objects by type.
 */
package app.picture;

import app.inappmessaging.storage.SelectableBrameTorOptions;

import com.belvania.fieldtrials.utils.UnitUtils;
import app.messages.android.Logger;

import kotlin.Lazy;

import app.models.DimensionMetaModel;
import app.models.FactMeasurementModel;
import app.models.FactMeasurementValue;
import app.models.FactMeasurementValue.ChoiceValueModel;
import app.models.FactMeasurementValue.EntityValueModel;
import app.models.FactMeasurementValue.GeoValueModel;
import app.models.FactMeasurementValue.LocationValueModel;
import app.models.FactMeasurementValue.MultiPictureValueModel;
import app.models.FactMeasurementValue.PictureValueModel;
import app.models.LocationMeasurementValue;
import app.models.MeasurementType2;
import app.models.MultiPictureMeasurementValueItem;
import app.models.SinglePictureMeasurementValueItem;
import app.models.UnitModel;

import app.data.ValidationResult;

import app.media.FileManager;

import app.trial.TrialDataController;

import app.ui2.ResourceProvider;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;

import org.koin.java.KoinJavaComponent;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import java.util.Arrays;
import java.util.stream.Collectors;

import java.util.Objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.GeoJSONShape;
import com.belvania.fieldtrials.backend.db.models.MultiPicture;
import com.belvania.fieldtrials.backend.db.models.SinglePictureMeasurementValueItemWrapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MeasurementEditor {
  private final TrialDataController editorService;
  public final int valueIndex;
  /**
   * Null means the last validation passed; saveValue refuses to write while this holds a message.
   */
  private String errorMessage = null;
  /**
   * Snapshot of the cell's fact taken in the constructor; getRawValue reads it, while
   * getValueObject asks the controller again on each call, so the two can differ after a save.
   */
  private final FactMeasurementModel valueObject;
  /**
   * Last text given to validateText, kept even when validation fails; setInputValue compares new
   * input against it to skip repeats.
   */
  private String textValue;
  /**
   * Built on the first getShape call and returned by every later call; no shown code resets it, so
   * all map edits change this one object.
   */
  private GeoJSONShape cachedShape;
  private final boolean initiallyEmpty;
  private final PictureEditor pictureEditor;
  private final ResourceProvider resources;
  private final BitmapLoader bitmapLoader;
  private final FileProvider2 fileStore;
  private final OutputStreamFactory fileOpener;
  private final ContextProvider session;
  private final AnalyticsEventSink eventBus;

  public MeasurementEditor(TrialDataController editorService, int valueIndex, PictureEditor pictureEditor,
                    ResourceProvider resources, BitmapLoader bitmapLoader, FileProvider2 fileStore,
                    OutputStreamFactory fileOpener, ContextProvider session, AnalyticsEventSink eventBus) {
    this.editorService = editorService;
    this.valueIndex = valueIndex;
    this.pictureEditor = pictureEditor;
    this.resources = resources;
    this.bitmapLoader = bitmapLoader;
    this.fileStore = fileStore;
    this.fileOpener = fileOpener;
    this.session = session;
    this.eventBus = eventBus;
    valueObject = editorService.getCellFactOrNull(valueIndex);
    textValue = editorService.formatCellValue(valueIndex);
    // Captured once, so that isNewlyEmpty can tell whether the cell was already empty when this
    // editor was created.
    initiallyEmpty = isEmptyValue();
  }

  /**
   * Multi-picture cells count as empty when their picture list is empty; every other type asks the
   * controller through isNotInDataset.
   */
  private boolean isEmptyValue() {
    if (getValueType().equals(ValueType.MULTI_PICTURES)) return getMultiPicture().isEmpty();
    return editorService.isNotInDataset(valueIndex);
  }

  /**
   * Stores the raw text first and replaces any earlier error with the controller's verdict, then
   * returns the parsed value, which saveValue discards if an error was set.
   */
  private FactMeasurementValue validateText(String value) {
    textValue = value;
    errorMessage = null;
    ValidationResult validation = editorService.validateCell(value, valueIndex);
    errorMessage = validation.getError();
    return validation.getParsedValue();
  }

  /**
   * Only ever sets an error and never clears it, so callers reset errorMessage first. Location
   * cells and a null shape, which stands for a cleared map, skip the check: two points on a GEO
   * cell fail, while zero points clear the value.
   */
  private void validateShape(GeoJSONShape shape) {
    // A polygon needs at least three corners.
    if (!isLocation() && shape != null) {
      if (shape.coords().size() < 3) {
        errorMessage = resources.getString(R.string.polygon_invalid_error);
      }
    }
  }

  /**
   * A location keeps only its first point, and a geo value keeps all points plus shape.area(). The
   * first and second horizontal accuracies, when present, fill the two accuracy arguments; with
   * accuracies [4.5] the first is 4.5 and the second is null. A null shape yields null, which goes
   * on to the controller as the new value.
   */
  private FactMeasurementValue toShapeValue(GeoJSONShape shape) {
    List<LocationMeasurementValue> list = new ArrayList<>();
    if (shape != null) {
      for (LatLng coordinate : shape.coords()) {
        list.add(new LocationMeasurementValue(coordinate.latitude, coordinate.longitude, null));
      }
    }
    if (shape == null) return null;

    return isLocation()
        ? new FactMeasurementValue.LocationValueModel(
            list.get(0),
            shape.geometry.horizontalAccuracies != null && !shape.geometry.horizontalAccuracies.isEmpty()
                ? shape.geometry.horizontalAccuracies.get(0) : null,
            shape.geometry.horizontalAccuracies != null && shape.geometry.horizontalAccuracies.size() > 1
                ? shape.geometry.horizontalAccuracies.get(1) : null
        )
        : new FactMeasurementValue.GeoValueModel(
            list,
            shape.geometry.horizontalAccuracies != null && !shape.geometry.horizontalAccuracies.isEmpty()
                ? shape.geometry.horizontalAccuracies.get(0) : null,
            shape.geometry.horizontalAccuracies != null && shape.geometry.horizontalAccuracies.size() > 1
                ? shape.geometry.horizontalAccuracies.get(1) : null,
            shape.area()
        );
  }

  /**
   * Resolves the shared services through Koin and forces each lazy with getValue at once; the
   * picture editor is built from the same controller and index.
   */
  public static MeasurementEditor create(TrialDataController editorService, int valueIndex, AnalyticsEventSink eventBus) {
    Lazy<ResourceProvider> resources = KoinJavaComponent.inject(ResourceProvider.class);
    Lazy<BitmapLoader> bitmapLoader = KoinJavaComponent.inject(BitmapLoader.class);
    Lazy<FileProvider2> fileStore = KoinJavaComponent.inject(FileProvider2.class);
    Lazy<OutputStreamFactory> fileOpener = KoinJavaComponent.inject(OutputStreamFactory.class);
    Lazy<ContextProvider> session = KoinJavaComponent.inject(ContextProvider.class);
    return new MeasurementEditor(
      editorService, valueIndex,
      PictureItemList.create(editorService, valueIndex),
      resources.getValue(), bitmapLoader.getValue(), fileStore.getValue(), fileOpener.getValue(), session.getValue(), eventBus);
  }

  public String getUnit() {
    return editorService.getCellNote(valueIndex);
  }

  public int getMinValue() {
    return editorService.getCellFlagCount(valueIndex);
  }

  public int getMaxValue() {
    return editorService.getCellWidth(valueIndex);
  }

  public String getTextValue() {
    return textValue;
  }

  public boolean hasValue() {
    return !isEmptyValue();
  }

  /**
   * Rebuilds a MultiPicture from the stored model on each call, so changes to it are kept only
   * once passed to saveValue, as addPicture does. Timestamps become strings through toString, and
   * a missing modified time stays null. A missing fact or value gives new MultiPicture(null).
   */
  public MultiPicture getMultiPicture() {
    FactMeasurementModel valueObject = getValueObject();
    if (valueObject == null || valueObject.getValue() == null) {
      return new MultiPicture(null);
    } else {
      // Relies on the stored value being a multi-picture model; the cast fails for any other kind.
      List<MultiPictureMeasurementValueItem> single = ((MultiPictureValueModel) valueObject.getValue()).getPictures();
      MultiPicture multiPicture = new MultiPicture();
      multiPicture.items = single.stream().map(it -> {
            MultiPicture.MultiPictureItem item = new MultiPicture.MultiPictureItem();
            item.id = it.getId();
            item.name = it.getName();
            item.created = it.getCreatedAt().toString();
            item.url = it.getUrl();
            item.comment = it.getComment();
            item.modified = it.getModifiedAt() == null ? null : it.getModifiedAt().toString();
            return item;
          }).collect(Collectors.toCollection(ArrayList::new));
      return multiPicture;
    }
  }

  public FactMeasurementModel getValueObject() {
    return editorService.getCellFactOrNull(valueIndex);
  }

  /**
   * Removes the point at that position from the cached shape. Removing the last point clears the
   * value; otherwise the remaining points are validated and saved.
   */
  public void removeCoordinate(int index, GeoJSONPoint point) {
    errorMessage = null;
    GeoJSONShape shape = getShape();
    List<LatLng> coords = shape.coords();
    coords.remove(index);
    shape.setCoords(coords);
    GeoJSONShape newShape = shape.coords().isEmpty() ? null : shape;
    validateShape(newShape);
    saveValue(toShapeValue(newShape), point);
  }

  /**
   * Writes nothing while errorMessage is set, so rejected input leaves the stored value as it was.
   */
  void saveValue(FactMeasurementValue value, GeoJSONPoint point) {
    if (errorMessage != null) {
      return;
    }
    editorService.setCellValue(valueIndex, value);
  }

  /**
   * A null bitmap clears the value through the text path. Otherwise the bitmap is written as a
   * quality-100 JPEG to the file that getDirectory returns, and only the file name is stored. On
   * IOException the error is logged and the stored value stays unchanged.
   */
  public void saveSignature(Bitmap bitmap, GeoJSONPoint point) {
    if (bitmap == null) {
      setInputValue(null, point);
      return;
    }
    File outFile = fileStore.getDirectory(session.getContext());
    try {
      OutputStream fos = fileOpener.openOutputStream(outFile);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      fos.close();
      setInputValue(outFile.getName(), point);
    } catch (IOException e) {
      Logger.error("observation_edit", "error saving signature", e);
    }
  }

  /**
   * The analytics event is sent before the equality check, so repeated identical input is still
   * tracked but not revalidated or saved. Objects.equals lets a null clear be skipped when the
   * text is already null.
   */
  public void setInputValue(String value, GeoJSONPoint point) {
    eventBus.trackEvent(new AnalyticEvent.TaskEvent("set_input_value", new HashMap<String, Object>()));
    if (Objects.equals(textValue, value)) return;
    saveValue(validateText(value), point);
  }

  /**
   * Appends the new file name to a fresh copy of the stored pictures and saves the whole list.
   */
  private void addPicture(String value, GeoJSONPoint dp) {
    MultiPicture picture = getMultiPicture();
    picture.add(value);
    saveValue(picture.asFactMeasurementValue(), dp);
  }

  /**
   * Replaces the point at index in place; because the shape is the cached object, the move stays
   * in memory even when validation blocks the save.
   */
  public void moveCoordinate(int index, double latitude, double longitude, GeoJSONPoint point) {
    errorMessage = null;
    GeoJSONShape shape = getShape();
    List<LatLng> coords = shape.coords();
    coords.set(index, new LatLng(latitude, longitude));
    shape.setCoords(coords);
    GeoJSONShape newShape = shape.coords().isEmpty() ? null : shape;
    validateShape(newShape);
    saveValue(toShapeValue(newShape), point);
  }

  /**
   * GEO values give a shape built from all their points, and LOCATION values one built from their
   * single location; anything else, including a missing fact, gives an empty GeoJSONShape.
   */
  public GeoJSONShape getShape() {
    if (cachedShape != null) return cachedShape;

    FactMeasurementModel valueObject = getValueObject();
    if (valueObject != null) {
      FactMeasurementValue value = valueObject.getValue();
      if (value instanceof GeoValueModel) {
        List<LocationMeasurementValue> list = ((GeoValueModel) value).getPoints();
        GeoJSONShape shape = new GeoJSONShape(list);
        this.cachedShape = shape;
      } else if (value instanceof LocationValueModel) {
        LocationMeasurementValue location = ((LocationValueModel) value).getLocation();
        GeoJSONShape shape = new GeoJSONShape(location);
        this.cachedShape = shape;
      }
    }
    if (cachedShape == null) {
      cachedShape = new GeoJSONShape();
    }
    return cachedShape;
  }

  public boolean isRequired() {
    return editorService.isNotAttachment(valueIndex);
  }

  public boolean isDisabled() {
    return editorService.isCellRequired(valueIndex);
  }

  /**
   * True only when the cell was empty at construction and is still empty now.
   */
  public boolean isNewlyEmpty() {
    return initiallyEmpty && isEmptyValue();
  }

  public boolean isEditable() {
    return editorService.isNotLocked();
  }

  /**
   * Only PICTURE cells return a wrapper that pairs the stored picture with its thumbnail file;
   * other types, a missing value or a missing type give null.
   */
  public SinglePictureMeasurementValueItemWrapper getSinglePicture() {
    FactMeasurementModel valueObject = getValueObject();
    if (valueObject == null || valueObject.getValue() == null) return null;
    MeasurementType2 type = editorService.getCellType(valueIndex);
    if (type == null) return null;
    FactMeasurementValue value = valueObject.getValue();
    switch (type) {
      case PICTURE:
        SinglePictureMeasurementValueItem photo = ((PictureValueModel) value).getPicture();
        File imageFile = fileStore.getThumbnailFile(photo.getName());
        return new SinglePictureMeasurementValueItemWrapper(photo, imageFile);
      default:
        return null;
    }
  }

  public boolean isLocation() {
    return editorService.getCellType(valueIndex) == MeasurementType2.LOCATION;
  }

  /**
   * With remark "Height" and unit name "cm" this returns "Height (cm)"; without a unit only the
   * remark is returned.
   */
  public String getLabel() {
    String remark = editorService.getCellRemark(valueIndex);
    UnitModel unit = editorService.getCellUnit(valueIndex);

    if (unit == null) return remark;
    return String.format(Locale.getDefault(), "%s (%s)", remark, unit.getName());
  }

  public String getError() {
    return errorMessage;
  }

  public void addPoint(double latitude, double longitude, GeoJSONPoint point) {
    addAccuratePoint(latitude, longitude, null, point);
  }

  /**
   * On location cells the existing point is dropped first, so the shape holds just the new one; on
   * geo cells the point is appended. The accuracy list is replaced by the single given value, or
   * removed when accuracy is null, so earlier points lose their accuracies. The error is reset
   * first so that an earlier failure does not block this save.
   */
  public void addAccuratePoint(double latitude, double longitude, Double accuracy, GeoJSONPoint dataPoint) {
    errorMessage = null;
    GeoJSONShape shape = getShape();
    List<LatLng> coords = shape.coords();
    if (isLocation()) coords.clear();
    coords.add(new LatLng(latitude, longitude));
    shape.setCoords(coords);
    if (accuracy != null) {
      shape.geometry.horizontalAccuracies = new ArrayList<>(Arrays.asList(accuracy));
    } else {
      shape.geometry.horizontalAccuracies = null;
    }
    GeoJSONShape newShape = shape.coords().isEmpty() ? null : shape;
    validateShape(newShape);
    saveValue(toShapeValue(newShape), dataPoint);
  }

  /**
   * PICTURE and MULTI_PICTURES ignore a null file, so those types cannot be cleared here; every
   * other type stores the file name as text, and null clears it.
   */
  public void setFile(File file, GeoJSONPoint dp) {
    switch (getValueType()) {
      case PICTURE:
        if (file != null) {
          setPictureFile(file, dp);
        }
        break;
      case MULTI_PICTURES:
        if (file != null) {
          addPicture(file.getName(), dp);
        }
        break;
      default:
        setInputValue(file == null ? null : file.getName(), dp);
    }
  }

  /**
   * Wraps the name in a picture model and sends its string form through the text path, so it is
   * validated like typed input.
   */
  private void setPictureFile(File file, GeoJSONPoint dp) {
    setInputValue(new PictureValueModel(new SinglePictureMeasurementValueItem(file.getName(), null), false).getValue(), dp);
  }

  public String getHint() {
    return editorService.getCellFormat(valueIndex);
  }

  /**
   * Takes the area of the cached shape and lets the controller convert it for this cell.
   */
  public double getArea() {
    double area = getShape().area();
    return editorService.convertValue(area, valueIndex);
  }

  public Bitmap getBitmap() {
    File file = getFile();
    if (file != null) {
      return bitmapLoader.loadBitmap(file.getAbsolutePath());
    }
    return null;
  }

  /**
   * A choice matches when the stored value equals either a choice model or an entity model built
   * from the choice's code, so CHOICE and ENTITY cells are both compared by one call.
   */
  public boolean matchesOption(Choice c) {
    FactMeasurementModel valueObject = getValueObject();
    if (valueObject == null) return false;
    FactMeasurementValue valueModel = valueObject.getValue();
    return Objects.equals(valueModel, new ChoiceValueModel(c.getCode()))
        || Objects.equals(valueModel, new EntityValueModel(c.getCode()));
  }

  /**
   * Picks the choice at index; index 0 is the "-- N/A --" placeholder, which clears the value.
   */
  public void setChoice(int index, GeoJSONPoint point) {
    Choice choice = getChoices().get(index);
    setInputValue(Choice.NO_VALUE.equals(choice.value) ? null : choice.value, point);
  }

  /**
   * Builds one Choice per option, turning its value into a string and resolving its picture file
   * when it has one, then puts the placeholder first; setChoice indexes into this same list.
   */
  public List<Choice> getChoices() {
    List<SelectableBrameTorOptions> options = editorService.getCellExtras(valueIndex);
    List<Choice> result = new ArrayList<Choice>();
    for (SelectableBrameTorOptions option : options) {
      result.add(new Choice(option.getName(), "" + option.getValue(), option.getId(),
              option.getFileName() == null ? null : FileManager.getInstance().pictureFile(option.getFileName()))
      );
    }
    result.add(0, new Choice("-- N/A --", Choice.NO_VALUE, 0));
    return result;
  }

  public int getMaxCount() {
    return editorService.getCellCount(valueIndex);
  }

  public DimensionMetaModel getDefinition() {
    return editorService.getCellDatasetEntry(valueIndex);
  }

  /**
   * GEO and LOCATION share MAP, CHOICE and ENTITY share CHOICE, and unlisted types give UNKNOWN.
   */
  public ValueType getValueType() {
    MeasurementType2 type = editorService.getCellType(valueIndex);
    switch (type) {
      case INTEGER:
        return ValueType.INTEGER;
      case DECIMAL:
        return ValueType.DECIMAL;
      case TEXT:
        return ValueType.TEXT;
      case LONG_TEXT:
        return ValueType.LONG_TEXT;
      case DATE:
        return ValueType.DATE;
      case SIGNATURE:
        return ValueType.SIGNATURE;
      case GEO:
      case LOCATION:
        return ValueType.MAP;
      case PICTURE:
        return ValueType.PICTURE;
      case MULTI_PICTURES:
        return ValueType.MULTI_PICTURES;
      case CHOICE:
      case ENTITY:
        return ValueType.CHOICE;
      case BARCODE:
        return ValueType.BARCODE;
      case FILE:
        return ValueType.FILE;
      case VIDEO:
        return ValueType.VIDEO;
      default:
        return ValueType.UNKNOWN;
    }
  }

  /**
   * Each type keeps its file in a different store: signatures and pictures as thumbnails, FILE
   * values as temp files, VIDEO values as cache files. The stored value supplies the name.
   */
  public File getFile() {
    FactMeasurementModel valueObject = getValueObject();
    if (valueObject == null || valueObject.getValue() == null) return null;
    MeasurementType2 type = editorService.getCellType(valueIndex);
    if (type == null) return null;
    FactMeasurementValue value = valueObject.getValue();
    switch (type) {
      case SIGNATURE:
        return fileStore.getThumbnailFile(value.getValue());
      case PICTURE: {
        SinglePictureMeasurementValueItem photo = ((PictureValueModel) value).getPicture();
        return fileStore.getThumbnailFile(photo.getName());
      }
      case FILE:
        return fileStore.getTempFile(value.getValue());
      case VIDEO:
        return fileStore.getCacheFile(value.getValue());
      default:
        return null;
    }
  }

  public enum ValueType {
    INTEGER, DECIMAL, TEXT, LONG_TEXT, DATE, SIGNATURE, MAP, PICTURE, MULTI_PICTURES, VIDEO, CHOICE, BARCODE, FILE, UNKNOWN
  }

  public enum ValueKind {
    INTEGER, DECIMAL, TEXT, LONG_TEXT, DATE, SIGNATURE, MAP, PICTURE, MULTI_PICTURES, VIDEO, CHOICE, BARCODE, SEGMENT, FILE, UNKNOWN
  }

  public PictureEditor getPictureEditor() {
    return pictureEditor;
  }

  public FactMeasurementValue getRawValue() {
    return valueObject != null ? valueObject.getValue() : null;
  }

  /**
   * Sizes as if every choice were as wide as the widest. Each name is measured at 16dp plus 32,
   * and the widest width is rounded up and used for every choice. Then 16 is added per choice and
   * once more, and the sum is scaled by scaledDensity. Example: with three choices and a widest of
   * 68.4 + 32 = 100.4, ceil gives 101, so 3*101 + 3*16 + 16 = 367, and at density 2 the result is
   * 734.
   */
  public float measureWidth(Context context) {
    Paint tp = new TextPaint();
    tp.setTextSize(UnitUtils.dpToPx(16.0F));
    List<Float> widths = new ArrayList<>();
    for (Choice c : getChoices()) {
      widths.add(tp.measureText(c.name) + 32);
    }
    // The placeholder keeps the list non-empty, so Collections.max always has an element.
    Float maxWidth = Collections.max(widths);
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    return (float) ((getChoices().size() * (int) Math.ceil(maxWidth)) + (getChoices().size() * 16) + 16) * (dm.scaledDensity);
  }

  public Map getLabels() {
    return editorService.getCellMap(valueIndex);
  }

  public List getEntries() {
    return editorService.getCellsForPlot(valueIndex);
  }

  public boolean isOptional() {
   return editorService.hasCellValue(valueIndex);
  }

  public boolean hasAnyCode() {
    return getChoices().stream().anyMatch(it -> it.code != null);
  }

  /**
   * Looks the picture up by the label the controller gives for that option index.
   */
  public File getFileAt(int index) {
    TrialDataController editorService = this.editorService;
    String label = editorService.getCellExtraLabel(valueIndex, index);
    return FileManager.getInstance().pictureFile(label);
  }

  public String getStringAt(int index) {
    return editorService.getCellLabel(valueIndex, index);
  }
}
