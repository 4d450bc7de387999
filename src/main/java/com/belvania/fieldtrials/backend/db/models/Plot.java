/*
 * Stores one trial plot row with its number, grid position, location, trial and treatment links,
 * state and timestamp, on top of the dimension values handled by the base class. Readers build
 * display text from a dataset. getReference finds the reference dimension by id across the
 * dataset's dimension metas, and getDimensionsString joins the treatment, reference and per-plot
 * dimension labels. isFiltered checks the plot's dimension values against a filter map.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import androidx.core.util.Pair;

import app.sync.core.MetaCache;

import app.models.TrialModel;

import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import android.content.Context;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.util.Objects;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.belvania.fieldtrials.backend.db.dao.PlotDao;

@DatabaseTable(daoClass = PlotDao.class)
public class Plot extends AbstractModelWithDimensions<String> implements DatasetDimensionContainer {

  /**
   * Column names used when querying plots; the foreign ones follow ORMLite's field-name-plus-"_id"
   * naming.
   */
  public static final String TRIAL_ID = "trial_id";
  public static final String TREATMENT_ID = "treatment_id";
  public static final String DATASET_ID = "dataset_id";
  public static final String DELETED = "deleted";
  public static final String NUMBER = "number";
  public static final String TIMESTAMP = "timestamp";

  /**
   * Primary key stored in the "_id" column and returned by getId.
   */
  @DatabaseField(columnName = "_id", id = true)
  public String id;
  @DatabaseField
  public String name;
  @DatabaseField
  public boolean customName;
  @DatabaseField(canBeNull = false)
  public Integer number;
  @DatabaseField(canBeNull = true)
  public Integer columnPosition;
  @DatabaseField(canBeNull = true)
  public Integer rangePosition;
  /**
   * Kept as text; getLocation parses it on each call and setLocation stores the point's toString
   * form, or null.
   */
  @DatabaseField
  private String location;
  @DatabaseField(foreign = true)
  public Trial trial;
  @DatabaseField(foreign = true)
  public Treatment treatment;
  @DatabaseField
  public boolean deleted;
  @DatabaseField
  public UUID historyId;
  /**
   * Rows inserted without a state get "draft".
   */
  @DatabaseField(defaultValue = "draft")
  public String state;
  @DatabaseField
  public boolean customerPlot;
  /**
   * Stored as text with millisecond precision and no zone in the pattern.
   */
  @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss.SSS")
  public Date timestamp;
  /**
   * Rows inserted without a length get 1.
   */
  @DatabaseField(defaultValue = "1")
  public Integer length;

  @SneakyThrows
  public void save(DatabaseOpenHelper helper, MetaCache cache) {
    helper.getDao(Plot.class).createOrUpdate(this);
  }

  @Override
  public String getId() {
    return this.id;
  }

  public GeoJSONPoint getLocation() {
    return GeoJSONPoint.parse(this.location);
  }

  public void setLocation(GeoJSONPoint point) {
    this.location = point == null ? null : point.toString();
  }

  /**
   * Scans every dimension of every dataset dimension meta for the plot's referenceDimId. On the
   * first match it returns that dimension's meta and a label made of the reference string, a colon
   * and the meta's display name for the id. Returns null when the plot has no reference id or no
   * dimension matches.
   */
  Pair<DimensionMeta, String> getReference(TrialModel trialModel, Dataset dataset) {
    String referenceText = FieldTrialsApplication.getAppContext().getString(R.string.reference);

    if (this.referenceDimId != null) {
      for (DatasetDimensionMeta ddm : dataset.getDatasetDimensionMetas()) {
        for (Dimension dim : ddm.getDimensions()) {
          if (dim.id.equals(this.referenceDimId)) {
            return new Pair<>(dim.getDimensionMeta(), referenceText + ": " + ddm.getDimensionDisplayName(referenceDimId));
          }
        }
      }
    }

    return null;
  }

  /**
   * @param hideSites  hide sites dimensions?
   */
  public String getDimensionsString(TrialModel trialModel, Dataset dataset, boolean hideSites, Context context) {
    // Returns "" without a dataset. Otherwise the parts come in a fixed order, joined by ", ": the
    // treatment, then the reference, then each dimension meta used for plots, with site metas
    // dropped when hideSites is true. Example: a treatment, no reference and two plot metas, one
    // of them a site, give three parts, or two with hideSites.
    if (dataset == null) {
      return "";
    }
    List<String> dimStrings = Lists.newArrayList();
    if (this.treatment != null) {
      dimStrings.add(context.getString(R.string.treatment) + ": " + this.treatment.getName());
    }
    Pair<DimensionMeta, String> reference = this.getReference(trialModel, dataset);
    if (reference != null) {
      dimStrings.add(reference.second);
    }
    for (DatasetDimensionMeta dms : dataset.getDatasetDimensionMetas()) {
      if (dms.useForPlot && (!hideSites || !dms.dimensionMeta.isSite())) {
        // The plot's stored value for this meta is cast to String before the meta builds its full
        // label.
        dimStrings.add(dms.getFullDisplayName((String) this.getDimension(dms)));
      }

    }
    return Joiner.on(", ").join(dimStrings);
  }

  /**
   * Returns true as soon as one filter that applies to plots holds a value different from the
   * plot's own. Metas not used for plots and filters whose value is null are skipped, and an empty
   * map gives false. Example: a variety filter set to A on a plot with variety B returns true.
   */
  public boolean isFiltered(Map<DatasetDimensionMeta, IdOrDate> filtersByDatasetDimensionMeta) {
    for (DatasetDimensionMeta ddm : filtersByDatasetDimensionMeta.keySet()) {
      IdOrDate vh = filtersByDatasetDimensionMeta.get(ddm);
      if (!ddm.useForPlot) {
        continue;
      }
      if (vh != null && vh.getValue() != null && !vh.getValue().equals(this.getDimension(ddm))) {
        return true;
      }
    }
    return false;
  }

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

    Plot plot = (Plot) o;
    // Trial is compared by id, while treatment goes through its own equals.
    return this.customName == plot.customName && this.deleted == plot.deleted && this.customerPlot == plot.customerPlot && Objects.equals(this.id, plot.id)
        && Objects.equals(this.name, plot.name) && Objects.equals(this.number, plot.number)
        && Objects.equals(this.columnPosition, plot.columnPosition) && Objects.equals(this.rangePosition, plot.rangePosition)
        && Objects.equals(this.location, plot.location) && Objects.equals(this.trial.id, plot.trial.id) && Objects.equals(this.historyId, plot.historyId)
        && Objects.equals(this.state, plot.state) && Objects.equals(this.timestamp, plot.timestamp) && Objects.equals(this.length, plot.length)
        && Objects.equals(this.treatment, plot.treatment);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), this.id, this.name, this.customName, this.number, this.columnPosition,
        this.rangePosition, this.location, this.trial, this.deleted, this.historyId, this.state, this.customerPlot, this.timestamp, this.length, this.treatment);
  }
}
