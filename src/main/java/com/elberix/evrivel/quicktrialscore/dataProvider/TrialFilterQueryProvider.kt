/*
 * Builds a SQLite SELECT that lists trials, optionally narrowed by crop, customer, partner and
 * search text, and sorted by trial name. Table and column names are read once from the
 * DatabaseInformationProvider at construction, and filter values are inlined as quoted literals
 * with single quotes doubled. getQuery asks each clause builder for a fragment, drops the blank
 * ones and ANDs the rest. The site and search fragments are correlated subqueries on the outer
 * trial table, and the crop-name search uses the aliased join that getQuery always adds.
 */
package com.elberix.evrivel.quicktrialscore.dataProvider

import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider
import com.elberix.evrivel.quicktrialscore.utils.QueryHelper

class TrialFilterQueryProvider(databaseInformationProvider: DatabaseInformationProvider) {
    private val trialTableName = databaseInformationProvider.trialTableName
    private val siteTableName = databaseInformationProvider.siteTableName
    private val datasetTableName = databaseInformationProvider.datasetTableName
    private val dimensionTableName = databaseInformationProvider.dimensionTableName
    private val treatmentTableName = databaseInformationProvider.treatmentTableName
    private val treatmentFactorTableName = databaseInformationProvider.treatmentFactorTableName
    private val datasetDimensionMetaTableName = databaseInformationProvider.datasetDimensionMetaTableName
    private val datasetDimensionMetaLimitTableName = databaseInformationProvider.datasetDimensionMetaLimitTableName

    private val idField = databaseInformationProvider.idFieldName
    private val trialIdField = databaseInformationProvider.trialIdFieldName
    private val cropIdField = databaseInformationProvider.cropIdFieldName
    private val nameField = databaseInformationProvider.nameFieldName
    private val codeField = databaseInformationProvider.codeFieldName
    private val datasetIdField = databaseInformationProvider.datasetIdFieldName
    private val dimensionIdField = databaseInformationProvider.dimensionIdFieldName
    private val datasetDimensionMetaIdField = databaseInformationProvider.datasetDimensionMetaIdFieldName
    private val customerIdField = databaseInformationProvider.customerIdFieldName
    private val partnerIdField = databaseInformationProvider.partnerIdFieldName
    private val treatmentIdField = databaseInformationProvider.treatmentIdFieldName
    private val disabledField = databaseInformationProvider.disabledFieldName

    private val cropTableAlias = "crop"

    /**
     * Example with trial table T: cropId "c1" with every other filter null or blank yields SELECT
     * T.* FROM T LEFT <crop join> WHERE T.<cropId> = 'c1' ORDER BY T.<name> ASC. With no filters
     * at all, the WHERE part is left out.
     */
    fun getQuery(cropId: String?, customerId: String?, partnerId: String?, searchText: String): String {
        // Format filters to SQLite queries and combine them with AND clause
        val trialFilterClause = listOf(
            getCropFilterClause(cropId),
            getCustomerFilterClause(customerId),
            getPartnerFilterClause(partnerId),
            getSearchClause(searchText)
        ).filter { !it.isBlank() }.joinToString(" AND ")

        val whereClause =
            if (trialFilterClause.isBlank()) ""
            else "WHERE $trialFilterClause"

        // This join is added even when there is no search text, because the crop-name search term
        // refers to this alias. The LEFT prefix keeps trials whose crop id matches no dimension
        // row.
        val cropJoin = QueryHelper.getJoinClause(
            dimensionTableName,
            listOf(idField to "${trialTableName}.${cropIdField}"),
            cropTableAlias
        )

        // Format query string to SQLite query string
        val query =
            "SELECT ${trialTableName}.* FROM $trialTableName LEFT $cropJoin $whereClause ORDER BY ${trialTableName}.${nameField} ASC"

        return query
    }

    /**
     * Filters on the trial's own crop id column, not on the joined crop row.
     */
    private fun getCropFilterClause(cropId: String?): String {
        return if (cropId.isNullOrBlank()) "" else "${trialTableName}.${cropIdField} = '${escapedSqliteString(cropId)}'"
    }

    private fun getCustomerFilterClause(customerId: String?): String {
        return if (customerId.isNullOrBlank()) ""
        else getSiteFilterClause(customerIdField, customerId)
    }

    private fun getPartnerFilterClause(partnerId: String?): String {
        return if (partnerId.isNullOrBlank()) ""
        else getSiteFilterClause(partnerIdField, partnerId)
    }

    /**
     * Builds a scalar subquery that walks from site to dataset dimension meta limit, then to
     * dataset dimension meta, then to dataset, tied to the outer trial. It yields 1 when such a
     * site has the given value and NULL otherwise, so as a WHERE term it keeps only those trials.
     * The customer and partner filters are separate subqueries, so when both are set they may be
     * met by different sites.
     */
    private fun getSiteFilterClause(fieldName: String, fieldValue: String): String {
        val siteDimensionMetaLimitJoin = QueryHelper.getJoinClause(
            datasetDimensionMetaLimitTableName,
            listOf(dimensionIdField to "${siteTableName}.${dimensionIdField}")
        )
        val datasetDimensionMetaJoin = QueryHelper.getJoinClause(
            datasetDimensionMetaTableName,
            listOf(idField to "${datasetDimensionMetaLimitTableName}.${datasetDimensionMetaIdField}")
        )
        val datasetJoin = QueryHelper.getJoinClause(
            datasetTableName,
            listOf(idField to "${datasetDimensionMetaTableName}.${datasetIdField}")
        )

        return "(SELECT 1 FROM $siteTableName $siteDimensionMetaLimitJoin $datasetDimensionMetaJoin $datasetJoin" +
                " WHERE ${datasetTableName}.${trialIdField} = ${trialTableName}.${idField}" +
                "  AND ${siteTableName}.${fieldName} = '${escapedSqliteString(fieldValue)}')"
    }

    /**
     * A trial matches when any of five terms hits: its name, its code, its crop name, the name of
     * a dimension reachable from one of its datasets, or the name of one of its non-disabled
     * treatments.
     */
    private fun getSearchClause(searchText: String): String {
        // Blank text yields an empty fragment, which getQuery then drops.
        if (searchText.isBlank()) return ""

        val cropNameSearchClause =
            getCaseInsensitiveSearchClause("${cropTableAlias}.${nameField}", searchText)

        val treatmentFactorJoin = QueryHelper.getJoinClause(
            treatmentFactorTableName,
            listOf(treatmentIdField to "${treatmentTableName}.${idField}")
        )
        val datasetDimensionMetaJoin = QueryHelper.getJoinClause(
            datasetDimensionMetaTableName,
            listOf(datasetIdField to "${datasetTableName}.${idField}")
        )
        val datasetDimensionMetaLimitJoin = QueryHelper.getJoinClause(
            datasetDimensionMetaLimitTableName,
            listOf(datasetDimensionMetaIdField to "${datasetDimensionMetaTableName}.${idField}")
        )
        val datasetDimensionJoin = QueryHelper.getJoinClause(
            dimensionTableName,
            listOf(idField to "${datasetDimensionMetaLimitTableName}.${dimensionIdField}")
        )

        val datasetSearchClause =
            "EXISTS ( SELECT 1 FROM $datasetTableName $datasetDimensionMetaJoin $datasetDimensionMetaLimitJoin $datasetDimensionJoin" +
                    " WHERE ${getCaseInsensitiveSearchClause("${dimensionTableName}.${nameField}", searchText)}" +
                    " AND ${datasetTableName}.${trialIdField} = ${trialTableName}.${idField})"

        // Only treatments whose disabled flag equals 0 count, and the link to the trial is on the
        // treatment row itself rather than through a dataset.
        val treatmentSearchClause =
            "EXISTS ( SELECT 1 FROM $treatmentTableName $treatmentFactorJoin" +
                    " WHERE ${treatmentTableName}.${disabledField} = 0" +
                    " AND ${treatmentTableName}.${trialIdField} = ${trialTableName}.${idField}" +
                    " AND ${getCaseInsensitiveSearchClause("${treatmentTableName}.${nameField}", searchText)})"

        // Parenthesized so the OR terms stay grouped when combined with the other filters
        return listOf(
            getCaseInsensitiveSearchClause("${trialTableName}.${nameField}", searchText),
            getCaseInsensitiveSearchClause("${trialTableName}.${codeField}", searchText),
            cropNameSearchClause,
            datasetSearchClause,
            treatmentSearchClause,
        ).joinToString(" OR ", prefix = "(", postfix = ")")
    }

    /**
     * LOWER is applied to both the column and the pattern. SQLite's built-in LOWER folds only
     * ASCII letters, so other letters still compare case-sensitively.
     */
    private fun getCaseInsensitiveSearchClause(column: String, text: String): String {
        // The backslash is escaped first; otherwise the backslashes added before % and _ would be
        // doubled again. For example, 50%_x becomes 50\%\_x, which the ESCAPE clause matches
        // literally instead of as wildcards.
        val likeText = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        return "LOWER($column) LIKE '%' || LOWER('${escapedSqliteString(likeText)}') || '%' ESCAPE '\\'"
    }

    /**
     * Doubling single quotes lets a quote sit inside a SQL literal, so it's becomes it''s; no
     * other character is changed.
     */
    private fun escapedSqliteString(input: String): String {
        return input.replace("'", "''")
    }
}
