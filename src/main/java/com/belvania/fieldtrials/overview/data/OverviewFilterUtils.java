/*
 * Appends SQL WHERE fragments for plot position and dimension filters to a query under
 * construction. Each method begins each fragment with " AND ", so the query must already contain a
 * WHERE clause. For every placeholder written, one String parameter is added to params in the same
 * order, and the caller binds them positionally. Nothing is appended when a filter has no values.
 */
package com.belvania.fieldtrials.overview.data;

import android.util.Range;

import com.google.common.base.Function;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.utils.DatabaseUtils;

import java.util.Collection;
import java.util.List;

public class OverviewFilterUtils {

    /**
     * Row filters go on plot.rangePosition and column filters on plot.columnPosition, each as an
     * independent AND clause.
     */
    public static void appendPlotRangeColumnFilters(StringBuilder query, List<String> params, PersistentFilters filters) {
        List<Integer> selectedPlotRows = filters.selectedPlotRows;
        List<Range<Integer>> selectedPlotRowRanges = filters.selectedPlotRowRanges;
        List<Integer> selectedPlotColumns = filters.selectedPlotColumns;
        List<Range<Integer>> selectedPlotColumnRanges = filters.selectedPlotColumnRanges;

        appendValueOrRangeQuery(query, params, "plot.rangePosition", selectedPlotRows, selectedPlotRowRanges);
        appendValueOrRangeQuery(query, params, "plot.columnPosition", selectedPlotColumns, selectedPlotColumnRanges);

    }

    private static void appendValueOrRangeQuery(StringBuilder query, List<String> params, String column, List<Integer> values, List<Range<Integer>> ranges) {
        // adds a filter matching the column against any of the values or any of the ranges

        if (values != null && !values.isEmpty()) {
            query.append(" AND ");
            // This parenthesis opens only when both lists are present, so the IN list and the
            // BETWEEN ranges become one OR group.
            if (ranges != null && !ranges.isEmpty()) query.append("( ");
            query.append(column);
            query.append(" IN (");
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) query.append(",");
                query.append("?");
                params.add(values.get(i).toString());
            }
            query.append(")");
        }

        // Note: if both values and ranges are specified, the parenthesis opened above is closed here
        if (ranges != null && !ranges.isEmpty()) {
            if (values != null && !values.isEmpty()) {
                query.append(" OR ");
            } else {
                query.append(" AND ");
            }

            // For values [1,2] and range 5–7 the result is " AND ( col IN (?,?) OR (col BETWEEN ?
            // AND ?))" with params "1","2","5","7"; each range adds its lower and then upper
            // bound, both inclusive.
            for (int i = 0; i < ranges.size(); i++) {
                if (i > 0) {
                    query.append(" OR ");
                }
                Range<Integer> range = ranges.get(i);
                query.append("(");
                query.append(column);
                query.append(" BETWEEN ? AND ?)");
                params.add(range.getLower().toString());
                params.add(range.getUpper().toString());
            }

            if (values != null && !values.isEmpty()) {
                query.append(")");
            }
        }
    }


    /**
     * Adds one AND clause per dataset dimension meta that has selected values. getFilterColumn
     * supplies the column to match for each meta.
     */
    public static void appendDimensionFilters(final StringBuilder query, final List<String> params,
              final PersistentFilters filters, final String siteIdFilter, Iterable<DatasetDimensionMeta> ddms,
              final String referenceDimColumn, final Function<DatasetDimensionMeta, String> getFilterColumn) {

        for (DatasetDimensionMeta ddm : ddms) {
            Collection<String> values = filters.forDDM(ddm, siteIdFilter);
            // A meta with no selected values for this site adds nothing.
            if (values.size() == 0) {
                continue;
            }

            boolean customerTrial = ddm.dataset.trial.isCustomerTrial();

            query.append(" AND ");
            // For customer trials the clause becomes "(reference IN (...) OR column IN (...))".
            // The values are added to params twice, once for each list, to match the two
            // placeholder groups.
            if (customerTrial) {
                // customer trials also match on the reference dimension column
                query.append("(");
                query.append(referenceDimColumn);
                query.append(" IN (");
                query.append(DatabaseUtils.placeholders(values.size()));
                query.append(") OR ");

                params.addAll(values);
            }

            String column = getFilterColumn.apply(ddm);
            query.append(column);
            query.append(" IN (");
            query.append(DatabaseUtils.placeholders(values.size()));
            query.append(")");
            params.addAll(values);

            if (customerTrial) {
                query.append(")");
            }
        }
    }

}
