/*
 * Runs every SQL statement this code issues against the Trial table and its neighbouring tables:
 * deleting, inserting, looking up and filtering trials. It converts values between Kotlin and SQL
 * columns through four adapter objects. Each read method comes as a pair: a typed overload builds
 * a default row class by passing a constructor lambda to a generic overload, and the generic
 * overload decodes cursor columns by position into a caller-supplied mapper. Queries that read
 * tables other than Trial, or take collection arguments, use private inner Query subclasses that
 * register listeners on every table they read. Write methods call notifyQueries on "Trial" after
 * executing, so listening queries re-run.
 */
package app.trial3

import kotlinx.datetime.LocalDate
import app.api.model.GetForSync
import app.api.model.GetOrderedListOfIdAndName
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The driver is handed to TransacterImpl, which exposes it as driver and provides createArguments
 * and notifyQueries. TrialAdapter converts Trial columns, SiteAdapter converts the customer and
 * partner ids bound in the filter, DatasetAdapter converts the trial id bound in hasSites, and
 * TrialDocumentAdapter decodes the document columns of the details query.
 */
public class TrialQueries(
  driver: SqlDriver,
  private val TrialAdapter: Trial.TrialAdapter,
  private val SiteAdapter: Site.GetSitesAdapters,
  private val DatasetAdapter: Dataset2.DatasetAdapters,
  private val TrialDocumentAdapter: TrialDocument2.TrialDocumentAdapters,
) : TransacterImpl(driver) {
  /**
   * Removes every trial row, then notifies all queries listening on "Trial" so they refetch and
   * observe the empty table.
   */
  public fun deleteAll() {
    // The statement text is fixed, so a stable identifier lets the driver cache it; zero
    // parameters are bound.
    driver.execute(932172205, """DELETE FROM Trial""", 0)
    notifyQueries(932172205) {
      it("Trial")
    }
  }

  /**
   * Keeps only the trials whose ids are in the given collection and deletes all others. For
   * example, with stored ids 1, 2 and 3 and a collection of 2, rows 1 and 3 are deleted.
   */
  public fun deleteNotIn(id: Collection<Int>) {
    // createArguments builds one parenthesised placeholder list with a "?" for each id, so the SQL
    // text changes with the collection size.
    val idsIndexes = createArguments(count = id.size)
    // A null identifier is passed because the SQL text varies with the number of ids, so no single
    // cached statement can serve every call. Ids are bound at 0-based indexes that follow the
    // iteration order of the collection.
    driver.execute(null, """DELETE FROM Trial WHERE id NOT IN $idsIndexes""", id.size) {
      id.forEachIndexed { index, id_ ->
          bindLong(index, TrialAdapter.idAdapter.encode(id_))
      }
    }
    // Listeners are notified only after the delete has executed, so a query that re-runs never
    // sees the rows that were removed.
    notifyQueries(-1135664709) {
      it("Trial")
    }
  }

  /**
   * Deletes the trials with the given ids (the v1 sync's synced trials, written again after).
   */
  public fun deleteIn(id: Collection<Int>) {
    // The placeholder list is rebuilt on every call, so its length always equals the number of ids
    // bound below.
    val idsIndexes = createArguments(count = id.size)
    driver.execute(null, """DELETE FROM Trial WHERE id IN $idsIndexes""", id.size) {
      id.forEachIndexed { index, id_ ->
          bindLong(index, TrialAdapter.idAdapter.encode(id_))
      }
    }
    // Queries registered on "Trial" are refreshed here, just as after deleteNotIn and deleteAll.
    notifyQueries(-1135664710) {
      it("Trial")
    }
  }

  /**
   * Convenience overload that collects each filtered row into a Filter: all Trial columns plus the
   * joined crop and stage names. Each all* flag set to 1 disables its condition, and the matching
   * list is then ignored.
   */
  public fun filterTrials(
    allTrials: Long,
    trialIds: Collection<Int>,
    allCrops: Long,
    cropIds: Collection<String?>,
    allCustomers: Long,
    customerIds: Collection<Int?>,
    allPartners: Long,
    partnerIds: Collection<Int?>,
    allSearch: Long,
    searchText: String?,
  ): Query<Filter> = filterTrials(allTrials, trialIds, allCrops, cropIds, allCustomers,
      customerIds, allPartners, partnerIds, allSearch, searchText) { id, name, description, code,
      plants, spaceBetweenRows, spaceInsideRows, squareMetersPerPlot, rowsPerPlot, plotLength,
      plotWidth, plotDesign, border, scheduledPlantingDate, fieldSelection, walkOrder, startingCorner,
      requiredLocationAccuracy, warnLocationAccuracy, allowCreateDimension, canEdit,
      shouldEnforceReasonForEditingObservations, showWarningForMissingRequiredMeasurements,
      customPlotNumbers, disablePicturesFromGallery, state, version, permissionHash,
      enableBidirectionalSync, stageId, cropId, cultivationTypeId, fieldPreparationTypeId,
      irrigationTypeId, unitSystemId, cropName, stageName ->
    Filter(
      id,
      name,
      description,
      code,
      plants,
      spaceBetweenRows,
      spaceInsideRows,
      squareMetersPerPlot,
      rowsPerPlot,
      plotLength,
      plotWidth,
      plotDesign,
      border,
      scheduledPlantingDate,
      fieldSelection,
      walkOrder,
      startingCorner,
      requiredLocationAccuracy,
      warnLocationAccuracy,
      allowCreateDimension,
      canEdit,
      shouldEnforceReasonForEditingObservations,
      showWarningForMissingRequiredMeasurements,
      customPlotNumbers,
      disablePicturesFromGallery,
      state,
      version,
      permissionHash,
      enableBidirectionalSync,
      stageId,
      cropId,
      cultivationTypeId,
      fieldPreparationTypeId,
      irrigationTypeId,
      unitSystemId,
      cropName,
      stageName
    )
  }

  /**
   * Generic filter query. The mapper reads Trial.* by position, so indexes 0 to 34 depend on the
   * declared column order of the Trial table rather than on the column order used by insertTrial.
   * Index 35 is cropName and 36 is stageName, both nullable because they come from LEFT JOINs.
   * Non-null columns are read with !!, so a NULL in any of them throws while the row is mapped.
   */
  public fun <T : Any> filterTrials(
    allTrials: Long,
    trialIds: Collection<Int>,
    allCrops: Long,
    cropIds: Collection<String?>,
    allCustomers: Long,
    customerIds: Collection<Int?>,
    allPartners: Long,
    partnerIds: Collection<Int?>,
    allSearch: Long,
    searchText: String?,
    mapper: (
      id: Int,
      name: String,
      description: String,
      code: String,
      plants: Int?,
      spaceBetweenRows: Double?,
      spaceInsideRows: Double?,
      squareMetersPerPlot: Double?,
      rowsPerPlot: Int?,
      plotLength: Double?,
      plotWidth: Double?,
      plotDesign: String,
      border: String,
      scheduledPlantingDate: LocalDate?,
      fieldSelection: String,
      walkOrder: String,
      startingCorner: String,
      requiredLocationAccuracy: Int,
      warnLocationAccuracy: Boolean,
      allowCreateDimension: Boolean,
      canEdit: Boolean,
      shouldEnforceReasonForEditingObservations: Boolean,
      showWarningForMissingRequiredMeasurements: Boolean,
      customPlotNumbers: Boolean,
      disablePicturesFromGallery: Boolean,
      state: String,
      version: String?,
      permissionHash: String?,
      enableBidirectionalSync: Boolean,
      stageId: String?,
      cropId: String?,
      cultivationTypeId: String?,
      fieldPreparationTypeId: String?,
      irrigationTypeId: String?,
      unitSystemId: Int,
      cropName: String?,
      stageName: String?,
    ) -> T,
  ): Query<T> = FilteredTrialsQuery(allTrials, trialIds, allCrops, cropIds, allCustomers,
      customerIds, allPartners, partnerIds, allSearch, searchText) { cursor ->
    mapper(
      TrialAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)?.let { TrialAdapter.plantsAdapter.decode(it) },
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getDouble(7),
      cursor.getLong(8)?.let { TrialAdapter.rowsPerPlotAdapter.decode(it) },
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)?.let { TrialAdapter.scheduledPlantingDateAdapter.decode(it) },
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      TrialAdapter.requiredLocationAccuracyAdapter.decode(cursor.getLong(17)!!),
      cursor.getBoolean(18)!!,
      cursor.getBoolean(19)!!,
      cursor.getBoolean(20)!!,
      cursor.getBoolean(21)!!,
      cursor.getBoolean(22)!!,
      cursor.getBoolean(23)!!,
      cursor.getBoolean(24)!!,
      cursor.getString(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getBoolean(28)!!,
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      TrialAdapter.unitSystemIdAdapter.decode(cursor.getLong(34)!!),
      cursor.getString(35),
      cursor.getString(36)
    )
  }

  /**
   * Convenience overload that maps a single trial row into the Trial class, using the same 35
   * columns in the same order as the generic getById.
   */
  public fun getById(id: Int): Query<Trial> = getById(id) { id_,
      name, description, code, plants, spaceBetweenRows, spaceInsideRows, squareMetersPerPlot,
      rowsPerPlot, plotLength, plotWidth, plotDesign, border, scheduledPlantingDate, fieldSelection,
      walkOrder, startingCorner, requiredLocationAccuracy, warnLocationAccuracy, allowCreateDimension,
      canEdit, shouldEnforceReasonForEditingObservations, showWarningForMissingRequiredMeasurements,
      customPlotNumbers, disablePicturesFromGallery, state, version, permissionHash,
      enableBidirectionalSync, stageId, cropId, cultivationTypeId, fieldPreparationTypeId,
      irrigationTypeId, unitSystemId ->
    Trial(
      id_,
      name,
      description,
      code,
      plants,
      spaceBetweenRows,
      spaceInsideRows,
      squareMetersPerPlot,
      rowsPerPlot,
      plotLength,
      plotWidth,
      plotDesign,
      border,
      scheduledPlantingDate,
      fieldSelection,
      walkOrder,
      startingCorner,
      requiredLocationAccuracy,
      warnLocationAccuracy,
      allowCreateDimension,
      canEdit,
      shouldEnforceReasonForEditingObservations,
      showWarningForMissingRequiredMeasurements,
      customPlotNumbers,
      disablePicturesFromGallery,
      state,
      version,
      permissionHash,
      enableBidirectionalSync,
      stageId,
      cropId,
      cultivationTypeId,
      fieldPreparationTypeId,
      irrigationTypeId,
      unitSystemId
    )
  }

  /**
   * Reads SELECT * by position, so this mapping breaks if the Trial table's columns are reordered.
   * Nullable Long and String columns are decoded through their adapters only when they are not
   * null, and Double columns are passed through as is. Re-runs whenever a change to "Trial" is
   * notified.
   */
  public fun <T : Any> getById(id: Int, mapper: (
    id: Int,
    name: String,
    description: String,
    code: String,
    plants: Int?,
    spaceBetweenRows: Double?,
    spaceInsideRows: Double?,
    squareMetersPerPlot: Double?,
    rowsPerPlot: Int?,
    plotLength: Double?,
    plotWidth: Double?,
    plotDesign: String,
    border: String,
    scheduledPlantingDate: LocalDate?,
    fieldSelection: String,
    walkOrder: String,
    startingCorner: String,
    requiredLocationAccuracy: Int,
    warnLocationAccuracy: Boolean,
    allowCreateDimension: Boolean,
    canEdit: Boolean,
    shouldEnforceReasonForEditingObservations: Boolean,
    showWarningForMissingRequiredMeasurements: Boolean,
    customPlotNumbers: Boolean,
    disablePicturesFromGallery: Boolean,
    state: String,
    version: String?,
    permissionHash: String?,
    enableBidirectionalSync: Boolean,
    stageId: String?,
    cropId: String?,
    cultivationTypeId: String?,
    fieldPreparationTypeId: String?,
    irrigationTypeId: String?,
    unitSystemId: Int,
  ) -> T): Query<T> = TrialByIdQuery(id) { cursor ->
    mapper(
      TrialAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)?.let { TrialAdapter.plantsAdapter.decode(it) },
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getDouble(7),
      cursor.getLong(8)?.let { TrialAdapter.rowsPerPlotAdapter.decode(it) },
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)?.let { TrialAdapter.scheduledPlantingDateAdapter.decode(it) },
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      TrialAdapter.requiredLocationAccuracyAdapter.decode(cursor.getLong(17)!!),
      cursor.getBoolean(18)!!,
      cursor.getBoolean(19)!!,
      cursor.getBoolean(20)!!,
      cursor.getBoolean(21)!!,
      cursor.getBoolean(22)!!,
      cursor.getBoolean(23)!!,
      cursor.getBoolean(24)!!,
      cursor.getString(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getBoolean(28)!!,
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      TrialAdapter.unitSystemIdAdapter.decode(cursor.getLong(34)!!)
    )
  }

  /**
   * Convenience overload that returns one GetForSync per stored trial: its id, version and
   * permissionHash.
   */
  public fun getForSync(): Query<GetForSync> = getForSync { id, version,
      permissionHash ->
    GetForSync(
      id,
      version,
      permissionHash
    )
  }

  /**
   * Uses SQLDelight's basic Query with a fixed identifier and a listener on "Trial" only, which is
   * enough because the SQL text never changes and reads no other table. version and permissionHash
   * are nullable and read without !!.
   */
  public fun <T : Any> getForSync(mapper: (id: Int, version: String?, permissionHash: String?) ->
      T): Query<T> = Query(1722173431, arrayOf("Trial"), driver, "Trial.sq", "getForSync",
      """SELECT id, version, permissionHash FROM Trial""") { cursor ->
    mapper(
      TrialAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  /**
   * Convenience overload that maps each matching row into GetNameAndId, holding only the id and
   * the name.
   */
  public fun getNameAndId(id: Collection<Int>): Query<GetNameAndId> = getNameAndId(id) { id_, name
      ->
    GetNameAndId(
      id_,
      name
    )
  }

  /**
   * Returns only trials whose id appears in the collection. Ids with no row are silently absent
   * from the result, and no order is requested in the SQL.
   */
  public fun <T : Any> getNameAndId(id: Collection<Int>, mapper: (id: Int, name: String) -> T):
      Query<T> = GetNameAndIdQuery(id) { cursor ->
    mapper(
      TrialAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!
    )
  }

  /**
   * Convenience overload that maps every trial to a GetOrderedListOfIdAndName holding the id and
   * the name.
   */
  public fun getOrderedListOfIdAndName(): Query<GetOrderedListOfIdAndName> =
      getOrderedListOfIdAndName { id, name ->
    GetOrderedListOfIdAndName(
      id,
      name
    )
  }

  /**
   * COLLATE NOCASE sorts names without regard to ASCII case. For example, "apple" comes before
   * "Banana" here, whereas the plain ORDER BY in the filter query would put "Banana" first. The
   * query listens on "Trial" only, because it reads no other table.
   */
  public fun <T : Any> getOrderedListOfIdAndName(mapper: (id: Int, name: String) -> T): Query<T> =
      Query(1840325202, arrayOf("Trial"), driver, "Trial.sq", "getOrderedListOfIdAndName", """SELECT id, name FROM Trial ORDER BY name COLLATE NOCASE ASC""") { cursor ->
    mapper(
      TrialAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!
    )
  }

  /**
   * Convenience overload that maps every row of the details query into TrialDetails. Each trial
   * column is repeated on every row, alongside the data of one attached document.
   */
  public fun getTrialDetailsAndDocuments(id: Int): Query<TrialDetails> =
      getTrialDetailsAndDocuments(id) { id_, name, description, code, plants, spaceBetweenRows,
      spaceInsideRows, squareMetersPerPlot, rowsPerPlot, plotLength, plotWidth, plotDesign,
      border, scheduledPlantingDate, fieldSelection, walkOrder, startingCorner,
      requiredLocationAccuracy, warnLocationAccuracy, allowCreateDimension, canEdit,
      shouldEnforceReasonForEditingObservations, showWarningForMissingRequiredMeasurements,
      customPlotNumbers, disablePicturesFromGallery, state, version, permissionHash,
      enableBidirectionalSync, stageId, cropId, cultivationTypeId, fieldPreparationTypeId,
      irrigationTypeId, unitSystemId, cropName, objectiveName, fieldPreparationName,
      cultivationName, irrigationName, fileId, fileName, mimeType, userFileName, trialId ->
    TrialDetails(
      id_,
      name,
      description,
      code,
      plants,
      spaceBetweenRows,
      spaceInsideRows,
      squareMetersPerPlot,
      rowsPerPlot,
      plotLength,
      plotWidth,
      plotDesign,
      border,
      scheduledPlantingDate,
      fieldSelection,
      walkOrder,
      startingCorner,
      requiredLocationAccuracy,
      warnLocationAccuracy,
      allowCreateDimension,
      canEdit,
      shouldEnforceReasonForEditingObservations,
      showWarningForMissingRequiredMeasurements,
      customPlotNumbers,
      disablePicturesFromGallery,
      state,
      version,
      permissionHash,
      enableBidirectionalSync,
      stageId,
      cropId,
      cultivationTypeId,
      fieldPreparationTypeId,
      irrigationTypeId,
      unitSystemId,
      cropName,
      objectiveName,
      fieldPreparationName,
      cultivationName,
      irrigationName,
      fileId,
      fileName,
      mimeType,
      userFileName,
      trialId
    )
  }

  /**
   * Trial.* fills indexes 0 to 34, the five looked-up dimension names fill 35 to 39, and
   * TrialDocument.* fills 40 to 44. Every document column is nullable, because a trial with no
   * documents still yields exactly one row, with those columns NULL. A trial with three documents
   * yields three rows. Document id and trialId are decoded through TrialDocumentAdapter, not
   * TrialAdapter.
   */
  public fun <T : Any> getTrialDetailsAndDocuments(id: Int, mapper: (
    id: Int,
    name: String,
    description: String,
    code: String,
    plants: Int?,
    spaceBetweenRows: Double?,
    spaceInsideRows: Double?,
    squareMetersPerPlot: Double?,
    rowsPerPlot: Int?,
    plotLength: Double?,
    plotWidth: Double?,
    plotDesign: String,
    border: String,
    scheduledPlantingDate: LocalDate?,
    fieldSelection: String,
    walkOrder: String,
    startingCorner: String,
    requiredLocationAccuracy: Int,
    warnLocationAccuracy: Boolean,
    allowCreateDimension: Boolean,
    canEdit: Boolean,
    shouldEnforceReasonForEditingObservations: Boolean,
    showWarningForMissingRequiredMeasurements: Boolean,
    customPlotNumbers: Boolean,
    disablePicturesFromGallery: Boolean,
    state: String,
    version: String?,
    permissionHash: String?,
    enableBidirectionalSync: Boolean,
    stageId: String?,
    cropId: String?,
    cultivationTypeId: String?,
    fieldPreparationTypeId: String?,
    irrigationTypeId: String?,
    unitSystemId: Int,
    cropName: String?,
    objectiveName: String?,
    fieldPreparationName: String?,
    cultivationName: String?,
    irrigationName: String?,
    fileId: Int?,
    fileName: String?,
    mimeType: String?,
    userFileName: String?,
    trialId: Int?,
  ) -> T): Query<T> = TrialDetailsQuery(id) { cursor ->
    mapper(
      TrialAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)?.let { TrialAdapter.plantsAdapter.decode(it) },
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getDouble(7),
      cursor.getLong(8)?.let { TrialAdapter.rowsPerPlotAdapter.decode(it) },
      cursor.getDouble(9),
      cursor.getDouble(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)?.let { TrialAdapter.scheduledPlantingDateAdapter.decode(it) },
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      TrialAdapter.requiredLocationAccuracyAdapter.decode(cursor.getLong(17)!!),
      cursor.getBoolean(18)!!,
      cursor.getBoolean(19)!!,
      cursor.getBoolean(20)!!,
      cursor.getBoolean(21)!!,
      cursor.getBoolean(22)!!,
      cursor.getBoolean(23)!!,
      cursor.getBoolean(24)!!,
      cursor.getString(25)!!,
      cursor.getString(26),
      cursor.getString(27),
      cursor.getBoolean(28)!!,
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      TrialAdapter.unitSystemIdAdapter.decode(cursor.getLong(34)!!),
      cursor.getString(35),
      cursor.getString(36),
      cursor.getString(37),
      cursor.getString(38),
      cursor.getString(39),
      cursor.getLong(40)?.let { TrialDocumentAdapter.idAdapter.decode(it) },
      cursor.getString(41),
      cursor.getString(42),
      cursor.getString(43),
      cursor.getLong(44)?.let { TrialDocumentAdapter.trialIdAdapter.decode(it) }
    )
  }

  /**
   * Convenience overload that maps each row into GetTrialScheduledDateValues, pairing a trial id
   * with its planting date string.
   */
  public fun getScheduledDates(id: Collection<Int>): Query<GetTrialScheduledDateValues> =
      getScheduledDates(id) { id_, scheduledPlantingDate ->
    GetTrialScheduledDateValues(
      id_,
      scheduledPlantingDate
    )
  }

  /**
   * scheduledPlantingDate arrives as the raw text produced by DATE(), not through
   * scheduledPlantingDateAdapter, hence String? instead of LocalDate?.
   */
  public fun <T : Any> getScheduledDates(id: Collection<Int>, mapper: (id: Int,
      scheduledPlantingDate: String?) -> T): Query<T> = ScheduledDateQuery(id) { cursor ->
    mapper(
      TrialAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)
    )
  }

  /**
   * Returns a single Boolean that is true when any dataset of the trial is linked to a dimension
   * meta whose slug is 'site'. SQL EXISTS always yields one row containing 0 or 1, so the !!
   * cannot meet a NULL.
   */
  public fun hasSites(trialId: Int): Query<Boolean> = HasSitesQuery(trialId) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Inserts one trial with all 35 columns. A null id is bound as SQL NULL. A LocalDate is stored
   * as the String produced by scheduledPlantingDateAdapter, and Booleans go through bindBoolean.
   */
  public fun insertTrial(
    id: Int?,
    name: String,
    description: String,
    code: String,
    plants: Int?,
    spaceBetweenRows: Double?,
    spaceInsideRows: Double?,
    squareMetersPerPlot: Double?,
    rowsPerPlot: Int?,
    plotLength: Double?,
    plotWidth: Double?,
    plotDesign: String,
    border: String,
    scheduledPlantingDate: LocalDate?,
    fieldSelection: String,
    disablePicturesFromGallery: Boolean,
    requiredLocationAccuracy: Int,
    warnLocationAccuracy: Boolean,
    walkOrder: String,
    startingCorner: String,
    customPlotNumbers: Boolean,
    allowCreateDimension: Boolean,
    shouldEnforceReasonForEditingObservations: Boolean,
    showWarningForMissingRequiredMeasurements: Boolean,
    canEdit: Boolean,
    state: String,
    version: String?,
    permissionHash: String?,
    enableBidirectionalSync: Boolean,
    stageId: String?,
    cropId: String?,
    cultivationTypeId: String?,
    fieldPreparationTypeId: String?,
    irrigationTypeId: String?,
    unitSystemId: Int,
  ) {
    // The columns are named explicitly, so this order only has to match the bind indexes below,
    // not the table's declared order. The fixed identifier allows the statement to be cached.
    driver.execute(642595938, """
        |INSERT INTO Trial (
        |    id,
        |    name,
        |    description,
        |    code,
        |    plants,
        |    spaceBetweenRows,
        |    spaceInsideRows,
        |    squareMetersPerPlot,
        |    rowsPerPlot,
        |    plotLength,
        |    plotWidth,
        |    plotDesign,
        |    border,
        |    scheduledPlantingDate,
        |    fieldSelection,
        |    disablePicturesFromGallery,
        |    requiredLocationAccuracy,
        |    warnLocationAccuracy,
        |    walkOrder,
        |    startingCorner,
        |    customPlotNumbers,
        |    allowCreateDimension,
        |    shouldEnforceReasonForEditingObservations,
        |    showWarningForMissingRequiredMeasurements,
        |    canEdit,
        |    state,
        |    version,
        |    permissionHash,
        |    enableBidirectionalSync,
        |    stageId,
        |    cropId,
        |    cultivationTypeId,
        |    fieldPreparationTypeId,
        |    irrigationTypeId,
        |    unitSystemId
        |) VALUES (
        |    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 35) {
      // Bind indexes are 0-based and follow the column list above. For example,
      // disablePicturesFromGallery is the 16th column and is bound at index 15.
      bindLong(0, id?.let { TrialAdapter.idAdapter.encode(it) })
      bindString(1, name)
      bindString(2, description)
      bindString(3, code)
      bindLong(4, plants?.let { TrialAdapter.plantsAdapter.encode(it) })
      bindDouble(5, spaceBetweenRows)
      bindDouble(6, spaceInsideRows)
      bindDouble(7, squareMetersPerPlot)
      bindLong(8, rowsPerPlot?.let { TrialAdapter.rowsPerPlotAdapter.encode(it) })
      bindDouble(9, plotLength)
      bindDouble(10, plotWidth)
      bindString(11, plotDesign)
      bindString(12, border)
      // The date is encoded only when present. A null date binds SQL NULL, and getById then
      // decodes it back to null.
      bindString(13, scheduledPlantingDate?.let { TrialAdapter.scheduledPlantingDateAdapter.encode(it) })
      bindString(14, fieldSelection)
      bindBoolean(15, disablePicturesFromGallery)
      // requiredLocationAccuracy and unitSystemId are non-null, so they are always encoded and
      // never bound as NULL.
      bindLong(16, TrialAdapter.requiredLocationAccuracyAdapter.encode(requiredLocationAccuracy))
      bindBoolean(17, warnLocationAccuracy)
      bindString(18, walkOrder)
      bindString(19, startingCorner)
      bindBoolean(20, customPlotNumbers)
      bindBoolean(21, allowCreateDimension)
      bindBoolean(22, shouldEnforceReasonForEditingObservations)
      bindBoolean(23, showWarningForMissingRequiredMeasurements)
      bindBoolean(24, canEdit)
      bindString(25, state)
      bindString(26, version)
      bindString(27, permissionHash)
      bindBoolean(28, enableBidirectionalSync)
      bindString(29, stageId)
      bindString(30, cropId)
      bindString(31, cultivationTypeId)
      bindString(32, fieldPreparationTypeId)
      bindString(33, irrigationTypeId)
      bindLong(34, TrialAdapter.unitSystemIdAdapter.encode(unitSystemId))
    }
    // Notification happens only after the insert succeeds. If execute throws, the exception
    // propagates before any listener is told about a change.
    notifyQueries(642595938) {
      it("Trial")
    }
  }

  // A value of 1 in allTrials, allCrops, allCustomers, allPartners or allSearch turns the matching
  // condition off.
  private inner class FilteredTrialsQuery<out T : Any>(
    private val allTrials: Long,
    private val trialIds: Collection<Int>,
    private val allCrops: Long,
    private val cropIds: Collection<String?>,
    private val allCustomers: Long,
    private val customerIds: Collection<Int?>,
    private val allPartners: Long,
    private val partnerIds: Collection<Int?>,
    private val allSearch: Long,
    private val searchText: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on every table read by the filter SQL, including the ones read in the customer,
     * partner and search subqueries, so a change to any of them re-runs the filter.
     */
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("Trial", "Dimension", "Site", "DatasetDimensionMetaLimit",
          "DatasetDimensionMeta", "Dataset", "Treatment", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Trial", "Dimension", "Site", "DatasetDimensionMetaLimit",
          "DatasetDimensionMeta", "Dataset", "Treatment", listener = listener)
    }

    /**
     * The "file:label" string identifies this query when it is printed, for example in logs.
     */
    public override fun toString(): String = "Trial.sq:filter"

    /**
     * Builds the SQL with placeholder lists sized to the four collections, so the statement text
     * differs between calls and is executed with a null identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // An empty list still gets a placeholder group; with the matching all* flag set to 1, that
      // group is never evaluated.
      val trialIdsIndexes = createArguments(count = trialIds.size)
      val cropIdsIndexes = createArguments(count = cropIds.size)
      val customerIdsIndexes = createArguments(count = customerIds.size)
      val partnerIdsIndexes = createArguments(count = partnerIds.size)
      // Each CASE returns 1 when its flag equals 1, and otherwise returns its condition. The
      // customer and partner scalar subqueries return 1 when a matching site exists and NULL
      // otherwise, and since NULL is not true the trial is dropped. In the search block, a NULL
      // Crop.name from the LEFT JOIN makes only that branch NULL, so the other LIKEs can still
      // match. Only treatments with isDisabled = 0 are searched. The final argument counts all
      // placeholders: the four list sizes plus five flags plus five search bindings.
      return driver.executeQuery(null, """
      |SELECT Trial.*, Crop.name AS cropName, Stage.name AS stageName FROM Trial
      |LEFT JOIN Dimension Crop ON Crop.id = Trial.cropId
      |LEFT JOIN Dimension Stage ON Stage.id = Trial.stageId
      |WHERE
      |    (CASE WHEN ? = 1 THEN 1 ELSE Trial.id IN $trialIdsIndexes END)
      |    AND (CASE WHEN ? = 1 THEN 1 ELSE cropId IN $cropIdsIndexes END)
      |    AND (CASE WHEN ? = 1 THEN 1 ELSE
      |        (SELECT 1 FROM Site
      |            JOIN DatasetDimensionMetaLimit ON Site.dimensionId = DatasetDimensionMetaLimit.dimensionId
      |            JOIN DatasetDimensionMeta ON DatasetDimensionMeta.id = DatasetDimensionMetaLimit.datasetDimensionMetaId
      |            JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
      |            WHERE Dataset.trialId = Trial.id AND Site.customerId IN $customerIdsIndexes)
      |        END)
      |    AND (CASE WHEN ? = 1 THEN 1 ELSE
      |        (SELECT 1 FROM Site
      |            JOIN DatasetDimensionMetaLimit ON Site.dimensionId = DatasetDimensionMetaLimit.dimensionId
      |            JOIN DatasetDimensionMeta ON DatasetDimensionMeta.id = DatasetDimensionMetaLimit.datasetDimensionMetaId
      |            JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
      |            WHERE Dataset.trialId = Trial.id AND Site.partnerId IN $partnerIdsIndexes)
      |        END)
      |    AND (CASE WHEN ? = 1 THEN 1 ELSE (
      |        LOWER(Trial.name) LIKE '%' || LOWER(?) || '%' ESCAPE '\'
      |        OR LOWER(Trial.code) LIKE '%' || LOWER(?) || '%' ESCAPE '\'
      |        OR LOWER(Crop.name) LIKE '%' || LOWER(?) || '%' ESCAPE '\'
      |        OR EXISTS (
      |            SELECT 1 FROM Dataset
      |            JOIN DatasetDimensionMeta ON DatasetDimensionMeta.datasetId = Dataset.id
      |            JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
      |            JOIN Dimension ON Dimension.id = DatasetDimensionMetaLimit.dimensionId
      |            WHERE LOWER(Dimension.name) LIKE '%' || LOWER(?) || '%' ESCAPE '\' AND Dataset.trialId = Trial.id)
      |        OR EXISTS (
      |            SELECT 1 FROM Treatment
      |            WHERE Treatment.isDisabled = 0 AND Treatment.trialId = Trial.id
      |            AND LOWER(Treatment.name) LIKE '%' || LOWER(?) || '%' ESCAPE '\')
      |        )
      |        END)
      |ORDER BY Trial.name ASC
      """.trimMargin(), mapper, trialIds.size + 10 + cropIds.size + customerIds.size + partnerIds.size) {
        // Index layout, with t, c, u and p as the sizes of trialIds, cropIds, customerIds and
        // partnerIds: flag at 0, trial ids at 1 to t. The flag indexes further on are derived by
        // adding the sizes of all lists that come before them.
        bindLong(0, allTrials)
        // Trial ids start at index 1 because index 0 holds allTrials.
        trialIds.forEachIndexed { index, trialId ->
            bindLong(index + 1, TrialAdapter.idAdapter.encode(trialId))
        }
        // Worked example with t=2, c=1, u=0, p=3: allTrials at 0, trial ids at 1 and 2, allCrops
        // at 3.
        bindLong(trialIds.size + 1, allCrops)
        // cropIds may contain null, which binds SQL NULL; NULL IN (...) is never true, so a null
        // entry matches no trial. In the example, the single crop id sits at index 4.
        cropIds.forEachIndexed { index, cropId ->
            bindString(index + trialIds.size + 2, cropId)
        }
        // allCustomers at index 5 in the example (2 + 1 + 2).
        bindLong(trialIds.size + cropIds.size + 2, allCustomers)
        // With u=0 no customer id is bound, and the loop body never runs.
        customerIds.forEachIndexed { index, customerId ->
            bindLong(index + trialIds.size + cropIds.size + 3, customerId?.let { SiteAdapter.customerIdAdapter.encode(it) })
        }
        // allPartners at index 6 in the example (2 + 1 + 0 + 3).
        bindLong(trialIds.size + cropIds.size + customerIds.size + 3, allPartners)
        partnerIds.forEachIndexed { index, partnerId ->
            bindLong(index + trialIds.size + cropIds.size + customerIds.size + 4, partnerId?.let { SiteAdapter.partnerIdAdapter.encode(it) })
        }
        // allSearch at index 10 in the example (2+1+0+3+4). The five search bindings then take
        // indexes 11 to 15, for a total of 16 placeholders, which equals 6 + 10.
        bindLong(trialIds.size + cropIds.size + customerIds.size + partnerIds.size + 4, allSearch)
        // searchText is bound five times because each LIKE in the search block has its own
        // placeholder. A null searchText makes each concatenated pattern NULL, so with allSearch
        // not 1 no trial matches. A % or _ inside the text is escaped, so it matches itself.
        val likeText = searchText?.replace("\\", "\\\\")?.replace("%", "\\%")?.replace("_", "\\_")
        bindString(trialIds.size + cropIds.size + customerIds.size + partnerIds.size + 5, likeText)
        bindString(trialIds.size + cropIds.size + customerIds.size + partnerIds.size + 6, likeText)
        bindString(trialIds.size + cropIds.size + customerIds.size + partnerIds.size + 7, likeText)
        bindString(trialIds.size + cropIds.size + customerIds.size + partnerIds.size + 8, likeText)
        bindString(trialIds.size + cropIds.size + customerIds.size + partnerIds.size + 9, likeText)
      }
    }
  }

  /**
   * Looks up trials by an exact id match. The statement text is fixed, so a stable identifier lets
   * the driver cache it.
   */
  private inner class TrialByIdQuery<out T : Any>(
    public val id: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("Trial", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Trial", listener = listener)
    }

    public override fun toString(): String = "Trial.sq:getById"

    /**
     * One placeholder is bound at index 0. A missing id yields an empty result rather than an
     * error.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(707821503, """SELECT * FROM Trial WHERE id = ?""", mapper, 1) {
      bindLong(0, TrialAdapter.idAdapter.encode(id))
    }
  }

  /**
   * Holds the id collection and expands it into an IN list each time the query is executed, so
   * re-runs after notifications reuse the same ids.
   */
  private inner class GetNameAndIdQuery<out T : Any>(
    private val ids: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("Trial", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Trial", listener = listener)
    }

    public override fun toString(): String = "Trial.sq:getNameAndId"

    /**
     * The placeholder list is built inside execute, so each run binds exactly ids.size values,
     * starting at index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idsIndexes = createArguments(count = ids.size)
      // A null identifier is used because the IN list length varies with the collection, which
      // makes the text uncacheable under one id.
      return driver.executeQuery(null, """SELECT id, name FROM Trial WHERE id IN $idsIndexes""", mapper, ids.size) {
        ids.forEachIndexed { index, id_ ->
            bindLong(index, TrialAdapter.idAdapter.encode(id_))
        }
      }
    }
  }

  /**
   * Listens on Trial, Dimension and TrialDocument, the three tables this join reads, so renaming a
   * dimension or attaching a document refreshes the details.
   */
  private inner class TrialDetailsQuery<out T : Any>(
    public val id: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("Trial", "Dimension", "TrialDocument", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Trial", "Dimension", "TrialDocument", listener = listener)
    }

    public override fun toString(): String = "Trial.sq:getTrialDetailsAndDocuments"

    /**
     * Dimension is joined five times under different aliases, once for each foreign key column.
     * Every join is LEFT, so a null or dangling key gives a null name instead of dropping the
     * trial. The Objective alias is joined on stageId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(373735034, """
    |SELECT
    |    Trial.*,
    |    Crop.name AS cropName,
    |    Objective.name AS objectiveName,
    |    FieldPreparation.name AS fieldPreparationName,
    |    Cultivation.name AS cultivationName,
    |    Irrigation.name AS irrigationName,
    |    TrialDocument.*
    |FROM Trial
    |LEFT JOIN Dimension Crop ON Crop.id = Trial.cropId
    |LEFT JOIN Dimension Objective ON Objective.id = Trial.stageId
    |LEFT JOIN Dimension FieldPreparation ON FieldPreparation.id = Trial.fieldPreparationTypeId
    |LEFT JOIN Dimension Cultivation ON Cultivation.id = Trial.cultivationTypeId
    |LEFT JOIN Dimension Irrigation ON Irrigation.id = Trial.irrigationTypeId
    |LEFT JOIN TrialDocument ON TrialDocument.trialId = Trial.id
    |WHERE Trial.id = ?
    """.trimMargin(), mapper, 1) {
      // The only parameter is the trial id in the WHERE clause; the joins need no bound values.
      bindLong(0, TrialAdapter.idAdapter.encode(id))
    }
  }

  /**
   * Fetches planting dates for a set of trial ids, expanding the collection into an IN list on
   * each execution.
   */
  private inner class ScheduledDateQuery<out T : Any>(
    private val ids: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("Trial", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Trial", listener = listener)
    }

    public override fun toString(): String = "Trial.sq:getTrialScheduledDateValues"

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idsIndexes = createArguments(count = ids.size)
      // SQLite's DATE() returns NULL when the stored text cannot be parsed as a date, and NULLIF
      // turns an empty result into NULL as well. Either way, the mapper receives null rather than
      // a malformed string.
      return driver.executeQuery(null, """SELECT id, NULLIF(DATE(scheduledPlantingDate), '') FROM Trial WHERE id IN $idsIndexes""",
          mapper, ids.size) {
        ids.forEachIndexed { index, id ->
            bindLong(index, TrialAdapter.idAdapter.encode(id))
        }
      }
    }
  }

  /**
   * Answers whether a trial has site data, by way of its datasets; the query listens only on the
   * tables its EXISTS subquery reads.
   */
  private inner class HasSitesQuery<out T : Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      // The Trial table is not registered here, because the SQL reads only Dataset,
      // DatasetDimensionMeta and DimensionMeta.
      driver.addListener("Dataset", "DatasetDimensionMeta", "DimensionMeta", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Dataset", "DatasetDimensionMeta", "DimensionMeta", listener = listener)
    }

    public override fun toString(): String = "Trial.sq:hasSites"

    /**
     * The slug 'site' is fixed in the SQL, so only dimension metas with exactly that slug count
     * toward the result.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1352938757, """
    |SELECT EXISTS (
    |    SELECT 1
    |    FROM Dataset
    |    JOIN DatasetDimensionMeta ON DatasetDimensionMeta.datasetId = Dataset.id
    |    JOIN DimensionMeta ON DimensionMeta.id = DatasetDimensionMeta.dimensionMetaId
    |    WHERE Dataset.trialId = ? AND DimensionMeta.slug = 'site'
    |)
    """.trimMargin(), mapper, 1) {
      // The id is encoded with DatasetAdapter's trialId adapter, because it is compared against
      // Dataset.trialId rather than Trial.id.
      bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
    }
  }
}
