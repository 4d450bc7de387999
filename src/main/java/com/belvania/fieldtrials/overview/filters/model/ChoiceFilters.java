/*
 * Builds one selectable filter per choice-type or entity-type measurement descriptor of a trial,
 * and moves the selection state to and from a map keyed by descriptor unique id. fetch runs one
 * raw SQL query with two branches joined by UNION ALL. The first branch pairs choice descriptors
 * with their measurement type's choices, and the second pairs entity descriptors with their
 * limit-to dimensions. Rows arrive sorted so that each descriptor's rows sit next to each other,
 * which lets a single pass group them. selected reads the marked values out, select marks values
 * from a map, and the adapter exposes one filter's values through SelectionAdapter.
 */
package com.belvania.fieldtrials.overview.filters.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.j256.ormlite.dao.GenericRawResults;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.overview.data.MMMeasurementDescr;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

class ChoiceFilters {

    /**
     * One selectable option; id is the choice id or dimension id from the query row, and it is the
     * key that selected and select match on.
     */
    static class Value {
        String id;
        String name;
        boolean selected = false;

        Value(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void toggle() {
            selected = !selected;
        }
    }

    /**
     * Built by MMMeasurementDescr.asUniqueId from the descriptor's row id; fetch compares it to
     * start new groups, and it keys the maps used by selected and select.
     */
    private String mmUniqueId;
    String name;
    List<Value> values = new ArrayList<>();
    boolean isExpanded;


    /**
     * Reads the live values list and isExpanded field, so appended values and toggles show through
     * without rebuilding; idx must lie in 0..count()-1.
     */
    final SelectionAdapter adapter = new SelectionAdapter() {
        @Override
        public String name(int idx) {
            return values.get(idx).name;
        }

        @Override
        public boolean isSelected(int idx) {
            return values.get(idx).selected;
        }

        @Override
        public int count() {
            return values.size();
        }

        @Override
        public boolean isExpanded() {
            return isExpanded;
        }
    };

    static List<ChoiceFilters> fetch(String trialId, @Nullable String visitId) throws SQLException {
        try {
            // Get all measurement descrs with choice values
            List<ChoiceFilters> result = new ArrayList<>();

            // An empty string adds no restriction; with a visit it keeps only descriptors
            // scheduled for that visit's scheduled visit, and it is appended to the choice branch
            // only, not the entity branch.
            String visitFilter = "";
            if (visitId != null) {
                GenericRawResults<String[]> svoIdsRaw = Dao.mm.queryRaw("SELECT svo.brameTor_id FROM scheduledvisitobservation svo WHERE svo.scheduledVisit_id IN (" +
                        // Get scheduledVisit IDs for the current visitId
                        "SELECT v.scheduledVisit_id FROM visit v WHERE v._id = ?)", visitId);
                List<String[]> svoIds = svoIdsRaw.getResults();
                List<String> flatSvoIds = new ArrayList<>();
                // Rows with no columns are skipped rather than indexed.
                for (String[] svoId : svoIds) {
                    if (svoId.length > 0) {
                        flatSvoIds.add(svoId[0]);
                    }
                }
                visitFilter = " AND mm._id IN ( " + StringUtils.stringCollectionToSQLString(flatSvoIds) + " )";
            }

            // Both branches return the same column layout. Choice rows get choice_order 0, so they
            // sort by name alone; limit-to rows sort by their stored order, then name. Sorting on
            // ds_order, mm_order, mm_id keeps every row of one descriptor together.
            String query = "" +
                    // Query for MM with choice values
                    "SELECT " +
                    "   mm._id," +
                    "   mm.name," +
                    "   c._id," +
                    "   c.name AS choice_name, " +
                    "   ds.`order` AS ds_order," +
                    "   mm.`order` AS mm_order," +
                    "   0 AS choice_order," +
                    "   mm._id AS mm_id " +
                    "FROM " +
                    "    brametor mm " +
                    "        JOIN " +
                    "    dataset ds ON ds._id = mm.dataset_id " +
                    "        JOIN " +
                    "    measurementtype mt ON mt._id = mm.measurementType_id " +
                    "        JOIN " +
                    "    measurementchoice c ON c.measurementType_id = mt._id" +
                    " WHERE " +
                    "    ds.trial_id = ?" +
                    "    AND mm.type = ? " + visitFilter +
                    // Query for MM with Entity Limit Tos
                    "UNION ALL " +
                    "SELECT " +
                    "    mm._id," +
                    "   mm.name," +
                    "   d._id," +
                    "   d.name AS choice_name," +
                    "   ds.`order` AS ds_order," +
                    "   mm.`order` AS mm_order," +
                    "   l.`order` AS choice_order," +
                    "   mm._id AS mm_id" +
                    " FROM " +
                    "    brametor mm " +
                    "        JOIN " +
                    "    dataset ds ON ds._id = mm.dataset_id " +
                    "        JOIN " +
                    "    mmlimitto l ON l.brameTor_id = mm._id" +
                    "        JOIN " +
                    "    dimension d ON d._id = l.dimension_id" +
                    " WHERE " +
                    "    ds.trial_id = ?" +
                    "    AND mm.type = ? " +
                    "ORDER BY " +
                    "    ds_order," +
                    "    mm_order," +
                    "    mm_id," +
                    "    choice_order," +
                    "    choice_name";

            // Arguments fill the four placeholders in order: trial and CHOICE type for the first
            // branch, then trial and ENTITY type for the second.
            GenericRawResults<String[]> rawResults = Dao.mm.queryRaw(query, trialId,
                    BrameTorType.CHOICE.getStringValue(), trialId, BrameTorType.ENTITY.getStringValue());
            ChoiceFilters choiceMMFilter = null;
            for (String[] row : rawResults) {
                String muid = MMMeasurementDescr.asUniqueId(row[0]);
                String mmname = row[1];
                String id = row[2];
                String name = row[3];
                // A new group starts whenever the descriptor changes, e.g. rows (m1,A), (m1,B),
                // (m2,C) yield two filters, m1 with A and B and m2 with C.
                if (choiceMMFilter == null || !choiceMMFilter.mmUniqueId.equals(muid)) {
                    choiceMMFilter = new ChoiceFilters();
                    choiceMMFilter.mmUniqueId = muid;
                    choiceMMFilter.name = mmname;
                    result.add(choiceMMFilter);
                }
                choiceMMFilter.values.add(new ChoiceFilters.Value(id, name));
            }

            return result;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            LogUtils.e("choice-filters", "error fetching filters", e);
            return new ArrayList<>();
        }
    }

    /**
     * Counts selected values across all filters, e.g. one filter with 1 marked and another with 2
     * gives 3.
     */
    static int countSelected(List<ChoiceFilters> choiceMMs) {
        int count = 0;
        for (ChoiceFilters cmf : choiceMMs) {
            for (Value v : cmf.values) {
                count += v.selected ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Only descriptors with at least one selected value become keys, and each key's ids keep the
     * order of that filter's values.
     */
    static Map<String, Collection<String>> selected(List<ChoiceFilters> choicesMMs) {
        Multimap<String, String> result = ArrayListMultimap.create();
        for (ChoiceFilters cmf : choicesMMs) {
            for (Value v : cmf.values) {
                if (v.selected) {
                    result.put(cmf.mmUniqueId, v.id);
                }
            }
        }
        return result.asMap();
    }

    /**
     * Only ever sets selected to true and never clears it; descriptors missing from the map and
     * ids matching no value are ignored. To mirror the map exactly, call it on a freshly fetched
     * list.
     */
    static void select(List<ChoiceFilters> choicesMMs, Map<String, Collection<String>> choiceMMIds) {
        for (ChoiceFilters cmf : choicesMMs) {
            Collection<String> ids = choiceMMIds.get(cmf.mmUniqueId);
            for (Value v : cmf.values) {
                if (ids != null && ids.contains(v.id)) {
                    v.selected = true;
                }
            }
        }
    }
}
