/*
 * Persists one ORMLite row describing a field to be recorded: its name, type, validation text,
 * file, ordering flags and links to a dataset, measurement type, dimension metadata and unit.
 * Several lists are set from outside and live only in memory: selectable units, dimensions,
 * pictures, and the limit rows that save writes after the main row. getChoices builds picker
 * entries from the measurement type's choices or from the cached dimensions. getDecimals derives
 * display precision from the validation and a unit and caches the result per unit. Foreign links
 * are not auto-refreshed, so equals and hashCode compare them by id only.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belvania.fieldtrials.backend.db.dao.BrameTorDao;

@DatabaseTable(daoClass = BrameTorDao.class)
public class BrameTor extends AbstractModelWithId implements DynamicValuesHelper.Descriptor {

  public static final int DEFAULT_DIGITS = 17;
  private static final int DEFAULT_DECIMALS = 6;

  /**
   * Column names for the two foreign fields below, following ORMLite's default naming of field
   * name plus "_id".
   */
  public static final String MEASUREMENT_TYPE_ID = "measurementType_id";
  public static final String DATASET_ID = "dataset_id";

  /**
   * Kept as text; getValidation parses it on each call and setValidation stores the object's
   * toString form, or null.
   */
  @DatabaseField
  private String validation;
  @DatabaseField(canBeNull = false)
  public String name;
  @DatabaseField(canBeNull = false)
  public String type;
  @DatabaseField(canBeNull = false)
  public String fileName;
  @DatabaseField(canBeNull = false)
  public String filePublicURL;
  /**
   * With foreignAutoRefresh off, a loaded dataset, like the other foreign fields here, carries
   * only its id until refreshed.
   */
  @DatabaseField(foreign = true, foreignAutoRefresh = false)
  public Dataset dataset;
  @DatabaseField(foreign = true, foreignAutoRefresh = false)
  public MeasurementType measurementType;
  @DatabaseField
  public String helpText;
  @DatabaseField
  public String code;
  @DatabaseField(foreign = true, foreignAutoRefresh = false)
  public DatasetDimensionMeta datasetDimensionMeta;
  @DatabaseField
  public boolean allowCreateDimension = false;
  @DatabaseField(foreign = true, foreignAutoRefresh = false)
  public DimensionMeta dimensionMeta;
  @DatabaseField
  public boolean autoFill = false;
  @DatabaseField
  public boolean useForPlantingDate = false;
  @DatabaseField(foreign = true, foreignAutoRefresh = false)
  public Unit unit;
  @DatabaseField
  public int order;
  @DatabaseField
  public int internalOrder;
  /**
   * Rows inserted without a value for these non-null booleans store 0, read back as false.
   */
  @DatabaseField(canBeNull = false, defaultValue = "0")
  public boolean disableGpsPrecisionCheck;
  @DatabaseField(canBeNull = false, defaultValue = "0")
  public boolean derived;
  /**
   * The limit rows have no column in this table; save inserts each of them after writing the main
   * row.
   */
  public List<MMLimitTo> limitTo = new ArrayList<>();
  public List<TrialLimitTo> trialLimitTo = new ArrayList<>();
  @DatabaseField(canBeNull = false, defaultValue = "0")
  public boolean shouldBeCalculated;
  /**
   * These three lists are not columns; they are filled only through their setters.
   */
  private List<Unit> selectableUnits;
  private List<Dimension> dimensions;
  private List<BrameTorPicture> pictures;

  public BrameTor() {
  }

  public BrameTor(String id) {
    this.id = id;
  }

  /**
   * Per-unit memo for getDecimals, created on first use; a null key holds the result for the
   * no-unit case.
   */
  private Map<Unit, Integer> cachedDecimals = null;

  public Validation getValidation() {
    return Validation.parse(this.validation);
  }

  public void setValidation(Validation validation) {
    this.validation = validation == null ? null : validation.toString();
  }

  public void setSelectableUnits(List<Unit> selectableUnits) {
    this.selectableUnits = selectableUnits;
  }

  public List<Unit> getSelectableUnits() {
    return this.selectableUnits;
  }

  public void setDataset(Dataset dataset) {
    this.dataset = dataset;
  }

  /**
   * A non-null measurement type forces the type string to the choice type; passing null clears the
   * link but leaves type as it was.
   */
  public void setMeasurementType(MeasurementType measurementType) {
    if (measurementType != null) {
      this.type = BrameTorType.CHOICE.getStringValue();
    }
    this.measurementType = measurementType;
  }

  @Override
  public String getType() {
    return this.type;
  }

  @Override
  public String getServerSuffix() {
    return this.id;
  }

  /**
   * Copies the list, so addDimensionToCache does not change the caller's list; setDimensions must
   * run before addDimensionToCache or findDimension, which use this copy directly.
   */
  public void setDimensions(List<Dimension> dimensions) {
    this.dimensions = new ArrayList<>(dimensions);
  }

  public void addDimensionToCache(Dimension dimension) {
    this.dimensions.add(dimension);
  }

  /**
   * Returns absent when no cached dimension has the id; null entries are skipped.
   */
  public Optional<Dimension> findDimension(final String id) {
    return Iterables.tryFind(this.dimensions, input -> input != null && input.id.equals(id));
  }

  public void setPictures(List<BrameTorPicture> pictures) {
    this.pictures = pictures;
  }

  public List<BrameTorPicture> getPictures() {
    return this.pictures;
  }

  /**
   * Upserts this row, then inserts every limit row with create rather than createOrUpdate; lombok
   * rethrows the checked SQL exceptions unchecked.
   */
  @SneakyThrows
  public void save(DatabaseOpenHelper helper, MetaCache cache) {
    helper.getDao(BrameTor.class).createOrUpdate(this);

    for (MMLimitTo limitTo : this.limitTo) {
      helper.getDao(MMLimitTo.class).create(limitTo);
    }
    for (TrialLimitTo trialLimitTo : this.trialLimitTo) {
      helper.getDao(TrialLimitTo.class).create(trialLimitTo);
    }
  }

  /**
   * Choice types with a measurement type list its choices. Anything else lists the cached
   * dimensions. The third Choice argument, the stable id, is the list index. The result is empty when
   * neither source is set.
   */
  public List<Choice> getChoices() {
    List<Choice> choices = Lists.newArrayList();
    if (BrameTorType.Companion.isChoiceType(this.type) && this.measurementType != null) {
      List<MeasurementChoice> measurementChoices = this.measurementType.getMeasurementChoices();
      for (int i = 0; i < measurementChoices.size(); i++) {
        // Measurement choices also pass their file as a fourth argument; dimension choices below
        // have none.
        choices.add(new Choice(measurementChoices.get(i).verboseName(), measurementChoices.get(i).id, i, measurementChoices.get(i).getFile()));
      }

    } else {
      if (this.dimensions != null) {
        for (int i = 0; i < dimensions.size(); i++) {
          Dimension dimension = dimensions.get(i);
          choices.add(new Choice(dimension.name, dimension.id, i));
        }
      }
    }
    return choices;
  }

  /**
   * Precision starts at 6 decimals, or at the validation's precision decimals when set. With a
   * unit, the smallest step 10^-decimals goes through unit.convert with this field's unit, and the
   * result is the ceiling of -log10 of the converted step, capped at 6. Example: 2 decimals give a
   * step of 0.01; if it converts to 0.000254, -log10 is about 3.6, so 4 decimals. Without a unit,
   * the validation value is returned uncapped.
   */
  public int getDecimals(Unit unit) {
    if (this.cachedDecimals == null) {
      this.cachedDecimals = new HashMap<>();
    }
    Integer decimals = this.cachedDecimals.get(unit);
    if (decimals == null) {
      decimals = DEFAULT_DECIMALS;

      Validation validation = this.getValidation();
      if (validation != null && validation.precision != null && validation.precision.decimals != null) {
        decimals = validation.precision.decimals;
      }

      if (unit != null) {
        double ten = Math.pow(10, -decimals);
        double converted = unit.convert(ten, this.unit);
        decimals = Math.min(DEFAULT_DECIMALS, ((int) Math.ceil(-Math.log10(converted))));
      }
      // Results, the null-unit case included, are memoized for this object, so a later validation
      // change does not alter a unit already cached.
      this.cachedDecimals.put(unit, decimals);
    }
    return decimals;
  }

  public MeasurementType getMeasurementType() {
    return this.measurementType;
  }

  /**
   * Returns the stored unit only when it belongs to the requested unit system; otherwise, or when
   * there is no unit, null.
   */
  public Unit getDefaultUnit(UnitSystem unitSystem) {
    if (this.unit == null) {
      return null;
    }
    return this.unit.unitSystem.equals(unitSystem) ? this.unit : null;
  }

  /**
   * Foreign fields are compared by id, and the in-memory lists, code and shouldBeCalculated are
   * left out; hashCode uses the same fields, so equal objects hash alike.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    BrameTor that = (BrameTor) o;
    return this.order == that.order && this.internalOrder == that.internalOrder
        && this.allowCreateDimension == that.allowCreateDimension && this.autoFill == that.autoFill
        && this.useForPlantingDate == that.useForPlantingDate
        && this.disableGpsPrecisionCheck == that.disableGpsPrecisionCheck && this.derived == that.derived
        && Objects.equals(this.name, that.name) && Objects.equals(this.type, that.type)
        && Objects.equals(this.validation, that.validation)
        && Objects.equals(this.dataset != null ? this.dataset.id : null, that.dataset != null ? that.dataset.id : null)
        && Objects.equals(this.measurementType != null ? this.measurementType.id : null,
            that.measurementType != null ? that.measurementType.id : null)
        && Objects.equals(this.datasetDimensionMeta != null ? this.datasetDimensionMeta.id : null,
            that.datasetDimensionMeta != null ? that.datasetDimensionMeta.id : null)
        && Objects.equals(this.unit != null ? this.unit.id : null, that.unit != null ? that.unit.id : null)
        && Objects.equals(this.helpText, that.helpText)
        && Objects.equals(this.dimensionMeta != null ? this.dimensionMeta.id : null,
            that.dimensionMeta != null ? that.dimensionMeta.id : null)
        && Objects.equals(this.filePublicURL, that.filePublicURL)
        && Objects.equals(this.fileName, that.fileName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), this.name, this.order, this.internalOrder, this.type, this.validation,
        this.dataset != null ? this.dataset.id : null, this.measurementType != null ? this.measurementType.id : null,
        this.datasetDimensionMeta != null ? this.datasetDimensionMeta.id : null, this.unit != null ? this.unit.id : null,
        this.helpText, this.dimensionMeta != null ? this.dimensionMeta.id : null,
        this.allowCreateDimension, this.autoFill, this.filePublicURL, this.fileName, this.useForPlantingDate, this.disableGpsPrecisionCheck,
        this.derived);
  }

  /**
   * The sort order reported to DynamicValuesHelper comes from internalOrder, not from the order
   * column.
   */
  @Override
  public int getOrder() {
    return this.internalOrder;
  }
}
