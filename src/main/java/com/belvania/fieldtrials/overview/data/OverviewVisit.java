/*
 * Holds one visit column of the overview: its identity, dates, flags and the measurement
 * descriptors to show for each dataset. The first constructor builds a real scheduled visit and
 * works out whether it can be deleted. The second builds an id-less placeholder whose descriptors
 * come from the trial's datasets, filtered by the persisted filters. visitDate is the only public
 * field that can change after construction.
 */
package com.belvania.fieldtrials.overview.data;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.belvania.fieldtrials.backend.db.dao.VisitDao;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.utils.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OverviewVisit {
    public final String id;
    public final String scheduledVisitId;
    public final String siteId;
    public final String name;
    public final int order;
    public final Date scheduledDate;
    public Date visitDate;

    List<Dataset> datasets;
    /**
     * Descriptors grouped by dataset; the LinkedHashMultimap used below keeps insertion order for
     * each dataset.
     */
    Multimap<Dataset, MeasurementDescr> mms;
    public final boolean markedCompleted;
    public final boolean canAdd;
    public final boolean canDelete;
    public final boolean shouldShowDatePopup;

    OverviewVisit(String id, ScheduledVisit scheduledVisit, int order, Date scheduledDate, Date visitDate, String siteId, List<Dataset> datasets,
                  Multimap<Dataset, MeasurementDescr> mms, boolean canAdd, boolean markedCompleted) {
        this.id = id;
        this.scheduledVisitId = scheduledVisit.id;
        this.siteId = siteId;
        this.name = scheduledVisit.name;
        this.order = order;
        this.scheduledDate = scheduledDate;
        this.visitDate = visitDate;
        this.datasets = datasets;
        this.mms = mms;
        this.canAdd = canAdd;
        this.markedCompleted = markedCompleted;

        this.shouldShowDatePopup = scheduledVisit.shouldShowDatePopup;
        // Uses the already assigned scheduledVisitId, so this call must stay after that
        // assignment.
        this.canDelete = canDelete(id, this.scheduledVisitId, siteId);
    }

    /**
     * Builds a visit with no id, name "" and order 0, with every flag false, including canDelete.
     */
    OverviewVisit(Trial trial, List<Dataset> datasets, PersistentFilters persistentFilters) {
        this.id = null;
        this.scheduledVisitId = null;
        this.siteId = null;
        this.name = "";
        this.order = 0;
        this.scheduledDate = null;
        this.visitDate = null;
        this.datasets = datasets;
        mms = LinkedHashMultimap.create();

        // For each dataset, free dimension descriptors are added before measurement descriptors,
        // so they come first in iteration order. Descriptors rejected by includeMM are skipped.
        for (Dataset ds :datasets) {
            for (DatasetDimensionMeta ddm : ds.getFreeDatasetDimensionMetas(null)) {
                DDMMeasurementDescr descr = new DDMMeasurementDescr(trial, ddm);
                if (persistentFilters.includeMM(descr)) {
                    mms.put(ds, descr);
                }
            }

            for (BrameTor mm : ds.getNonRankingMMs()) {
                MMMeasurementDescr descr = new MMMeasurementDescr(mm);
                if (persistentFilters.includeMM(descr)) {
                    mms.put(ds, descr);
                }
            }
        }
        this.markedCompleted = false;
        this.canAdd = false;
        this.canDelete = false;
        this.shouldShowDatePopup = false;
    }

    String formattedName() {
        if (visitDate == null) {
            return name;
        } else {
            // With a visit date the name shows as "name: date", for example "Visit 1: " followed
            // by the formatted date; Locale.US fixes only the pattern's own formatting.
            return String.format(Locale.US, "%s: %s", name, DateUtils.formatDate(visitDate));
        }
    }

    Date visitDate() {
        return visitDate;
    }

    /**
     * A null id (a placeholder visit) and the site's main visit for the scheduled visit cannot be
     * deleted; every other visit can.
     */
    private static boolean canDelete(String visitId, String scheduledVisitId, String siteId) {
        if (visitId == null) {
            return false;
        }

        return ! visitId.equals(VisitDao.mainVisitId(scheduledVisitId, siteId));
    }
}
