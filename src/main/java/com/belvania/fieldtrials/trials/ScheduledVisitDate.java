package com.belvania.fieldtrials.trials;

import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.utils.DatabaseUtils;
import com.belvania.fieldtrials.overview.data.SharedStore;
import com.belvania.fieldtrials.utils.DateUtils;
import com.belvania.fieldtrials.utils.LogUtils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Scheduled dates of the scheduled visits of the given trials, per site. All dates are loaded
 * once in the constructor, so dates entered later are not seen.
 * <p>
 * A site's date is the smallest date entered at that site, at another scheduled visit of the
 * trial, for the visit's base date measurement shifted by its daysOffset, or else for a
 * measurement flagged for planting date shifted by its daysAfterPlanting. Without a site date,
 * the planting date entered at the visit's own visits without a site, or else the trial's
 * scheduled planting date, is shifted by daysAfterPlanting. The dates are read from the shared store.
 */
public class ScheduledVisitDate {
    private static final String TAG = "ScheduledVisitDate";

    /**
     * Scheduled visit and site. The site id is never null here.
     */
    private static class Key {
        final String svId;
        final String siteId;

        Key(String svId, String siteId) {
            this.svId = svId;
            this.siteId = siteId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return Objects.equals(svId, key.svId) && Objects.equals(siteId, key.siteId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(svId, siteId);
        }
    }

    private final DateFormat dateFormat = new SimpleDateFormat(DateUtils.DATE_FORMAT, Locale.US);

    // trial id -> scheduled planting date of the trial
    private final Map<String, Date> trialScheduledDates = new HashMap<>();
    // scheduled visit id -> planting date entered at its visits without a site (no offset added)
    private final Map<String, Date> trialActualDates = new HashMap<>();
    // planting date entered at another scheduled visit of the site, plus daysAfterPlanting
    private final Map<Key, Date> scheduledVisitActualDates = new HashMap<>();
    // base date entered at another scheduled visit of the site, plus daysOffset
    private final Map<Key, Date> scheduledVisitRelativeDates = new HashMap<>();

    public ScheduledVisitDate(List<Trial> trials) throws SQLException {
        for (Trial trial : trials) {
            trialScheduledDates.put(trial.id, trial.scheduledPlantingDate);
        }

        // No trials means no stored dates; every visit then falls back to nothing.
        if (trials.isEmpty()) {
            return;
        }

        String[] trialIds = DatabaseUtils.asIdArray(trials);

        loadTrialActualDates(trialIds);
        loadSiteDates(
            scheduledVisitActualDates,
            "sv.daysAfterPlanting",
            "mm.useForPlantingDate",
            trialIds
        );
        loadSiteDates(
            scheduledVisitRelativeDates,
            "sv.daysOffset",
            "mm._id = sv.baseDate_id",
            trialIds
        );
    }

    /**
     * Returns the scheduled date of the visit at the site, or null when it has none. Pass null for
     * siteId when the visit is not split by site.
     */
    public Date forScheduledVisit(ScheduledVisit scheduledVisit, String siteId) {
        // A visit with neither daysAfterPlanting nor daysOffset is not scheduled by date.
        if (scheduledVisit.daysAfterPlanting == null && scheduledVisit.daysOffset == null) {
            return null;
        }

        if (siteId != null) {
            Key key = new Key(scheduledVisit.id, siteId);
            // A date offset from the visit's own base date wins over one offset from the planting
            // date for the same visit and site.
            Date date = scheduledVisitRelativeDates.get(key);
            if (date == null) {
                date = scheduledVisitActualDates.get(key);
            }
            if (date != null) {
                return date;
            }
        }

        Date plantingDate = trialActualDates.get(scheduledVisit.id);
        if (plantingDate == null) {
            plantingDate = trialScheduledDates.get(scheduledVisit.trial.id);
        }
        // A date in year 1 counts as no date, so no offset is taken from it.
        if (DateUtils.isEmptyDate(plantingDate)) {
            return null;
        }
        Calendar calendar = DateUtils.dateToCalendar(plantingDate);
        // A missing daysAfterPlanting counts as 0.
        calendar.add(Calendar.DAY_OF_MONTH, scheduledVisit.daysAfterPlanting != null ? scheduledVisit.daysAfterPlanting : 0);
        return calendar.getTime();
    }

    /**
     * Picks the fact column mes_N of the measurement with internal order N. An order outside the
     * fact's columns matches no branch and gives NULL, which MIN skips.
     */
    private static String measurementValueExpr() {
        StringBuilder expr = new StringBuilder("CASE mm.internalOrder");
        for (int order = 0; order < Fact.N_MEASUREMENT_META; order++) {
            expr.append(" WHEN ").append(order).append(" THEN f.mes_").append(order);
        }
        return expr.append(" END").toString();
    }

    /**
     * Per scheduled visit, the smallest planting date entered at its own visits without a site.
     */
    private void loadTrialActualDates(String[] trialIds) throws SQLException {
        String q = "SELECT\n" +
            "    scheduledVisitId,\n" +
            "    IFNULL(DATE(value), '')\n" +
            "FROM (\n" +
            "    SELECT\n" +
            "        MIN(" + measurementValueExpr() + ") AS value,\n" +
            "        sv._id AS scheduledVisitId\n" +
            "    FROM\n" +
            "        scheduledvisit sv\n" +
            "            JOIN\n" +
            "        scheduledvisitobservation o ON o.scheduledVisit_id = sv._id\n" +
            "            JOIN\n" +
            "        brametor mm ON mm._id = o.brameTor_id AND mm.type = 'date' AND mm.useForPlantingDate\n" +
            "            JOIN\n" +
            "        dataset ds ON ds._id = mm.dataset_id\n" +
            "            JOIN\n" +
            "        visit v ON v.scheduledVisit_id = sv._id AND v.site_id IS NULL\n" +
            "            JOIN\n" +
            "        fact f ON f.visit_id = v._id AND f.dataset_id = ds._id AND NOT f.deleted\n" +
            "    WHERE\n" +
            "        sv.trial_id IN (" + DatabaseUtils.placeholders(trialIds.length) + ")\n" +
            "    GROUP BY\n" +
            "        sv._id\n" +
            ")\n" +
            "WHERE scheduledVisitId IS NOT NULL";

        for (String[] row : SharedStore.rows(q, Arrays.asList(trialIds), 2)) {
            Date date = parse(row[1]);
            if (date != null) {
                trialActualDates.put(row[0], date);
            }
        }
    }

    /**
     * Per scheduled visit and site, the smallest date of the measurements matching mmCondition
     * entered at a visit of another scheduled visit of the same trial at that site, shifted by
     * offsetColumn days (an offset of 14 gives two weeks later, -3 three days before). Rows with
     * no site are left out.
     */
    private void loadSiteDates(Map<Key, Date> into, String offsetColumn, String mmCondition, String[] trialIds) throws SQLException {
        String q = "SELECT\n" +
            "    scheduledVisitId,\n" +
            "    siteId,\n" +
            "    IFNULL(DATE(value, offset || ' days'), '')\n" +
            "FROM (\n" +
            "    SELECT\n" +
            "        MIN(" + measurementValueExpr() + ") AS value,\n" +
            "        v.site_id AS siteId,\n" +
            "        sv._id AS scheduledVisitId,\n" +
            "        " + offsetColumn + " AS offset\n" +
            "    FROM\n" +
            "        scheduledvisit sv\n" +
            "            JOIN\n" +
            "        brametor mm ON mm.type = 'date' AND " + mmCondition + "\n" +
            "            JOIN\n" +
            "        dataset ds ON ds._id = mm.dataset_id\n" +
            "            JOIN\n" +
            "        scheduledvisitobservation o ON o.brameTor_id = mm._id\n" +
            "            JOIN\n" +
            "        scheduledvisit other ON other.trial_id = sv.trial_id AND other._id = o.scheduledVisit_id\n" +
            "            AND other._id != sv._id\n" +
            "            JOIN\n" +
            "        visit v ON v.scheduledVisit_id = other._id\n" +
            "            JOIN\n" +
            "        fact f ON f.visit_id = v._id AND f.dataset_id = ds._id AND NOT f.deleted\n" +
            "    WHERE\n" +
            "        sv.trial_id IN (" + DatabaseUtils.placeholders(trialIds.length) + ")\n" +
            "    GROUP BY\n" +
            "        v.site_id,\n" +
            "        sv._id,\n" +
            "        " + offsetColumn + "\n" +
            ")\n" +
            "WHERE scheduledVisitId IS NOT NULL AND siteId IS NOT NULL";

        for (String[] row : SharedStore.rows(q, Arrays.asList(trialIds), 3)) {
            Date date = parse(row[2]);
            if (date != null) {
                into.put(new Key(row[0], row[1]), date);
            }
        }
    }

    /**
     * Blank or unparsable dates give null instead of failing the whole load.
     */
    private Date parse(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return dateFormat.parse(value);
        } catch (ParseException e) {
            LogUtils.e(TAG, "error parsing date: " + value, e);
            return null;
        }
    }
}
