/*
 * Snapshot of the overview filter state held in public fields that Jackson writes to and reads
 * from JSON, stored in SharedPreferences with one entry per trial. The OverviewFilters constructor
 * copies state out, apply pushes it back through that object's setters, and store and load persist
 * the snapshot. The query helpers answer questions straight from the stored fields. In them an
 * empty header or descriptor list means no restriction, and unknown JSON properties are ignored
 * when reading.
 */
package com.belvania.fieldtrials.overview.filters.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Range;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.overview.data.MeasurementDescr;
import com.belvania.fieldtrials.utils.JSONUtils;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.serializers.RangeDeserializer;
import com.belvania.fieldtrials.utils.serializers.RangeSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PersistentFilters {

    /**
     * Names the preferences file; each trial's JSON sits inside it under the key "filters-" plus
     * the trial id.
     */
    private static final String STORAGE_KEY = "overview-filters-v2";

    /**
     * Serialized as a yyyy-MM-dd string, so any time of day is lost on a round trip.
     */
    public @JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING) Date date = null;
    public int viewType = OverviewFilters.getDefaultViewType();
    public String plotName = null;
    /**
     * Stored as PlotOrder's int code and turned back into the enum by inflatePlotOrder.
     */
    public int plotOrder = PlotOrder.WALKING_ORDER.toInt();
    public List<String> orderedHeaderIds = new ArrayList<>();
    public List<String> visibleHeaderIds = new ArrayList<>();
    public List<String> selectedVisitIds = new ArrayList<>();
    public List<String> selectedMMDescrUniqueIds = new ArrayList<>();
    /**
     * Keyed by dimension meta id, the key forDDM looks up.
     */
    public Map<String, Collection<String>> selectedDimIds = new HashMap<>();
    public Map<String, Collection<String>> selectedOptDimIds = new HashMap<>();
    public String selectedUnitSystemId = null;
    public Map<String, String> selectedUnits = new HashMap<>();
    /**
     * Keyed by measurement descriptor unique id, as read by isFilteredOnValue.
     */
    public Map<String, Collection<String>> selectedChoices = new HashMap<>();
    public List<Integer> selectedPlotRows = new ArrayList<>();
    /**
     * contentUsing applies the custom range serializer and deserializer to each list element
     * rather than to the list itself.
     */
    public @JsonDeserialize(contentUsing = RangeDeserializer.class)
    @JsonSerialize(contentUsing = RangeSerializer.class) List<Range<Integer>> selectedPlotRowRanges = new ArrayList<>();
    public List<Integer> selectedPlotColumns = new ArrayList<>();
    public @JsonDeserialize(contentUsing = RangeDeserializer.class)
    @JsonSerialize(contentUsing = RangeSerializer.class) List<Range<Integer>> selectedPlotColumnRanges = new ArrayList<>();


    /**
     * Jackson's readValue needs this no-argument form; it also gives the unfiltered defaults that
     * load falls back to.
     */
    public PersistentFilters() {
    }

    public PersistentFilters(OverviewFilters filters) {
        // A null source leaves every field at its default.
        if (filters == null) return;
        this.date = filters.date;
        this.viewType = filters.viewType;
        this.plotOrder = filters.plotOrder.toInt();
        this.plotName = filters.plotName;
        this.orderedHeaderIds = filters.orderedHeaderIds();
        this.visibleHeaderIds = filters.visibleHeaderIds();
        this.selectedVisitIds = filters.selectedVisitIds();
        this.selectedMMDescrUniqueIds = filters.selectedMMIds();
        this.selectedDimIds = filters.dimFilters.selectedDimIds();
        this.selectedOptDimIds = filters.optDimFilters.selectedDimIds();
        this.selectedUnitSystemId = filters.selectedUnitSystemId();
        this.selectedUnits = filters.selectedUnits();
        this.selectedChoices = filters.selectedChoices();
        this.selectedPlotRows = filters.getSelectedPlotRows();
        this.selectedPlotRowRanges = filters.getSelectedPlotRowRanges();
        this.selectedPlotColumns = filters.getSelectedPlotColumns();
        this.selectedPlotColumnRanges = filters.getSelectedPlotColumnRanges();
    }

    public void apply(OverviewFilters filters) {
        filters.date = this.date;
        // A missing name is applied as an empty string.
        filters.plotName = this.plotName == null ? "" : this.plotName;
        filters.selectViewType(this.viewType);
        filters.selectPlotOrder(this.inflatePlotOrder());
        filters.reorderHeaders(this.orderedHeaderIds);
        filters.selectVisibleHeaderIds(this.visibleHeaderIds);
        filters.selectVisits(this.selectedVisitIds);
        filters.selectMMIds(this.selectedMMDescrUniqueIds);
        filters.dimFilters.selectDimIds(this.selectedDimIds);
        filters.optDimFilters.selectDimIds(this.selectedOptDimIds);
        filters.selectUnitSystem(this.selectedUnitSystemId);
        filters.selectUnits(this.selectedUnits);
        filters.selectChoices(this.selectedChoices);
        filters.setSelectedPlotRows(this.selectedPlotRows);
        filters.setSelectedPlotRowRanges(this.selectedPlotRowRanges);
        filters.setSelectedPlotColumns(this.selectedPlotColumns);
        filters.setSelectedPlotColumnRanges(this.selectedPlotColumnRanges);
    }

    public PlotOrder inflatePlotOrder() {
        return PlotOrder.fromInt(plotOrder);
    }

    /**
     * Returns null when the descriptor has no base unit; otherwise the unit chosen for it, falling
     * back to the base unit's id.
     */
    public String selectedUnitId(MeasurementDescr mm) {
        Unit base = mm.unit();
        if (base == null) {
            return null;
        }
        String selectedId = selectedUnits.get(mm.uniqueId());
        return selectedId == null ? base.id : selectedId;
    }

    /**
     * Maps each row's current index to its target position: rows listed in orderedHeaderIds come
     * first in that order, and unlisted rows follow in their current order. E.g. saved [c,a,x]
     * with rows [a,b,c,d] gives visible [c,a] and result [1,2,0,3].
     */
    public int[] headerRowOrderTransform(List<String> rowIds) {
        int[] transform = new int[rowIds.size()];
        List<String> visible = Lists.newArrayList(Iterables.filter(orderedHeaderIds, rowIds::contains));
        int offset = 0;
        for (int i = 0; i < rowIds.size(); ++i) {
            transform[i] = visible.indexOf(rowIds.get(i));
            if (transform[i] == -1) {
                transform[i] = visible.size() + offset;
                offset++;
            }
        }
        return transform;
    }

    /**
     * Counts active filters for display. Plot rows and row ranges together add at most 1, as do
     * columns; name and date add 1 each; headers, visits, descriptors and each selected dimension
     * or choice id add 1 apiece. View type, plot order and units are not counted.
     */
    public int count() {
        int result = 0;

        result += (!selectedPlotRows.isEmpty()
                || !selectedPlotRowRanges.isEmpty())
                ? 1 : 0;
        result += (!selectedPlotColumns.isEmpty()
                || !selectedPlotColumnRanges.isEmpty())
                ? 1 : 0;
        result += TextUtils.isEmpty(this.plotName) ? 0 : 1;
        result += this.date != null ? 1 : 0;
        result += this.visibleHeaderIds.size();
        result += this.selectedVisitIds.size();
        result += this.selectedMMDescrUniqueIds.size();

        for (Collection<String> ids : selectedDimIds.values()) {
            result += ids.size();
        }
        for (Collection<String> ids : selectedOptDimIds.values()) {
            result += ids.size();
        }
        for (Collection<String> ids : selectedChoices.values()) {
            result += ids.size();
        }

        return result;
    }

    /**
     * For a site dimension with a given sidFilter, only that id is returned and the stored
     * selection is ignored; otherwise the stored ids, or a new empty list.
     */
    public Collection<String> forDDM(DatasetDimensionMeta ddm, String sidFilter) {
        if (ddm.dimensionMeta.isSite() && sidFilter != null) {
            return Lists.newArrayList(sidFilter);
        }
        Collection<String> ids = selectedDimIds.get(ddm.dimensionMeta.id);
        return (ids == null) ? new ArrayList<>() : ids;
    }

    /**
     * An empty list means every header is visible.
     */
    public boolean isHeaderVisible(String headerId) {
        return (this.visibleHeaderIds.size() == 0 || this.visibleHeaderIds.contains(headerId));
    }

    /**
     * An empty list means every descriptor is included.
     */
    public boolean includeMM(MeasurementDescr mm) {
        return (this.selectedMMDescrUniqueIds.size() == 0 ||
                this.selectedMMDescrUniqueIds.contains(mm.uniqueId()));
    }

    /**
     * True only when at least one choice value is selected for this descriptor.
     */
    public boolean isFilteredOnValue(MeasurementDescr mm) {
        Collection<String> selectedValues = this.selectedChoices.get(mm.uniqueId());
        return (selectedValues != null && selectedValues.size() > 0);
    }

    /**
     * Read-modify-write of the stored snapshot: only the visit selection is cleared, and every
     * other field is kept.
     */
    public static void clearScheduledVisit(String trialId) {
        PersistentFilters pf = load(trialId);
        pf.selectedVisitIds.clear();
        pf.store(trialId);
    }

    /**
     * The entry is put from the callback handed to logTask, and editor.apply() commits whatever
     * the editor holds afterwards. If serialization fails, an empty edit is committed and the
     * previously stored JSON stays.
     */
    public void store(String trialId) {
        SharedPreferences.Editor editor = FieldTrialsApplication.getInstance().getSharedPreferences(PersistentFilters.STORAGE_KEY, Context.MODE_PRIVATE).edit();
        String serialized;
        try {
            EvriVelAnalyticsInterface analyticsInterface = (EvriVelAnalyticsInterface) KoinJavaComponent.inject(EvriVelAnalyticsInterface.class).getValue();
            serialized = JSONUtils.mapper.writeValueAsString(this);
            analyticsInterface.logTask(new AnalyticEvents.TaskEvent("save_filters", new HashMap<String, Object>() {{
                put("trial_id", trialId);
                put("filters", serialized);
            }}), () -> {
                editor.putString("filters-" + trialId, serialized);
                return null;
            });
        } catch (JsonProcessingException e) {
            LogUtils.e("FILTERS", "couldn't save filters", e);
        }
        editor.apply();
    }

    /**
     * Null is ignored; the trial id comes from the filters themselves.
     */
    public static void store(OverviewFilters filters) {
        if (filters == null) return;
        new PersistentFilters(filters).store(filters.trialId());
    }

    /**
     * A missing entry or unreadable JSON both yield default filters, so callers never receive
     * null.
     */
    public static PersistentFilters load(String trialId) {
        SharedPreferences prefs = FieldTrialsApplication.getInstance().getSharedPreferences(PersistentFilters.STORAGE_KEY, Context.MODE_PRIVATE);
        String serialized = prefs.getString("filters-" + trialId, null);
        if (serialized == null) {
            return new PersistentFilters();
        }
        try {
            return JSONUtils.mapper.readValue(serialized, PersistentFilters.class);
        } catch (JsonProcessingException e) {
            LogUtils.e("FILTERS", "couldn't load filters", e);
            return new PersistentFilters();
        }
    }
}
