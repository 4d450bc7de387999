/*
 * Base for a screen item that wraps one fact of type T, the extras inherited from ExtrasContainer
 * and an optional plot. It passes dimension, measurement and unit edits on to the fact, and free
 * dimensions also to each extra. It derives a title and a persistence label, and holds the shared
 * save and draft-delete logic for subclasses, which supply their concrete fact class. Equality and
 * hashing follow the fact alone.
 */
package com.belvania.fieldtrials.measurement;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;

import com.google.common.collect.Iterables;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.dao.BaseFactDao;
import com.belvania.fieldtrials.backend.db.dao.ExtraDao;
import com.belvania.fieldtrials.backend.db.models.AbstractFact;
import com.belvania.fieldtrials.backend.db.models.AbstractMeasurableModel;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;
import com.belvania.fieldtrials.utils.LogUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public abstract class MeasurementItem<T extends AbstractFact> extends ExtrasContainer {

    private static final String TAG = "MeasurementItem";

    public boolean isValid = true;

    boolean expanded = true;

    boolean focusNext = false;

    boolean allowDelete;

    public T fact;

    Plot plot;

    /**
     * Ids of the required dimensions set on the fact, with unset ones skipped. The cast throws if
     * getDimension returns something other than a String for them.
     */
    Set<String> getDimIds() {
        Set<String> dimensionIds = new HashSet<>();
        for (DatasetDimensionMeta dm : fact.dataset.getDatasetDimensionMetas()) {
            if (!dm.required) {
                continue;
            }
            String id = (String) fact.getDimension(dm);
            if (id != null) {
                dimensionIds.add(id);
            }
        }
        return dimensionIds;
    }

    abstract public MeasurementItem add(MeasurementAndPlotData data);

    /**
     * Without a plot the item is a plain data point; a plot is titled by its name when it has one,
     * otherwise by its number.
     */
    String getTitle(Context ctx) {
        if (plot == null) {
            return ctx.getString(R.string.data_point);
        }
        return !TextUtils.isEmpty(plot.name)
               ? ctx.getString(R.string.plot_with_name, plot.name)
               : ctx.getString(R.string.plot_with_number, plot.number);
    }

    boolean canDelete() {
        return true;
    }

    /**
     * True only when deletion is allowed and the fact and every extra are empty, so nothing
     * entered would be lost.
     */
    boolean canDeleteWithoutAsking() {
        return canDelete() && fact.isEmpty() &&
               Iterables.all(extras, Extra::isEmpty);
    }

    abstract public void delete(MeasurementAndPlotData data);

    private boolean needsSave() {
        return fact.needsSave || anyExtraNeedSave();
    }

    private boolean anyExtraNeedSave() {
        return Iterables.any(extras,
                extra -> extra != null && extra.needsSave);
    }

    /**
     * Checks run in priority order. Unsaved changes give modified, even if earlier data was
     * synced. Uploaded then needs the fact and all extras synced, so an item with no extras needs
     * only the fact. Saved follows if the fact or any extra was saved; otherwise the item is
     * empty.
     */
    public int getPersistenceState() {
        if (needsSave()) {
            return R.string.modified;
        } else if (fact.isSynced() &&
                   Iterables.all(extras, Extra::isSynced)) {
            return R.string.uploaded;
        } else if (fact.isSaved() || Iterables.any(extras, AbstractMeasurableModel::isSaved)) {
            return R.string.saved;
        } else {
            return R.string.empty;
        }
    }

    abstract public SpannableString getSubtitle();

    public Object getFreeDimension(DatasetDimensionMeta ddm) {
        return fact.getDimension(ddm);
    }

    /**
     * Dimension is applied to the fact and to its extras
     */
    public void setFreeDimension(DynamicValuesHelper.Descriptor ddm, Object id) {
        fact.setFreeDimension(ddm, id);
        for (Extra extra : extras) {
            extra.setFreeDimension(ddm, id);
        }
    }

    public Object getMeasurement(BrameTor ddm) {
        return fact.getMeasurement(ddm);
    }

    /**
     * Each measurement edit also stamps the current date on every auto-fill date measurement that
     * is still empty.
     */
    public void setMeasurement(BrameTor ddm, Object measurement) {
        fact.setMeasurement(ddm, measurement);
        autoFillDates();
    }

    private void autoFillDates() {
        for (BrameTor mm : fact.dataset.getMeasurementMetas()) {
            if (!BrameTorType.Companion.isDateType(mm.type) ||
                !mm.autoFill || fact.getMeasurement(mm) != null) {
                continue;
            }
            fact.setMeasurement(mm, new Date());
        }
    }

    public String getMeasurementUnitId(BrameTor mm) {
        return fact.getMeasurementUnitId(mm);
    }

    public void setMeasurementUnit(BrameTor mm, Unit unit) {
        fact.setMeasurementUnit(mm, unit);
    }

    public abstract void save(MeasurementAndPlotData data, GeoJSONPoint location)
            throws SQLException;

    public boolean hasLocation() {
        return fact.getLocation() != null;
    }

    /**
     * Deletes the fact draft and each extra draft in one asynchronous transaction. A failure
     * inside it is only logged, while a failure getting the DAOs is rethrown unchecked.
     */
    void deleteFromDB(Class<T> clazz, MeasurementAndPlotData data) {
        try {
            BaseFactDao<T> factDao = data.databaseHelper.getDao(clazz);
            ExtraDao extraDao = data.databaseHelper.getDao(Extra.class);
            factDao.inTransactionAsync(() -> {
                        factDao.deleteDraft(fact);
                        for (Extra extra : extras) {
                            extraDao.deleteDraft(extra);
                        }
                        return null;
                    }, null,
                    e -> LogUtils.e(TAG, "Unable to delete measurement card draft", e));
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Writes nothing for preview trials, invalid items or unchanged items.
     */
    protected void save(Class<T> clazz, MeasurementAndPlotData data, GeoJSONPoint location)
            throws SQLException {
        if (data.dataset.getTrial()
                .isPreview()) {
            LogUtils.i(TAG, "not saving item, it's a preview");
            return;
        }
        if (!isValid) {
            LogUtils.i(TAG, "not saving item, it's invalid: " + fact.getId());
            return;
        }
        if (!needsSave()) {
            LogUtils.i(TAG, "not saving item, it's unchanged: " + fact.getId());
            return;
        }
        BaseFactDao<T> factDao = data.databaseHelper.getDao(clazz);
        ExtraDao extraDao = data.databaseHelper.getDao(Extra.class);
        if (fact.needsSave || (!factDao.exists(fact) && anyExtraNeedSave())) {
            // Save the fact if it changed, or if it is not stored yet while its extras need saving
            factDao.save(fact, location, null);
        }
        // Extras are saved after the fact, so a fact not yet stored is written before its extras.
        for (Extra extra : extras) {
            if (extra.needsSave) {
                extraDao.save(extra, location);
            }
        }
    }

    /**
     * Items are equal when their facts are equal, which matches hashCode below.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof MeasurementItem) &&
               ((MeasurementItem) obj).fact.equals(fact);
    }

    @Override
    public int hashCode() {
        return fact.hashCode();
    }

}
