/*
 * Runs SQL through a SqlDriver against the TrialIndex table, either alone or joined with
 * SiteIndex, and turns the rows into Kotlin values. Each read method returns a lazy Query; the
 * plain variant passes a result constructor to its Mapped variant, which reads cursor columns by
 * position and decodes ids and dates with the injected adapters. Each write method runs its
 * statement and then notifies the listeners of TrialIndex, so queries that watch that table can
 * run again.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class TrialIndexQueries(
  driver: SqlDriver,
  private val trialIndexAdapter: PlantingAdapters,
  private val siteIndexAdapter: TrialAdapters,
) : TransacterImpl(driver) {
  /**
   * A trial with no site gives one row whose site fields are null; a trial with several sites
   * gives one row for each site.
   */
  public fun selectWithSites(): Query<GetWithSites> = selectWithSitesMapped { id, name, cropName,
      cropId, description, type, scheduledPlantingDate, version, isSelectedForSync, siteName,
      customer, customerId, partnerId, siteCustomerId, sitePartnerId, siteTrialId ->
    GetWithSites(
      id,
      name,
      cropName,
      cropId,
      description,
      type,
      scheduledPlantingDate,
      version,
      isSelectedForSync,
      siteName,
      customer,
      customerId,
      partnerId,
      siteCustomerId,
      sitePartnerId,
      siteTrialId
    )
  }

  /**
   * SELECT * puts the TrialIndex columns at positions 0 to 8 and the SiteIndex columns at 9 to 15.
   * Required fields are read with !!, while the site values stay nullable because the left join
   * can leave them empty. The query listens to both tables.
   */
  public fun <T : Any> selectWithSitesMapped(mapper: (
    id: Int,
    name: String,
    cropName: String?,
    cropId: String?,
    description: String?,
    type: String?,
    scheduledPlantingDate: kotlinx.datetime.LocalDate?,
    version: String?,
    isSelectedForSync: Boolean,
    siteName: String?,
    customer: String?,
    customerId: String?,
    partnerId: String?,
    siteCustomerId: Int?,
    sitePartnerId: Int?,
    siteTrialId: Int?,
  ) -> T): Query<T> = Query(
    1_158_239_285,
    arrayOf(
    "TrialIndex",
    "SiteIndex"),
    driver,
    "TrialIndex.sq",
    "getWithSites",
        """|SELECT * FROM TrialIndex
           |LEFT JOIN SiteIndex ON SiteIndex.trialId = TrialIndex.id""".trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!.let { trialIndexAdapter.idAdapter.decode(it) },
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)?.let(trialIndexAdapter.scheduledPlantingDateAdapter::decode),
      cursor.getString(7),
      cursor.getBoolean(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)?.let { siteIndexAdapter.customerIdAdapter.decode(it) },
      cursor.getLong(14)?.let { siteIndexAdapter.partnerIdAdapter.decode(it) },
      cursor.getLong(15)?.let { siteIndexAdapter.trialIdAdapter.decode(it) }
    )
  }

  public fun insert(
    id: Int?,
    name: String,
    cropName: String?,
    cropId: String?,
    description: String?,
    type: String?,
    scheduledPlantingDate: kotlinx.datetime.LocalDate?,
    version: String?,
    isSelectedForSync: Boolean,
  ) {
    // Parameter indexes 0 to 8 follow the order of the column list, and 9 is the parameter count.
    driver.execute(-242_493_314,
        """
    |INSERT INTO TrialIndex (
    |    id,
    |    name,
    |    cropName,
    |    cropId,
    |    description,
    |    type,
    |    scheduledPlantingDate,
    |    version,
    |    isSelectedForSync
    |) VALUES (
    |    ?, ?, ?, ?, ?, ?, ?, ?, ?
    |)
    """.trimMargin(), 9) {
      // A null id is bound as SQL NULL; any other id is first encoded to Long by the adapter.
      bindLong(0, id?.let(trialIndexAdapter.idAdapter::encode))
      bindString(1, name)
      bindString(2, cropName)
      bindString(3, cropId)
      bindString(4, description)
      bindString(5, type)
      bindString(6, scheduledPlantingDate?.let(trialIndexAdapter.scheduledPlantingDateAdapter::encode))
      bindString(7, version)
      bindBoolean(8, isSelectedForSync)
    }
    // Only TrialIndex is emitted, which still reaches the joined query, since that query also
    // listens to TrialIndex.
    notifyQueries(-242_493_314) { emit ->
      emit("TrialIndex")
    }
  }

  /**
   * Sets the sync flag of the trial with the given id; if no row matches, nothing changes and no
   * error is raised.
   */
  public fun updateSyncFlag(isSelectedForSync: Boolean, id: Int) {
    driver.execute(-289_563_483,
        """UPDATE TrialIndex SET isSelectedForSync = ? WHERE id = ?""", 2) {
      bindBoolean(0, isSelectedForSync)
      bindLong(1, trialIndexAdapter.idAdapter.encode(id))
    }
    notifyQueries(-289_563_483) { emit ->
      emit("TrialIndex")
    }
  }

  public fun deleteAll() {
    // Deletes every TrialIndex row but leaves SiteIndex untouched; the joined read starts from
    // TrialIndex, so afterwards it returns no rows.
    driver.execute(42_496_017, """DELETE FROM TrialIndex""", 0)
    notifyQueries(42_496_017) { emit ->
      emit("TrialIndex")
    }
  }

  /**
   * Returns a sorted, non-null, and distinct list of crop id and crop name in the local DB.
   */
  public fun listCropIdAndNames(): Query<CropIdAndName> = listCropIdAndNamesMapped { cropId, cropName ->
    CropIdAndName(
      cropId, cropName
    )
  }

  /**
   * Returns a sorted, non-null, and distinct list of crop id and crop name in the local DB.
   */
  public fun <T : Any> listCropIdAndNamesMapped(mapper: (cropId: String, cropName: String) -> T):
      Query<T> = Query(
    814_186_630,
    arrayOf(
    "TrialIndex"),
    driver,
    "TrialIndex.sq",
    "getOrderedListOfCropIdAndName",
        """SELECT DISTINCT cropId, cropName FROM TrialIndex WHERE cropId IS NOT NULL AND cropName IS NOT NULL ORDER BY cropName COLLATE NOCASE ASC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun listIdAndNames(): Query<GetNameAndId> = listIdAndNamesMapped { id, name ->
    GetNameAndId(
      id, name
    )
  }

  /**
   * The sort ignores case, so "apple" comes before "Banana"; without NOCASE the uppercase B would
   * sort first.
   */
  public fun <T : Any> listIdAndNamesMapped(mapper: (id: Int, name: String) -> T): Query<T> =
      Query(
    -1_576_503_114,
    arrayOf(
    "TrialIndex"),
    driver,
    "TrialIndex.sq",
    "getOrderedListOfIdAndName",
        """SELECT id, name FROM TrialIndex ORDER BY name COLLATE NOCASE ASC""") { cursor ->
    mapper(
      cursor.getLong(0)!!.let { trialIndexAdapter.idAdapter.decode(it) },
      cursor.getString(1)!!
    )
  }
}
