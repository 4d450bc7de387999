/*
 * Copies a fact, extra or visit row into its matching log table as a draft entry linked to the
 * source row's id. The static block builds one INSERT OR REPLACE ... SELECT statement per table.
 * log reads the newest log entry for that source and decides whether to start a new version or
 * overwrite the current draft. The public methods only pass a table name, statement and id to log,
 * and logFact and logFacts return the log entry ids.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.messages.android.ChangeReasonLogs;
import com.belvania.fieldtrials.utils.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("unchecked")
public class RecordLogs {
    private static final String factLogQuery;
    private static final String extraLogQuery;
    private static final String visitLogQuery;

    static {
        // This list is used both in the INSERT column list and the SELECT list, so each copied
        // value lands in the log column of the same name. Every entry starts with a comma because
        // it follows the fixed columns.
        final StringBuilder additionalColumns = new StringBuilder();
        additionalColumns.append(",createdTimestamp");
        additionalColumns.append(",timestamp");
        additionalColumns.append(",deleted");
        additionalColumns.append(",location");
        additionalColumns.append(",visit_id");
        additionalColumns.append(",dataset_id");
        additionalColumns.append(",referenceDimId");
        additionalColumns.append(",dimUser_id");
        additionalColumns.append(",historyId");

        // Appends dim_0 through dim_(DIMENSION_COUNT - 1).
        for (int i = 0; i < AbstractModelWithDimensions.DIMENSION_COUNT; i++) {
            additionalColumns.append(",dim_");
            additionalColumns.append(i);
        }

        final StringBuilder additionalMeasurementColumns = new StringBuilder();
        // Pairs each measurement slot with its unit column; with N_MEASUREMENT_META of 2 this
        // yields ,mes_0,mes_unit_0,mes_1,mes_unit_1.
        for (int i = 0; i < Fact.N_MEASUREMENT_META; i++) {
            additionalMeasurementColumns.append(",mes_");
            additionalMeasurementColumns.append(i);
            additionalMeasurementColumns.append(",mes_unit_");
            additionalMeasurementColumns.append(i);
        }

        // The three leading placeholders take the log entry id, version and state, the source
        // row's _id is copied into source_id, and the last placeholder selects that source row.
        factLogQuery = "INSERT OR REPLACE INTO factlog " +
                "(_id, version, state, source_id, treatment_id" +
                additionalColumns +
                additionalMeasurementColumns +
                ") " +
                "SELECT ?, ?, ?, _id, treatment_id" +
                additionalColumns +
                additionalMeasurementColumns +
                " FROM fact WHERE _id = ?";
        extraLogQuery = "INSERT OR REPLACE INTO extralog " +
                "(_id, version, state, source_id, comment, filename, fact_id, factRanking_id, brameTor_id" +
                additionalColumns +
                ") " +
                "SELECT ?, ?, ?, _id, comment, filename, fact_id, factRanking_id, brameTor_id" +
                additionalColumns +
                " FROM extra WHERE _id = ?";
        // Visit logs copy their own fixed column set and leave out the shared dimension and
        // measurement columns.
        visitLogQuery = "INSERT OR REPLACE INTO visitlog " +
                "(_id, version, state, source_id" +
                ",deleted, scheduledVisit_id, date, site_id, timestamp, createdTimestamp, historyId" +
                ") " +
                "SELECT ?, ?, ?, _id" +
                ",deleted, scheduledVisit_id, date, site_id, timestamp, createdTimestamp, historyId" +
                " FROM visit WHERE _id = ?";
    }

    @SneakyThrows
    private static String log(String tableName, String logQuery, String originalId) {
        // These defaults apply when the source has never been logged: version -1 becomes 0 below,
        // and the null timestamp forces a new id.
        int version = -1;
        String state = "draft";
        String lastId = null;
        Date lastUpdateTimestamp = null;
        final List<String[]> logResults = ChangeReasonLogs.db
                .queryRaw(
                        "SELECT _id, version, state, timestamp FROM " + tableName
                                + " WHERE source_id = ? ORDER BY version DESC LIMIT 1",
                        originalId).getResults();

        if (logResults.size() > 0) {
            version = Integer.parseInt(logResults.get(0)[1]);
            state = logResults.get(0)[2];
            try {
                lastUpdateTimestamp = DateUtils.LOCAL_TIMESTAMP_DATE_FORMAT.parse(logResults.get(0)[3]);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        // The timestamp read above is the source's timestamp copied into the log, not the time of
        // logging. An entry is reused only while it is a draft whose timestamp is less than five
        // seconds old. Example: the newest entry is version 3, draft, stamped 2 s ago, so its id
        // is reused and the version stays 3; stamped 10 s ago or not a draft, it gets a new UUID
        // and version 4.
        final Date fiveSecondsInThePast = new Date(new Date().getTime() - 5000L);

        if (!"draft".equals(state) || lastUpdateTimestamp == null
                || lastUpdateTimestamp.getTime() <= fiveSecondsInThePast.getTime()) {
            lastId = UUID.randomUUID().toString();
            version += 1;
        } else {
            lastId = logResults.get(0)[0];
        }

        // With a reused id, the REPLACE part of the statement replaces the row whose _id
        // conflicts. The state is always written as draft.
        ChangeReasonLogs.db.executeRaw(logQuery,
                lastId, Integer.toString(version), "draft",
                originalId);
        return lastId;
    }

    public static void logExtra(UUID extraId) {
        log("extralog", extraLogQuery, extraId.toString());
    }

    public static void logExtras(List<UUID> extraIds) {
        for (UUID extraId : extraIds) {
            logExtra(extraId);
        }
    }

    public static String logFact(UUID factId) {
        return log("factlog", factLogQuery, factId.toString());
    }

    /**
     * Keys are fact ids and values are the log entry ids returned by logFact; a fact id listed
     * twice keeps only the last call's result.
     */
    public static Map<UUID, String> logFacts(List<UUID> factIds){
        Map<UUID, String> logFactIds = new HashMap<>();
        for(UUID factId : factIds){
            logFactIds.put(factId, logFact(factId));
        }
        return logFactIds;
    }

    public static void logVisit(String sourceId) {
        log("visitlog", visitLogQuery, sourceId);
    }
}
