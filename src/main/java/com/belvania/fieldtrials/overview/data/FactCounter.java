/*
 * Finds, for each dataset and visit, the largest number of non-deleted facts that share one
 * reference dimension and one value for each required or plot dimension, after the overview
 * filters are applied. The constructor runs one query per dataset, and maxCount then answers from
 * memory.
 */
package com.belvania.fieldtrials.overview.data;

import com.j256.ormlite.field.DataType;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.utils.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FactCounter {
    private Map<Dataset, Map<String, Integer>> maxFacts = new HashMap<>();

    FactCounter(List<Dataset> datasets, PersistentFilters filters, String siteId) throws SQLException {
        for (Dataset dataset : datasets) {
            maxFacts.put(dataset, countMaxFactsPerVisit(dataset, filters, siteId));
        }
    }

    private static Map<String, Integer> countMaxFactsPerVisit(Dataset ds, PersistentFilters filters, String siteId) throws SQLException {
        List<String> args = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        // The inner query counts facts per group, and the outer query keeps each visit's largest
        // group. Example: a visit with two facts on one combination and one fact on another gives
        // counts 2 and 1, so the result is 2.
        sb.append("SELECT visit_id, MAX(c) FROM (");
        sb.append("SELECT visit_id, COUNT(*) AS c FROM fact WHERE deleted = 0 AND dataset_id = ?");
        // Bind values are collected in the same order as their placeholders are appended, starting
        // with the dataset id.
        args.add(ds.getId());

        OverviewFilterUtils.appendDimensionFilters(
                sb,
                args,
                filters,
                siteId,
                ds.getDatasetDimensionMetas(),
                "referenceDimId",
                AbstractModelWithDimensions::getDimensionAttr
        );

        sb.append(" GROUP BY referenceDimId, visit_id");
        for (DatasetDimensionMeta ddm : ds.getDatasetDimensionMetas()) {
            // Only required or plot dimensions split groups, so facts that differ only in other
            // dimensions are counted together.
            if (ddm.required || ddm.useForPlot) {
                sb.append(",");
                sb.append(Fact.getDimensionAttr(ddm));
            }
        }
        sb.append(") t GROUP BY visit_id");

        Map<String, Integer> counts = new HashMap<>();
        // Each row holds the visit id and its maximum count as strings.
        for (String[] row : SharedStore.rows(sb, args, 2)) {
            counts.put(row[0], Integer.valueOf(row[1]));
        }
        return counts;
    }

    int maxCount(OverviewVisit visit, Dataset ds) {
        Map<String, Integer> visitCount = maxFacts.get(ds);
        Integer count = visitCount == null ? null : visitCount.get(visit.id);
        // A visit with no counted facts still gets 1, and so does a dataset that was not passed to
        // the constructor, because the lookup uses the dataset's own equality.
        if (count == null) {
            return 1;
        }
        return Math.max(1, count);
    }
}
