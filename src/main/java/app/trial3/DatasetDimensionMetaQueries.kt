/*
 * Reads and writes the DatasetDimensionMeta table through a SqlDriver, linking its rows by id to
 * Dataset, DimensionMeta, DatasetDimensionMetaLimit, Dimension and Site rows. Each read has two
 * layers: a generic method takes a mapper lambda and passes it the cursor columns, decoded by the
 * constructor's adapters, and a plain wrapper supplies a mapper that builds a row class. Queries
 * without parameters are built inline with Query, while parameterised ones use private inner Query
 * subclasses that bind their arguments on every execution and register listeners on each table
 * they read. The insert and delete methods call notifyQueries for DatasetDimensionMeta after their
 * statement runs, and every query here listens on that table, so observers re-run after any write
 * made through this class.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.dataset.model.GetWithLimits
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The adapters convert between the Int values the mappers receive and the Long values that
 * cursor.getLong and bindLong use. datasetDimensionMetaLimitAdapter is used only by
 * selectAllWithLimits, dimensionMetaAdapter only by queryTrialDimensionsForFiltering and
 * siteAdapter only by querySourceSiteOptions. TransacterImpl supplies the driver, createArguments
 * and notifyQueries used below.
 */
class DatasetDimensionMetaQueries(
  driver: SqlDriver,
  private val datasetDimensionMetaAdapter: DatasetDimensionMeta2.DatasetDimensionMetaAdapter,
  private val datasetAdapter: Dataset2.DatasetAdapters,
  private val datasetDimensionMetaLimitAdapter: DatasetDimensionMetaLimit2.DatasetDimensionMetaLimitAdapters,
  private val dimensionMetaAdapter: DimensionMeta.Adapter,
  private val siteAdapter: Site.GetSitesAdapters,
) : TransacterImpl(driver) {
  /**
   * Maps each row of a SELECT * by position, so indexes 0 to 8 must follow the column order of the
   * DatasetDimensionMeta table; adding or moving a column there shifts every index after it. Every
   * column is read with !!, so a NULL in any of them throws instead of reaching the mapper.
   */
  public fun <T : Any> queryEntriesForDatasets(
    datasetId: Collection<Int>,
    mapper: (
      Int,
      Int,
      Int,
      String,
      Boolean,
      Boolean,
      Boolean,
      Int,
      Int,
    ) -> T,
  ): Query<T> = EntriesForDatasetsQuery(datasetId) { cursor ->
    mapper(
      datasetDimensionMetaAdapter.idAdapter.decode(cursor.getLong(0)!!),
      datasetDimensionMetaAdapter.orderAdapter.decode(cursor.getLong(1)!!),
      datasetDimensionMetaAdapter.internalOrderAdapter.decode(cursor.getLong(2)!!),
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getBoolean(5)!!,
      cursor.getBoolean(6)!!,
      datasetDimensionMetaAdapter.datasetIdAdapter.decode(cursor.getLong(7)!!),
      datasetDimensionMetaAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(8)!!)
    )
  }

  /**
   * Returns every row whose datasetId is in the given collection, one DatasetDimensionMeta2 per
   * row, built from the nine positional columns.
   */
  public fun getEntriesForDatasets(datasetId: Collection<Int>): Query<DatasetDimensionMeta2> {
    // datasetId_ carries the row's own datasetId; the underscore keeps it apart from the method's
    // collection argument of the same name.
    return queryEntriesForDatasets(datasetId) { id, order, internalOrder, visibility, isRequired,
        shouldBeUsedForPlot, shouldAllowCreation, datasetId_, dimensionMetaId ->
      DatasetDimensionMeta2(
        id,
        order,
        internalOrder,
        visibility,
        isRequired,
        shouldBeUsedForPlot,
        shouldAllowCreation,
        datasetId_,
        dimensionMetaId
      )
    }
  }

  /**
   * For each required, non-plot meta in the given trials whose DimensionMeta slug is not 'site',
   * yields its dataset id, its own id and how many non-optional limits it has; a meta with none
   * still appears, with count zero.
   */
  public fun getNonPlotCombinationsCountForTrials(trialId: Collection<Int>):
      Query<GetNonPlotCombinationsCountForTrials> {
    return queryNonPlotCombinationsCountForTrials(trialId) { datasetId, id, count ->
      GetNonPlotCombinationsCountForTrials(datasetId, id, count)
    }
  }

  /**
   * Column 2 is the raw COUNT and is passed on as a Long without an adapter, unlike the two id
   * columns before it.
   */
  public fun <T : Any> queryNonPlotCombinationsCountForTrials(
    trialId: Collection<Int>,
    mapper: (Int, Int, Long) -> T,
  ): Query<T> = NonPlotCombinationsCountForTrialsQuery(trialId) { cursor ->
    mapper(
      datasetDimensionMetaAdapter.datasetIdAdapter.decode(cursor.getLong(0)!!),
      datasetDimensionMetaAdapter.idAdapter.decode(cursor.getLong(1)!!),
      cursor.getLong(2)!!
    )
  }

  /**
   * Lists datasetId and limit dimensionId pairs for the optional limits of required, non-plot
   * metas; a meta with several such limits gives one pair per limit.
   */
  public fun optionalDimensions(): Query<OptionalDimensions> {
    return queryOptionalDimensions { datasetId, dimensionId ->
      OptionalDimensions(datasetId, dimensionId)
    }
  }

  /**
   * Built directly with Query because it takes no parameters; the table array names what it
   * listens to, so a write to either table re-runs it.
   */
  public fun <T : Any> queryOptionalDimensions(mapper: (Int, String) -> T): Query<T> = Query(792042215,
      arrayOf("DatasetDimensionMeta", "DatasetDimensionMetaLimit"), driver, "DatasetDimensionMeta.sq",
      "getOptionalDimensions", """
  |SELECT datasetId, dimensionId FROM DatasetDimensionMeta
  |JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
  |WHERE DatasetDimensionMeta.shouldBeUsedForPlot = 0
  |AND DatasetDimensionMeta.isRequired = 1
  |AND DatasetDimensionMetaLimit.isOptional = 1
  """.trimMargin()) { cursor ->
    mapper(
      datasetDimensionMetaAdapter.datasetIdAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!
    )
  }

  /**
   * Gives internalOrder and dimensionMetaId for each plot meta of one dataset; the SQL has no
   * ORDER BY, so a caller that needs them ordered must sort by internalOrder itself.
   */
  public fun getPlotDimensionMetaIdAndOrderForDataset(datasetId: Int):
      Query<GetPlotDimensionMetaIdAndOrderForDataset> {
    return queryPlotDimensionMetaIdAndOrderForDataset(datasetId) { internalOrder, dimensionMetaId ->
      GetPlotDimensionMetaIdAndOrderForDataset(internalOrder, dimensionMetaId)
    }
  }

  /**
   * Column 0 is internalOrder and column 1 is dimensionMetaId, and the mapper receives them in
   * that order; both are Int, so swapping them on only one side would compile and silently
   * exchange the values.
   */
  public fun <T : Any> queryPlotDimensionMetaIdAndOrderForDataset(datasetId: Int, mapper: (Int, Int) -> T):
      Query<T> = PlotDimensionMetaIdAndOrderQuery(datasetId) { cursor ->
    mapper(
      datasetDimensionMetaAdapter.internalOrderAdapter.decode(cursor.getLong(0)!!),
      datasetDimensionMetaAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(1)!!)
    )
  }

  /**
   * For one dataset, counts the limit rows of each required, non-plot meta. The inner JOIN means a
   * meta with no limit row is missing from the result rather than reported as zero, unlike
   * getNonPlotCombinationsCountForTrials.
   */
  public fun getRequiredDimensionsCountPerDatasetDimensionMeta(datasetId: Int):
      Query<GetRequiredDimensionsCountPerDatasetDimensionMeta> {
    return queryRequiredDimensionsCountPerDatasetDimensionMeta(datasetId) { id, count ->
      GetRequiredDimensionsCountPerDatasetDimensionMeta(id, count)
    }
  }

  public fun <T : Any> queryRequiredDimensionsCountPerDatasetDimensionMeta(
    datasetId: Int,
    mapper: (Int, Long) -> T,
  ): Query<T> = RequiredDimensionsCountQuery(datasetId) { cursor ->
    mapper(
      datasetDimensionMetaAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getLong(1)!!
    )
  }

  /**
   * Returns the internalOrder of the rows that pair one dataset with one DimensionMeta; with no
   * such row the result is empty, and it holds more than one value only if the table has several
   * rows for that pair.
   */
  public fun getSiteDatasetDimensionMeta(datasetId: Int, dimensionMetaId: Int): Query<Int> =
      SiteDatasetDimensionMetaQuery(datasetId, dimensionMetaId) { cursor ->
    datasetDimensionMetaAdapter.internalOrderAdapter.decode(cursor.getLong(0)!!)
  }

  /**
   * Ids of the required or plot metas for one DimensionMeta across all datasets of a trial;
   * dimensionMetaId comes first, then trialId, matching the placeholder order in the SQL.
   */
  public fun getSiteDatasetDimensionMetasInTrial(dimensionMetaId: Int, trialId: Int): Query<Int> =
      SiteDatasetDimensionMetasInTrialQuery(dimensionMetaId, trialId) { cursor ->
    datasetDimensionMetaAdapter.idAdapter.decode(cursor.getLong(0)!!)
  }

  /**
   * For each dataset in the collection, yields its id, its trialId and the internalOrder of its
   * meta whose DimensionMeta slug is 'site'; a dataset without such a meta yields no row.
   */
  public fun getSiteDimensionOrderForDatasets(id: Collection<Int>): Query<GetSiteDimensionOrderForDatasets> {
    return siteDimensionOrderForDatasets(id) { id_, trialId, internalOrder ->
      GetSiteDimensionOrderForDatasets(id_, trialId, internalOrder)
    }
  }

  /**
   * Always yields one row, because SELECT EXISTS returns 0 or 1 even when nothing matches; the
   * value is true when the dataset has at least one meta with isRequired = 0.
   */
  public fun queryDatasetHasOptionalDimensions(datasetId: Int): Query<Boolean> =
      DatasetHasOptionalDimensionsQuery(datasetId) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * The first two columns come from the Dataset table and are decoded with datasetAdapter; only
   * the third belongs to DatasetDimensionMeta.
   */
  public fun <T : Any> siteDimensionOrderForDatasets(id: Collection<Int>, mapper: (Int, Int, Int) -> T):
      Query<T> = SiteDimensionOrderQuery(id) { cursor ->
    mapper(
      datasetAdapter.idAdapter.decode(cursor.getLong(0)!!),
      datasetAdapter.trialIdAdapter.decode(cursor.getLong(1)!!),
      datasetDimensionMetaAdapter.internalOrderAdapter.decode(cursor.getLong(2)!!)
    )
  }

  /**
   * Removes every row of the table, with no filter and no bound parameters.
   */
  public fun deleteAll() {
    driver.execute(1240332186, """DELETE FROM DatasetDimensionMeta""", 0)
    // Runs after the delete, so listening queries re-read an already emptied table.
    notifyQueries(1240332186) { emit -> emit("DatasetDimensionMeta") }
  }

  /**
   * Reads the internalOrder of the dataset's meta whose DimensionMeta slug is 'site'; the slug
   * test sits in the inner JOIN's ON clause, where it filters the same way a WHERE condition
   * would.
   */
  public fun getSiteOrder(datasetId: Int): Query<Int> = SiteOrderQuery(datasetId) { cursor ->
    datasetDimensionMetaAdapter.internalOrderAdapter.decode(cursor.getLong(0)!!)
  }

  /**
   * Deletes every row whose datasetId matches no Dataset of the given trials, including rows whose
   * dataset no longer exists. For trials 1 and 2, a row for a dataset of trial 3 is removed and
   * one for a dataset of trial 1 is kept.
   */
  public fun deleteNotInTable(trialId: Collection<Int>) {
    // One placeholder per trial id; because the SQL text changes with the collection size, execute
    // gets null instead of a fixed identifier.
    val trialIdIndexes = createArguments(count = trialId.size)
    driver.execute(null, """
        |DELETE FROM DatasetDimensionMeta
        |WHERE datasetId NOT IN (SELECT id FROM Dataset WHERE trialId IN $trialIdIndexes)
        """.trimMargin(), trialId.size) {
          // Binds each trial id at the same zero-based index as its placeholder, encoded through
          // the Dataset trialId adapter, since the subquery compares against Dataset.trialId.
          trialId.forEachIndexed { index, trialId_ ->
            bindLong(index, datasetAdapter.trialIdAdapter.encode(trialId_))
          }
        }
    // Only DatasetDimensionMeta is announced, as it is the only table the statement changes.
    notifyQueries(1866360808) { emit -> emit("DatasetDimensionMeta") }
  }

  /**
   * Deletes the rows of the given trials' datasets.
   */
  public fun deleteInTrials(trialId: Collection<Int>) {
    // Mirrors deleteNotInTable with IN in place of NOT IN, so here only rows belonging to datasets
    // of the listed trials are removed.
    val trialIdIndexes = createArguments(count = trialId.size)
    driver.execute(null, """
        |DELETE FROM DatasetDimensionMeta
        |WHERE datasetId IN (SELECT id FROM Dataset WHERE trialId IN $trialIdIndexes)
        """.trimMargin(), trialId.size) {
          trialId.forEachIndexed { index, trialId_ ->
            bindLong(index, datasetAdapter.trialIdAdapter.encode(trialId_))
          }
        }
    notifyQueries(1866360809) { emit -> emit("DatasetDimensionMeta") }
  }

  /**
   * Names and coordinates of the sites reached from a dataset through its metas' limits; sites
   * missing either latitude or longitude are left out, and a site reached through several limits
   * appears once per limit.
   */
  public fun getSitesWithLocationInDataset(datasetId: Int): Query<SitesWithLocation> {
    return querySitesWithLocationInDataset(datasetId) { name, latitude, longitude ->
      SitesWithLocation(name, latitude, longitude)
    }
  }

  /**
   * getDouble(...)!! does not meet NULL here because the SQL excludes rows with a NULL latitude or
   * longitude; dropping those conditions would make the !! throw.
   */
  public fun <T : Any> querySitesWithLocationInDataset(datasetId: Int, mapper: (
    String,
    Double,
    Double,
  ) -> T): Query<T> = SitesWithLocationQuery(datasetId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!,
      cursor.getDouble(2)!!
    )
  }

  /**
   * Lists every meta of one dataset as dimensionMetaId and internalOrder, with no filter on the
   * plot or required flags.
   */
  public fun getAllDatasetDimensionMetasForDataset(datasetId: Int):
      Query<GetAllDatasetDimensionMetasForDataset> {
    return queryDatasetDimensionMetasForDataset(datasetId) { dimensionMetaId, internalOrder ->
      GetAllDatasetDimensionMetasForDataset(dimensionMetaId, internalOrder)
    }
  }

  /**
   * Column order here is dimensionMetaId, then internalOrder, the reverse of
   * queryPlotDimensionMetaIdAndOrderForDataset; both are Int, so mixing the two up would still
   * compile.
   */
  public fun <T : Any> queryDatasetDimensionMetasForDataset(datasetId: Int, mapper: (Int, Int) -> T):
      Query<T> = DatasetDimensionMetasForDatasetQuery(datasetId) { cursor ->
    mapper(
      datasetDimensionMetaAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(0)!!),
      datasetDimensionMetaAdapter.internalOrderAdapter.decode(cursor.getLong(1)!!)
    )
  }

  /**
   * Site options for one dataset's plot metas: dimension id, name and nullable country id, sorted
   * by name, with the id breaking ties so that equal names keep a stable order.
   */
  public fun getSourceSiteOptions(datasetId: Int): Query<SourceSiteOption> {
    return querySourceSiteOptions(datasetId) { id, name, countryId ->
      SourceSiteOption(id, name, countryId)
    }
  }

  /**
   * countryId is the only nullable column, so it is decoded only when present and passed on as
   * null otherwise; the two string columns use !!.
   */
  public fun <T : Any> querySourceSiteOptions(datasetId: Int, mapper: (String, String, Int?) -> T):
      Query<T> = SourceSiteOptionsQuery(datasetId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)?.let { siteAdapter.countryIdAdapter.decode(it) }
    )
  }

  /**
   * Every datasetId and limit dimensionId pair, whatever the flags; metas without limits
   * contribute nothing because of the inner JOIN.
   */
  public fun getAllValidDimension(): Query<ValidDimension> {
    return queryAllValidDimensions { datasetId, dimensionId ->
      ValidDimension(datasetId, dimensionId)
    }
  }

  /**
   * No ORDER BY, so rows arrive in whatever order the database produces.
   */
  public fun <T : Any> queryAllValidDimensions(mapper: (Int, String) -> T): Query<T> = Query(530369009,
      arrayOf("DatasetDimensionMetaLimit", "DatasetDimensionMeta"), driver, "DatasetDimensionMeta.sq",
      "getAllValidDimension", """
  |SELECT datasetId, DatasetDimensionMetaLimit.dimensionId FROM DatasetDimensionMeta
  |JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
  """.trimMargin()) { cursor ->
    mapper(
      datasetDimensionMetaAdapter.datasetIdAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!
    )
  }

  /**
   * Rows for one trial whose limit dimension id is in dimensionIds, limited to required or plot
   * metas and excluding the DimensionMeta with slug 'site'.
   */
  public fun getTrialDimensionsForFiltering(trialId: Int, dimensionIds: Collection<String>):
      Query<TrialDimensionFilter> {
    return queryTrialDimensionsForFiltering(trialId, dimensionIds) { dimensionMetaId, dimensionMetaName,
        shouldBeUsedForPlot, dimensionId, dimensionName, isOptional, datasetId, datasetOrder,
        datasetDimensionMetaOrder ->
      TrialDimensionFilter(
        dimensionMetaId,
        dimensionMetaName,
        shouldBeUsedForPlot,
        dimensionId,
        dimensionName,
        isOptional,
        datasetId,
        datasetOrder,
        datasetDimensionMetaOrder
      )
    }
  }

  /**
   * The nine columns are read by position in the aliased order of the SELECT; columns 2 and 5 are
   * flags, and each id is decoded with the adapter of the table it comes from.
   */
  public fun <T : Any> queryTrialDimensionsForFiltering(
    trialId: Int,
    dimensionIds: Collection<String>,
    mapper: (
      Int,
      String,
      Boolean,
      String,
      String,
      Boolean,
      Int,
      Int,
      Int,
    ) -> T,
  ): Query<T> = TrialDimensionsForFilteringQuery(trialId, dimensionIds) { cursor ->
    mapper(
      dimensionMetaAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getBoolean(5)!!,
      datasetAdapter.idAdapter.decode(cursor.getLong(6)!!),
      datasetAdapter.orderAdapter.decode(cursor.getLong(7)!!),
      datasetDimensionMetaAdapter.internalOrderAdapter.decode(cursor.getLong(8)!!)
    )
  }

  /**
   * Ids of a trial's metas for the given DimensionMeta that are neither plot nor required, allow
   * creation and have at least one limit row.
   */
  public fun getCandidatesToAddDimension(trialId: Int, dimensionMetaId: Int): Query<Int> =
      CandidatesToAddDimensionQuery(trialId, dimensionMetaId) { cursor ->
    datasetDimensionMetaAdapter.idAdapter.decode(cursor.getLong(0)!!)
  }

  /**
   * COUNT(*) always returns exactly one row, so the query holds a single value, which is 0 for a
   * dataset with no metas.
   */
  public fun getDimensionMetaCounts(datasetId: Int): Query<Long> =
      DatasetDimensionMetaCountQuery(datasetId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * One GetWithLimits per joined row: a meta with three limits gives three rows, and a meta with
   * none gives one row whose limit fields are null.
   */
  public fun getWithLimits(): Query<GetWithLimits> {
    // id_ is the limit's own id, kept apart from the meta's id by the underscore.
    return selectAllWithLimits { id, order, internalOrder, visibility, isRequired, shouldBeUsedForPlot,
        shouldAllowCreation, datasetId, dimensionMetaId, id_, dimensionId, isOptional,
        datasetDimensionMetaId, limitText ->
      GetWithLimits(
        id,
        order,
        internalOrder,
        visibility,
        isRequired,
        shouldBeUsedForPlot,
        shouldAllowCreation,
        datasetId,
        dimensionMetaId,
        id_,
        dimensionId,
        isOptional,
        datasetDimensionMetaId,
        limitText
      )
    }
  }

  /**
   * SELECT * across both tables gives the nine DatasetDimensionMeta columns at 0 to 8, followed by
   * the five DatasetDimensionMetaLimit columns at 9 to 13, so both tables' column orders fix these
   * indexes. The limit columns come from a LEFT JOIN and may all be NULL, which is why they are
   * read without !! and their ids are decoded only when present.
   */
  public fun <T : Any> selectAllWithLimits(mapper: (
    Int,
    Int,
    Int,
    String,
    Boolean,
    Boolean,
    Boolean,
    Int,
    Int,
    Int?,
    String?,
    Boolean?,
    Int?,
    String?,
  ) -> T): Query<T> = Query(-754925032, arrayOf("DatasetDimensionMeta", "DatasetDimensionMetaLimit"),
      driver, "DatasetDimensionMeta.sq", "getWithLimits", """
  |SELECT * FROM DatasetDimensionMeta
  |LEFT JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
  """.trimMargin()) { cursor ->
    mapper(
      datasetDimensionMetaAdapter.idAdapter.decode(cursor.getLong(0)!!),
      datasetDimensionMetaAdapter.orderAdapter.decode(cursor.getLong(1)!!),
      datasetDimensionMetaAdapter.internalOrderAdapter.decode(cursor.getLong(2)!!),
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getBoolean(5)!!,
      cursor.getBoolean(6)!!,
      datasetDimensionMetaAdapter.datasetIdAdapter.decode(cursor.getLong(7)!!),
      datasetDimensionMetaAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(8)!!),
      cursor.getLong(9)?.let { datasetDimensionMetaLimitAdapter.idAdapter.decode(it) },
      cursor.getString(10),
      cursor.getBoolean(11),
      cursor.getLong(12)?.let { datasetDimensionMetaLimitAdapter.datasetDimensionMetaIdAdapter.decode(it) },
      cursor.getString(13)
    )
  }

  /**
   * Dataset id, trialId, dimensionMetaId, internalOrder and plot flag for each plot or required
   * meta across all datasets; the flag lets callers tell the two kinds apart.
   */
  public fun getDimensionMetaOrdersForTrials(): Query<GetDimensionMetaOrdersForTrials> {
    return queryDimensionMetaOrdersForTrials { id, trialId, dimensionMetaId, internalOrder,
        shouldBeUsedForPlot ->
      GetDimensionMetaOrdersForTrials(id, trialId, dimensionMetaId, internalOrder, shouldBeUsedForPlot)
    }
  }

  /**
   * The unqualified dimensionMetaId, internalOrder and flag columns resolve to
   * DatasetDimensionMeta; if Dataset gained a column with one of those names, the SQL would become
   * ambiguous.
   */
  public fun <T : Any> queryDimensionMetaOrdersForTrials(mapper: (Int, Int, Int, Int, Boolean) -> T):
      Query<T> = Query(1973653488, arrayOf("Dataset", "DatasetDimensionMeta"), driver,
      "DatasetDimensionMeta.sq", "getDimensionMetaOrdersForTrials", """
  |SELECT Dataset.id, Dataset.trialId, dimensionMetaId, internalOrder, shouldBeUsedForPlot FROM DatasetDimensionMeta
  |JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
  |WHERE shouldBeUsedForPlot = 1 OR isRequired = 1
  """.trimMargin()) { cursor ->
    mapper(
      datasetAdapter.idAdapter.decode(cursor.getLong(0)!!),
      datasetAdapter.trialIdAdapter.decode(cursor.getLong(1)!!),
      datasetDimensionMetaAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(2)!!),
      datasetDimensionMetaAdapter.internalOrderAdapter.decode(cursor.getLong(3)!!),
      cursor.getBoolean(4)!!
    )
  }

  /**
   * Inserts one row; a null id binds NULL to the id column, leaving its value to the database.
   */
  public fun insertEntity(
    id: Int?,
    order: Int,
    internalOrder: Int,
    visibility: String,
    isRequired: Boolean,
    shouldBeUsedForPlot: Boolean,
    shouldAllowCreation: Boolean,
    datasetId: Int,
    dimensionMetaId: Int,
  ) {
    // order is quoted with backticks because ORDER is an SQL keyword; without them the statement
    // would not parse.
    driver.execute(792831381, """
        |INSERT INTO DatasetDimensionMeta (
        |    id,
        |    `order`,
        |    internalOrder,
        |    visibility,
        |    isRequired,
        |    shouldBeUsedForPlot,
        |    shouldAllowCreation,
        |    datasetId,
        |    dimensionMetaId
        |) VALUES (
        |    ?, ?, ?, ?, ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 9) {
          // Indexes 0 to 8 follow the column list above, and the count 9 passed to execute must
          // match them.
          bindLong(0, id?.let { datasetDimensionMetaAdapter.idAdapter.encode(it) })
          bindLong(1, datasetDimensionMetaAdapter.orderAdapter.encode(order))
          bindLong(2, datasetDimensionMetaAdapter.internalOrderAdapter.encode(internalOrder))
          bindString(3, visibility)
          bindBoolean(4, isRequired)
          bindBoolean(5, shouldBeUsedForPlot)
          bindBoolean(6, shouldAllowCreation)
          bindLong(7, datasetDimensionMetaAdapter.datasetIdAdapter.encode(datasetId))
          bindLong(8, datasetDimensionMetaAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId))
        }
    // Uses the same identifier that was passed to execute, so listeners on DatasetDimensionMeta
    // re-run after the insert.
    notifyQueries(792831381) { emit -> emit("DatasetDimensionMeta") }
  }

  /**
   * Trial id, dimensionMetaId and internalOrder of the plot metas that belong to the given
   * datasets.
   */
  public fun getDimensionMetaOrdersInPlotDimensions(id: Collection<Int>):
      Query<GetDimensionMetaOrdersInPlotDimensions> {
    return queryDimensionMetaOrdersInPlotDimensions(id) { trialId, dimensionMetaId, internalOrder ->
      GetDimensionMetaOrdersInPlotDimensions(trialId, dimensionMetaId, internalOrder)
    }
  }

  /**
   * Column 0 is Dataset.trialId, decoded with datasetAdapter; it is not the dataset id that the
   * input collection holds.
   */
  public fun <T : Any> queryDimensionMetaOrdersInPlotDimensions(id: Collection<Int>,
      mapper: (Int, Int, Int) -> T): Query<T> = DimensionMetaOrdersInPlotQuery(id) { cursor ->
    mapper(
      datasetAdapter.trialIdAdapter.decode(cursor.getLong(0)!!),
      datasetDimensionMetaAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(1)!!),
      datasetDimensionMetaAdapter.internalOrderAdapter.decode(cursor.getLong(2)!!)
    )
  }

  /**
   * Keeps datasetId and binds it again on each execute, so a re-run after a notification reads
   * current data with the same argument.
   */
  private inner class DatasetHasOptionalDimensionsQuery<out T : Any>(
    private val datasetId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1473378251, """SELECT EXISTS (SELECT 1 FROM DatasetDimensionMeta WHERE datasetId = ? AND isRequired = 0)""", mapper, 1) {
      bindLong(0, datasetDimensionMetaAdapter.datasetIdAdapter.encode(datasetId))
    }

    /**
     * Registers only on DatasetDimensionMeta, the one table the SQL reads; a table added to the
     * SQL must also be added here and in removeListener, or changes to it will not re-run the
     * query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:datasetHasOptionalDimensions"
  }

  private inner class DatasetDimensionMetasForDatasetQuery<out T : Any>(
    private val datasetId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * No ORDER BY, so the pairs come back in whatever order the database returns them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(760548648, """SELECT dimensionMetaId, internalOrder FROM DatasetDimensionMeta WHERE datasetId = ?""", mapper, 1) {
      bindLong(0, datasetDimensionMetaAdapter.datasetIdAdapter.encode(datasetId))
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getAllDatasetDimensionMetasForDataset"
  }

  private inner class CandidatesToAddDimensionQuery<out T : Any>(
    private val trialId: Int,
    private val dimensionMetaId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The EXISTS subquery checks for a limit row without joining it, so each matching meta id
     * appears once however many limits it has.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1958012778, """
        |SELECT DatasetDimensionMeta.id FROM DatasetDimensionMeta
        |JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
        |WHERE Dataset.trialId = ?
        |    AND DatasetDimensionMeta.dimensionMetaId = ?
        |    AND DatasetDimensionMeta.shouldBeUsedForPlot = 0
        |    AND DatasetDimensionMeta.isRequired = 0
        |    AND DatasetDimensionMeta.shouldAllowCreation = 1
        |    AND EXISTS (
        |        SELECT 1 FROM DatasetDimensionMetaLimit WHERE datasetDimensionMetaId = DatasetDimensionMeta.id
        |    )
        """.trimMargin(), mapper, 2) {
      // trialId binds at index 0 and dimensionMetaId at 1, the order of the two placeholders in
      // the SQL.
      bindLong(0, datasetAdapter.trialIdAdapter.encode(trialId))
      bindLong(1, datasetDimensionMetaAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId))
    }

    override fun addListener(listener: Query.Listener) {
      // Listens on all three tables the SQL touches, including DatasetDimensionMetaLimit, which is
      // read only inside EXISTS.
      driver.addListener("DatasetDimensionMeta", "Dataset", "DatasetDimensionMetaLimit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", "Dataset", "DatasetDimensionMetaLimit", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getCandidatesToAddDimension"
  }

  private inner class DatasetDimensionMetaCountQuery<out T : Any>(
    private val datasetId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * A single parameter; the COUNT row exists even when no row matches, so the mapper's !! always
     * has a value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1993259691, """SELECT COUNT(*) FROM DatasetDimensionMeta WHERE datasetId = ?""", mapper, 1) {
      bindLong(0, datasetDimensionMetaAdapter.datasetIdAdapter.encode(datasetId))
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getDimensionMetaCounts"
  }

  private inner class DimensionMetaOrdersInPlotQuery<out T : Any>(
    private val id: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The IN list is rebuilt from id.size on each execute, so the statement text can differ
      // between runs, and null is passed instead of a fixed identifier.
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """
          |SELECT Dataset.trialId, dimensionMetaId, internalOrder FROM DatasetDimensionMeta
          |JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
          |WHERE shouldBeUsedForPlot = 1 AND Dataset.id IN $idIndexes
          """.trimMargin(), mapper, id.size) {
        // Each dataset id binds at the index of its placeholder; for ids 4, 7 and 9, the indexes
        // are 0, 1 and 2.
        id.forEachIndexed { index, id_ ->
          bindLong(index, datasetAdapter.idAdapter.encode(id_))
        }
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Dataset", "DatasetDimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Dataset", "DatasetDimensionMeta", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getDimensionMetaOrdersInPlotDimensions"
  }

  private inner class EntriesForDatasetsQuery<out T : Any>(
    private val datasetId: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Same per-execution IN list as the other collection queries; the ids are encoded with the
      // DatasetDimensionMeta datasetId adapter because they are compared with that table's column.
      val datasetIdIndexes = createArguments(count = datasetId.size)
      return driver.executeQuery(null, "SELECT * FROM DatasetDimensionMeta WHERE datasetId IN $datasetIdIndexes",
          mapper, datasetId.size) {
        datasetId.forEachIndexed { index, datasetId_ ->
          bindLong(index, datasetDimensionMetaAdapter.datasetIdAdapter.encode(datasetId_))
        }
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getEntriesForDatasets"
  }

  private inner class NonPlotCombinationsCountForTrialsQuery<out T : Any>(
    private val trialId: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder per trial id, bound in collection order below.
      val trialIdIndexes = createArguments(count = trialId.size)
      // The isOptional = 0 test sits in the LEFT JOIN's ON clause, not in WHERE, so a meta with
      // only optional limits, or with none, still gives a row whose COUNT of the NULL dimensionId
      // is 0; moved to WHERE, it would drop those rows. The slug test includes IS NULL because
      // NULL != 'site' is not true, which would otherwise exclude metas whose DimensionMeta has no
      // slug.
      return driver.executeQuery(null, """
          |SELECT datasetId, DatasetDimensionMeta.id, COUNT(DatasetDimensionMetaLimit.dimensionId)
          |FROM DatasetDimensionMeta
          |JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
          |JOIN DimensionMeta ON DimensionMeta.id = DatasetDimensionMeta.dimensionMetaId
          |LEFT JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id AND DatasetDimensionMetaLimit.isOptional = 0
          |WHERE DatasetDimensionMeta.isRequired = 1
          |AND DatasetDimensionMeta.shouldBeUsedForPlot = 0
          |AND (DimensionMeta.slug IS NULL OR DimensionMeta.slug != 'site')
          |AND Dataset.trialId IN $trialIdIndexes
          |GROUP BY datasetId, DatasetDimensionMeta.id
          """.trimMargin(), mapper, trialId.size) {
        trialId.forEachIndexed { index, trialId_ ->
          bindLong(index, datasetAdapter.trialIdAdapter.encode(trialId_))
        }
      }
    }

    /**
     * Listens on DimensionMeta as well, because a slug change can move a meta into or out of the
     * result.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", "DatasetDimensionMetaLimit", "Dataset",
          "DimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", "DatasetDimensionMetaLimit", "Dataset",
          "DimensionMeta", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getNonPlotCombinationsCountForTrials"
  }

  private inner class PlotDimensionMetaIdAndOrderQuery<out T : Any>(
    private val datasetId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Only plot metas of the bound dataset are returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-341035663, """
        |SELECT internalOrder, dimensionMetaId FROM DatasetDimensionMeta
        |WHERE shouldBeUsedForPlot = 1 AND datasetId = ?
        """.trimMargin(), mapper, 1) {
      bindLong(0, datasetDimensionMetaAdapter.datasetIdAdapter.encode(datasetId))
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getPlotDimensionMetaIdAndOrderForDataset"
  }

  private inner class RequiredDimensionsCountQuery<out T : Any>(
    private val datasetId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The inner JOIN drops metas without limits before grouping, and GROUP BY
     * DatasetDimensionMeta.id gives one count per remaining meta; a meta with limits A and B
     * counts 2.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1473897767, """
        |SELECT DatasetDimensionMeta.id, COUNT(DatasetDimensionMetaLimit.dimensionId)
        |FROM DatasetDimensionMeta
        |JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
        |WHERE datasetId = ? AND isRequired = 1 AND shouldBeUsedForPlot = 0
        |GROUP BY DatasetDimensionMeta.id
        """.trimMargin(), mapper, 1) {
      bindLong(0, datasetDimensionMetaAdapter.datasetIdAdapter.encode(datasetId))
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", "DatasetDimensionMetaLimit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", "DatasetDimensionMetaLimit", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getRequiredDimensionsCountPerDatasetDimensionMeta"
  }

  private inner class SiteDatasetDimensionMetaQuery<out T : Any>(
    private val datasetId: Int,
    private val dimensionMetaId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * datasetId binds at index 0 and dimensionMetaId at index 1, matching the placeholder order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(203312372, """
        |SELECT internalOrder FROM DatasetDimensionMeta
        |WHERE datasetId = ? AND dimensionMetaId = ?
        """.trimMargin(), mapper, 2) {
      bindLong(0, datasetDimensionMetaAdapter.datasetIdAdapter.encode(datasetId))
      bindLong(1, datasetDimensionMetaAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId))
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getSiteDatasetDimensionMeta"
  }

  private inner class SiteDatasetDimensionMetasInTrialQuery<out T : Any>(
    private val dimensionMetaId: Int,
    private val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The parentheses around the OR are needed: without them AND binds tighter, and every plot
     * meta of any trial or DimensionMeta would match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(816077298, """
        |SELECT DatasetDimensionMeta.id FROM DatasetDimensionMeta
        |JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
        |WHERE (DatasetDimensionMeta.isRequired = 1 OR DatasetDimensionMeta.shouldBeUsedForPlot = 1)
        |AND DatasetDimensionMeta.dimensionMetaId = ?
        |AND Dataset.trialId = ?
        """.trimMargin(), mapper, 2) {
      bindLong(0, datasetDimensionMetaAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId))
      bindLong(1, datasetAdapter.trialIdAdapter.encode(trialId))
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", "Dataset", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", "Dataset", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getSiteDatasetDimensionMetasInTrial"
  }

  private inner class SiteDimensionOrderQuery<out T : Any>(
    private val id: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Datasets whose meta has no DimensionMeta with slug 'site' drop out, because that test is
      // part of the inner JOIN.
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """
          |SELECT Dataset.id, Dataset.trialId, DatasetDimensionMeta.internalOrder
          |FROM DatasetDimensionMeta
          |JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
          |JOIN DimensionMeta ON DimensionMeta.id = DatasetDimensionMeta.dimensionMetaId AND DimensionMeta.slug = 'site'
          |WHERE Dataset.id IN $idIndexes
          """.trimMargin(), mapper, id.size) {
        id.forEachIndexed { index, id_ ->
          bindLong(index, datasetAdapter.idAdapter.encode(id_))
        }
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Dataset", "DatasetDimensionMeta", "DimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Dataset", "DatasetDimensionMeta", "DimensionMeta", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getSiteDimensionOrderForDatasets"
  }

  private inner class SiteOrderQuery<out T : Any>(
    private val datasetId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * If a dataset had several metas whose DimensionMeta has slug 'site', each of their
     * internalOrder values would come back.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1857809261, """
        |SELECT internalOrder
        |FROM DatasetDimensionMeta
        |JOIN DimensionMeta ON DimensionMeta.id = DatasetDimensionMeta.dimensionMetaId AND DimensionMeta.slug = 'site'
        |WHERE datasetId = ?
        """.trimMargin(), mapper, 1) {
      bindLong(0, datasetDimensionMetaAdapter.datasetIdAdapter.encode(datasetId))
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DatasetDimensionMeta", "DimensionMeta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DatasetDimensionMeta", "DimensionMeta", listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getSiteOrder"
  }

  private inner class SitesWithLocationQuery<out T : Any>(
    private val datasetId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The join runs from the meta to its limits, to the Site sharing each limit's dimensionId,
     * then to that Dimension for its name.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(310043174, """
        |SELECT Dimension.name, Site.latitude, Site.longitude
        |FROM DatasetDimensionMeta
        |JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
        |JOIN Site ON Site.dimensionId = DatasetDimensionMetaLimit.dimensionId
        |JOIN Dimension ON Dimension.id = Site.dimensionId
        |WHERE DatasetDimensionMeta.datasetId = ? AND Site.latitude IS NOT NULL AND Site.longitude IS NOT NULL
        """.trimMargin(), mapper, 1) {
      bindLong(0, datasetDimensionMetaAdapter.datasetIdAdapter.encode(datasetId))
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Dimension", "Site", "DatasetDimensionMeta", "DatasetDimensionMetaLimit",
          listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Dimension", "Site", "DatasetDimensionMeta", "DatasetDimensionMetaLimit",
          listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getSitesWithLocationInDataset"
  }

  private inner class SourceSiteOptionsQuery<out T : Any>(
    private val datasetId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Only plot metas contribute, and the ORDER BY on name, then id, gives a deterministic order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-73811102, """
        |SELECT Dimension.id, Dimension.name, Site.countryId
        |FROM DatasetDimensionMeta
        |JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
        |JOIN Site ON Site.dimensionId = DatasetDimensionMetaLimit.dimensionId
        |JOIN Dimension ON Dimension.id = Site.dimensionId
        |WHERE DatasetDimensionMeta.datasetId = ? AND DatasetDimensionMeta.shouldBeUsedForPlot = 1
        |ORDER BY Dimension.name, Dimension.id
        """.trimMargin(), mapper, 1) {
      bindLong(0, datasetDimensionMetaAdapter.datasetIdAdapter.encode(datasetId))
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("Dimension", "Site", "DatasetDimensionMeta", "DatasetDimensionMetaLimit",
          listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Dimension", "Site", "DatasetDimensionMeta", "DatasetDimensionMetaLimit",
          listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getSourceSiteOptions"
  }

  private inner class TrialDimensionsForFilteringQuery<out T : Any>(
    private val trialId: Int,
    private val dimensionIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * With two dimension ids, the IN list has two placeholders and the count passed is 3: the
     * trial at index 0 and the dimensions at 1 and 2.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val dimensionIdsIndexes = createArguments(count = dimensionIds.size)
      // The CASE in ORDER BY sorts names that equal their own integer cast by that integer and all
      // others by text, so a purely numeric name "2" comes ahead of "10". The flags in the WHERE
      // are tested as truth values, so any nonzero value counts as set.
      return driver.executeQuery(null, """
          |SELECT
          |    DimensionMeta.id AS dimensionMetaId,
          |    DimensionMeta.name AS dimensionMetaName,
          |    DatasetDimensionMeta.shouldBeUsedForPlot AS shouldBeUsedForPlot,
          |    Dimension.id AS dimensionId,
          |    Dimension.name AS dimensionName,
          |    DatasetDimensionMetaLimit.isOptional AS isOptional,
          |    Dataset.id AS datasetId,
          |    Dataset.`order` AS datasetOrder,
          |    DatasetDimensionMeta.internalOrder AS datasetDimensionMetaOrder
          |FROM DatasetDimensionMeta
          |JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
          |JOIN DimensionMeta ON DimensionMeta.id = DatasetDimensionMeta.dimensionMetaId
          |JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
          |JOIN Dimension ON Dimension.id = DatasetDimensionMetaLimit.dimensionId
          |WHERE Dataset.trialId = ?
          |    AND Dimension.id IN $dimensionIdsIndexes
          |    AND (DatasetDimensionMeta.isRequired OR DatasetDimensionMeta.shouldBeUsedForPlot)
          |    AND (DimensionMeta.slug IS NULL OR DimensionMeta.slug != 'site')
          |ORDER BY
          |    DimensionMeta.name,
          |    DimensionMeta.id,
          |    CASE
          |        WHEN Dimension.name = CAST(Dimension.name AS INTEGER) THEN CAST(Dimension.name AS INTEGER)
          |        ELSE Dimension.name
          |    END,
          |    Dimension.id
          """.trimMargin(), mapper, dimensionIds.size + 1) {
        bindLong(0, datasetAdapter.trialIdAdapter.encode(trialId))
        // The trial id takes index 0, so the dimension ids start at 1.
        dimensionIds.forEachIndexed { index, dimensionId ->
          bindString(index + 1, dimensionId)
        }
      }
    }

    /**
     * Listens on all five tables the SQL joins, so a rename of a Dimension or DimensionMeta
     * re-runs the query and re-sorts its rows.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DimensionMeta", "DatasetDimensionMeta", "Dimension", "DatasetDimensionMetaLimit", "Dataset",
          listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DimensionMeta", "DatasetDimensionMeta", "Dimension", "DatasetDimensionMetaLimit", "Dataset",
          listener = listener)
    }

    override fun toString(): String = "DatasetDimensionMeta.sq:getTrialDimensionsForFiltering"
  }
}
