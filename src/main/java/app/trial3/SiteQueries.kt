/*
 * Reads and writes the Site table through SQLDelight. Each read method pairs a row-mapping lambda
 * with a Query whose execute builds the SQL and binds the parameters, while each write runs
 * statements on the shared driver and then notifies listeners registered for "Site". Typed ids
 * pass through the adapters given to the constructor: they are encoded to longs when bound and
 * decoded when read, so a column must use the same adapter in both directions. The plain query
 * methods delegate to their WithMapper variants, which hold the mapping from column index to
 * mapper parameter. Queries stay live because their listeners are keyed by the names of the tables
 * they read.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class SiteQueries(
    driver: SqlDriver,
    private val SiteAdapter: Site.GetSitesAdapters,
    private val DatasetAdapter: Dataset2.DatasetAdapters,
    private val CustomerAdapter: Customer2.CustomerIdAdapters,
    private val PartnerAdapter: Partner2.PartnerAdapter
) : TransacterImpl(driver) {
    fun queryByDimensionIds(dimensionId: Collection<String>): Query<Site> = queryByDimensionIdsWithMapper(dimensionId, { dimensionId_, latitude, longitude, partnerId, customerId, countryId, sourceSiteId ->
        Site (dimensionId_, latitude, longitude, partnerId, customerId, countryId, sourceSiteId)
    })
    /**
     * Cursor indices 0–6 follow the Site table's column order because the query uses SELECT *, and
     * selectAll reuses this mapper for Site.*, so reordering the table's columns breaks both; only
     * dimensionId is unwrapped with !!, and a NULL in any other column reaches the mapper as null
     * without touching an adapter.
     */
    fun <T : Any> queryByDimensionIdsWithMapper(dimensionId: Collection<String>, mapper: (
        dimensionId: String,
        latitude: Double?,
        longitude: Double?,
        partnerId: Int?,
        customerId: Int?,
        countryId: Int?,
        sourceSiteId: String?
    ) -> T): Query<T> = DimensionIdsQuery(dimensionId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getDouble(1),
            cursor.getDouble(2),
            cursor.getLong(3)?.let { SiteAdapter.partnerIdAdapter.decode(it) },
            cursor.getLong(4)?.let { SiteAdapter.customerIdAdapter.decode(it) },
            cursor.getLong(5)?.let { SiteAdapter.countryIdAdapter.decode(it) },
            cursor.getString(6)
        )
    }
    /**
     * Every site, read and mapped as queryByDimensionIds reads them (building that query only to
     * take its row mapper runs nothing).
     */
    fun selectAll(): Query<Site> = Query(-1137333901, arrayOf("Site"), driver, "Site.sq", "selectAll",
        """SELECT Site.* FROM Site""", queryByDimensionIds(emptyList()).mapper)
    /**
     * Returns each name once, sorted case-insensitively, so "alpha" comes before "Beta" where a
     * binary sort would put "Beta" first; only sites whose dimensionId matches a Dimension row
     * contribute a name.
     */
    fun getOrderedSiteNames(): Query<String> = Query( -1137333900, arrayOf(
        "Site",
        "Dimension"),
    driver, "Site.sq", "getOrderedListOfUniqueSiteNames",
    "SELECT DISTINCT name FROM Site JOIN Dimension ON Site.dimensionId = Dimension.id ORDER BY name COLLATE NOCASE ASC") { cursor ->
      cursor.getString(0)!!
    }
    fun queryTrialSites(trialId: Collection<Int>): Query<GetTrialSitesData> = queryTrialSitesWithMapper(trialId) { siteId, trialId_, siteName, latitude, longitude, customerId, customerName, partnerId, partnerName ->
      GetTrialSitesData(
        siteId,
        trialId_,
        siteName,
        latitude,
        longitude,
        customerId,
        customerName,
        partnerId,
        partnerName
      )
    }
    /**
     * siteId, trialId and siteName come from inner joins and are unwrapped with !!, while the
     * customer and partner fields come from LEFT JOINs and stay null for a site with no matching
     * Customer or Partner row.
     */
    fun <T : Any> queryTrialSitesWithMapper(trialId: Collection<Int>, mapper: (
        siteId: String,
        trialId: Int,
        siteName: String,
        latitude: Double?,
        longitude: Double?,
        customerId: Int?,
        customerName: String?,
        partnerId: Int?,
        partnerName: String?
    ) -> T): Query<T> = TrialSitesQuery(trialId) { cursor ->
      mapper(
        cursor.getString(0)!!,
            DatasetAdapter.trialIdAdapter.decode(cursor.getLong(1)!!),
            cursor.getString(2)!!,
            cursor.getDouble(3),
            cursor.getDouble(4),
            cursor.getLong(5)?.let { CustomerAdapter.idAdapter.decode(it) },
            cursor.getString(6),
            cursor.getLong(7)?.let { PartnerAdapter.idAdapter.decode(it) },
            cursor.getString(8)
      )
    }
    // Updates the existing row, then inserts one if the site is not stored yet.
    fun upsertSite(
        latitude: Double?,
        longitude: Double?,
        partnerId: Int?,
        customerId: Int?,
        countryId: Int?,
        sourceSiteId: String?,
        dimensionId: String,
    ) {
      // Running both statements in one transaction means a failure in either rolls back the other.
      transaction {
        driver.execute(-493936615, """
            |UPDATE Site SET
            |    latitude = ?,
            |    longitude = ?,
            |    partnerId = ?,
            |    customerId = ?,
            |    countryId = ?,
            |    sourceSiteId = ?
            |WHERE dimensionId = ?
            """.trimMargin(), 7) {
              // The UPDATE binds dimensionId last for its WHERE clause, so its indices are shifted
              // by one against the INSERT below, which binds dimensionId first.
              bindDouble(0, latitude)
              bindDouble(1, longitude)
            bindLong(2, partnerId?.let { SiteAdapter.partnerIdAdapter.encode(it) })
            bindLong(3, customerId?.let { SiteAdapter.customerIdAdapter.encode(it) })
            bindLong(4, countryId?.let { SiteAdapter.countryIdAdapter.encode(it) })
            bindString(5, sourceSiteId)
            bindString(6, dimensionId)
          }
            // OR IGNORE makes a constraint conflict here skip the insert instead of failing the
            // transaction.
            driver.execute(-493936614, """
            |INSERT OR IGNORE INTO Site (
            |    dimensionId,
            |    latitude,
            |    longitude,
            |    partnerId,
            |    customerId,
            |    countryId,
            |    sourceSiteId
            |) VALUES (
            |    ?,
            |    ?,
            |    ?,
            |    ?,
            |    ?,
            |    ?,
            |    ?
            |)
            """.trimMargin(), 7) {
              bindString(0, dimensionId)
                bindDouble(1, latitude)
                bindDouble(2, longitude)
              bindLong(3, partnerId?.let { SiteAdapter.partnerIdAdapter.encode(it) })
              bindLong(4, customerId?.let { SiteAdapter.customerIdAdapter.encode(it) })
              bindLong(5, countryId?.let { SiteAdapter.countryIdAdapter.encode(it) })
              bindString(6, sourceSiteId)
            }
      }
      // Sent once after the transaction, so queries listening on "Site" (the id lookup, selectAll
      // and trial sites) re-run once per upsert; the site-creation query does not listen to Site
      // and is not re-run.
      notifyQueries(-1533473176) { emit ->
        emit("Site")
      }
    }
    /**
     * At most one row comes back; when the trial has no matching site dimension meta, the result
     * has no rows rather than false, and the flag in a returned row must be non-null for the !! to
     * pass.
     */
    fun isSiteCreationAllowed(trialId: Int): Query<Boolean> = SiteCreationAllowedQuery(trialId) { cursor ->
      cursor.getBoolean(0)!!
    }
    fun deleteAllSites() {
      driver.execute(-915341882, """DELETE FROM Site""", 0)
      notifyQueries(-915341882) { emit ->
        emit("Site")
      }
    }
    /**
     * Deletes each site whose dimension belongs to no dataset of the given trials; for trials [3,
     * 5], only sites linked to a dataset of trial 3 or 5 remain. The SQL text changes with the
     * list size, so a null identifier is passed and the statement is not cached. With an empty
     * list the IN clause matches nothing, NOT EXISTS holds for every row, and all sites are
     * deleted.
     */
    fun deleteSitesNotInTrials(trialId: Collection<Int>) {
      val trialIdIndexes = createArguments(count = trialId.size)
      driver.execute(null, """
      |DELETE FROM Site
      |WHERE NOT EXISTS (
      |    SELECT 1 FROM Dimension
      |    JOIN DatasetDimensionMeta ON DatasetDimensionMeta.dimensionMetaId = Dimension.dimensionMetaId
      |    JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
      |    WHERE Dimension.id = Site.dimensionId
      |    AND Dataset.trialId IN $trialIdIndexes
      |)
      """.trimMargin(), trialId.size) {
          // Element i fills placeholder i, encoded with the same trial id adapter that the reads
          // decode with.
          trialId.forEachIndexed { index, long ->
          bindLong(index, DatasetAdapter.trialIdAdapter.encode(long))
          }
      }
      notifyQueries(77546772) { emit ->
        emit("Site")
      }
    }
    /**
     * Backs queryByDimensionIds and rebuilds its SQL on each execute, because the placeholder
     * count follows the collection size; an empty collection yields no rows.
     */
    private inner class DimensionIdsQuery<out T : Any>(
      private val dimensionIds: Collection<String>,
      mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
        val dimensionIdsIndexes = createArguments(count = dimensionIds.size)
        return driver.executeQuery(null, """SELECT * FROM Site WHERE dimensionId IN $dimensionIdsIndexes""", mapper, dimensionIds.size) {
            dimensionIds.forEachIndexed { index, string ->
            bindString(index, string)
            }
        }
      }
      /**
       * Only changes to Site re-run this query.
       */
      override fun addListener(listener: Query.Listener) {
        driver.addListener("Site", listener = listener)
      }
      override fun removeListener(listener: Query.Listener) {
        driver.removeListener("Site", listener = listener)
      }
      override fun toString(): String = "Site.sq:getForSync"
    }
    private inner class TrialSitesQuery<out T : Any>(
      private val trialIds: Collection<Int>,
      mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
        val trialIdsIndexes = createArguments(count = trialIds.size)
        // DISTINCT collapses the repeats that arise when a site is reached through several dataset
        // dimension metas of one trial, but a site in two requested trials still yields one row
        // per trial. ORDER BY siteName, siteId keeps the order stable when names are equal. The
        // permission clause lets every site through when StaffPermission is empty; otherwise a
        // site needs a row for its trial whose siteId is null or equals the site's id. For
        // example, rows (trial 7, null) and (trial 8, "s1") show every site of trial 7 but only s1
        // of trial 8.
        return driver.executeQuery(null, """
          |SELECT DISTINCT
          |    Site.dimensionId AS siteId, DatasetDimension.trialId, Dimension.name AS siteName, Site.latitude, Site.longitude, Customer.id AS customerId, Customer.name AS customerName, Partner.id AS partnerId, Partner.name AS partnerName
          |FROM Dimension
          |JOIN Site ON Site.dimensionId = Dimension.id
          |JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.dimensionId = Dimension.id
          |JOIN DatasetDimensionMeta ON DatasetDimensionMeta.id = DatasetDimensionMetaLimit.datasetDimensionMetaId
          |LEFT JOIN Customer ON Customer.id = Site.customerId
          |LEFT JOIN Partner ON Partner.id = Site.partnerId
          |JOIN (
          |    SELECT Dataset.id, Dataset.trialId
          |    FROM Dataset
          |    JOIN DatasetDimensionMeta ON DatasetDimensionMeta.datasetId = Dataset.id
          |) AS DatasetDimension ON DatasetDimension.id = DatasetDimensionMeta.datasetId
          |AND DatasetDimension.trialId IN $trialIdsIndexes
          |AND (
          |    NOT EXISTS (SELECT 1 FROM StaffPermission)
          |    OR EXISTS (
          |        SELECT 1 FROM StaffPermission
          |        WHERE StaffPermission.trialId = DatasetDimension.trialId
          |        AND (StaffPermission.siteId IS NULL OR StaffPermission.siteId = Site.dimensionId)
          |    )
          |)
          |ORDER BY siteName, siteId
          """.trimMargin(), mapper, trialIds.size) {
          trialIds.forEachIndexed { index, long ->
          bindLong(index, DatasetAdapter.trialIdAdapter.encode(long))
          }
        }
      }
      /**
       * Listens on every table the SQL reads, so changes to permissions, customers or partners
       * also re-run this query.
       */
      override fun addListener(listener: Query.Listener) {
        driver.addListener("Site", "Dataset", "DatasetDimensionMeta", "Dimension", "Customer", "Partner", "DatasetDimensionMetaLimit", "StaffPermission", listener = listener)
      }
      override fun removeListener(listener: Query.Listener) {
        driver.removeListener("Site", "Dataset", "DatasetDimensionMeta", "Dimension", "Customer", "Partner", "DatasetDimensionMetaLimit", "StaffPermission", listener = listener)
      }
      override fun toString(): String = "Site.sq:getTrialSitesData"
    }
    private inner class SiteCreationAllowedQuery<out T : Any>(
      private val trialId: Int,
      mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
        // The flag comes from a 'site' dimension meta that has at least one limited Dimension row
        // and belongs to a dataset of the trial holding some meta marked shouldBeUsedForPlot; with
        // no ORDER BY, SQLite decides which matching row LIMIT 1 keeps.
        return driver.executeQuery(-1841644619, """
          |SELECT DatasetDimensionMeta.shouldAllowCreation
          |FROM DatasetDimensionMeta
          |JOIN DimensionMeta ON DimensionMeta.slug = 'site' AND DimensionMeta.id = DatasetDimensionMeta.dimensionMetaId
          |JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
          |JOIN Dimension ON Dimension.id = DatasetDimensionMetaLimit.dimensionId
          |JOIN (
          |    SELECT Dataset.id AS id
          |    FROM Dataset
          |    JOIN DatasetDimensionMeta ON DatasetDimensionMeta.shouldBeUsedForPlot = 1
          |        AND DatasetDimensionMeta.datasetId = Dataset.id
          |    WHERE Dataset.trialId = ?
          |) subQuery ON subQuery.id = DatasetDimensionMeta.datasetId
          |LIMIT 1
          """.trimMargin(), mapper, 1) {
            bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
        }
      }
      /**
       * Site is not among these tables, so upsertSite and the deletes never re-run this query.
       */
      override fun addListener(listener: Query.Listener) {
        driver.addListener("DatasetDimensionMeta", "DimensionMeta", "DatasetDimensionMetaLimit", "Dimension", "Dataset", listener = listener)
      }
      override fun removeListener(listener: Query.Listener) {
        driver.removeListener("DatasetDimensionMeta", "DimensionMeta", "DatasetDimensionMetaLimit", "Dimension", "Dataset", listener = listener)
      }
      override fun toString(): String = "Site.sq:isSiteCreationAllowedForTrial"
    }
}
