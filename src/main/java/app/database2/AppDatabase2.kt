/*
 * Builds and upgrades the SQLite schema behind the AppDatabase2 interface with SQLDelight.
 * AppDatabase2Impl passes its driver to TransacterImpl, which supplies transaction support, and
 * keeps the four query objects as private properties. The nested AppSchema reports schema version
 * 10. Its create method lays out every table and then the indexes on an empty database. Its
 * migrate method moves an existing database from an older version to a newer one and stops at each
 * requested version to run caller callbacks. The schema object keeps no state between calls, so it
 * does nothing until a driver or caller invokes create or migrate.
 */
package app.database2

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.trial3.AppDatabase2
import app.trial3.AppStateQueries
import app.trial3.AppVersionStatusQueries
import app.trial3.AttributeChoiceQueries
import app.trial3.CropVarietyQueries

// Database implementation. The nested AppSchema object creates the database tables and indexes
// and runs the migrations.
internal class AppDatabase2Impl(
  driver: SqlDriver,
  private val appStateQueries: AppStateQueries,
  private val appVersionStatusQueries: AppVersionStatusQueries,
  private val attributeChoiceQueries: AttributeChoiceQueries,
  private val cropVarietyQueries: CropVarietyQueries,
) : TransacterImpl(driver), AppDatabase2 {

  /**
   * Stateless singleton: every method takes the driver as a parameter, so one schema object can
   * build or upgrade any number of databases. The QueryResult.Value<Unit> type means both create
   * and migrate finish synchronously and return QueryResult.Unit, not a deferred result.
   */
  object AppSchema : SqlSchema<QueryResult.Value<Unit>> {
    /**
     * 0x000A is 10. SQLDelight drivers compare this with the version recorded in the database file
     * to decide whether create or migrate runs, so a new migration step needs this number raised
     * with it.
     */
    override val version: Long
      get() = 0x000A

    /**
     * Runs each DDL statement straight on the driver with a null statement identifier, so nothing
     * is cached, and with zero bound parameters. Tables come first, in mostly alphabetical order,
     * so several reference tables created later. SQLite accepts this because a REFERENCES target
     * is only looked up when rows change. The CREATE TABLE statements have no IF NOT EXISTS, so
     * create fails on a database that already holds these tables; only the trailing index
     * statements tolerate reruns.
     */
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // trimMargin strips each line up to and including its leading bar, so the Kotlin indentation
      // never reaches SQLite. CHECK (id = 1) on the rowid-alias key limits AppState to one row
      // with id 1, and an insert with any other id fails. Flags such as isCapturingPicture are
      // INTEGER because SQLite has no boolean type. Both version columns may be NULL.
      driver.execute(null, """
          |CREATE TABLE AppState(
          |id INTEGER PRIMARY KEY CHECK (id = 1),
          |isCapturingPicture INTEGER NOT NULL,
          |minimumVersion INTEGER,
          |minimumRequiredVersion INTEGER,
          |syncNeedsFileDownload INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // tenant is the text key, so the table holds at most one status row per tenant, and writing
      // a second one needs an update or a conflict clause. The columns here are snake_case, unlike
      // the other tables. grace_period_end is the only optional column.
      driver.execute(null, """
          |CREATE TABLE AppVersionStatus (
          |    tenant TEXT NOT NULL PRIMARY KEY,
          |    status TEXT NOT NULL,
          |    grace_period_end INTEGER,
          |    app_version INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AttributeChoice(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |choiceListId INTEGER NOT NULL REFERENCES AttributeChoiceList(id)
          |)
          """.trimMargin(), 0)
      // Target of choiceListId in both AttributeChoice and AttributeMeta. Neither reference has an
      // ON DELETE action, so once foreign keys are enforced, deleting a list that is still in use
      // fails.
      driver.execute(null, """
          |CREATE TABLE AttributeChoiceList(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Each attribute must belong to one DimensionMeta. choiceListId is nullable, so an attribute
      // may have no choice list. internalOrder is a plain integer with no uniqueness rule.
      driver.execute(null, """
          |CREATE TABLE AttributeMeta(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |code TEXT NOT NULL,
          |internalOrder INTEGER NOT NULL,
          |type TEXT NOT NULL,
          |dimensionMetaId INTEGER NOT NULL REFERENCES DimensionMeta(id),
          |choiceListId INTEGER REFERENCES AttributeChoiceList(id)
          |)
          """.trimMargin(), 0)
      // None of trialId, brameTorId, factId or factLogId has a REFERENCES clause. SQLite
      // therefore never ties these values to existing rows.
      driver.execute(null, """
          |CREATE TABLE ChangeReasonLog(
          |id TEXT NOT NULL PRIMARY KEY,
          |reason TEXT NOT NULL,
          |state TEXT NOT NULL,
          |trialId INTEGER NOT NULL,
          |brameTorId INTEGER NOT NULL,
          |factId TEXT NOT NULL,
          |factLogId TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Referenced by Site.countryId with ON DELETE SET NULL. When foreign keys are enforced,
      // deleting a country clears that column on its sites instead of blocking the delete.
      driver.execute(null, """
          |CREATE TABLE Country (
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |isoCode TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Has no primary key of its own. UNIQUE(varietyId, cropId) stores each pair once, but the
      // reversed pair counts as a different pair. Both ids point at Dimension rows, whose ids are
      // TEXT.
      driver.execute(null, """
          |CREATE TABLE CropVariety(
          |varietyId TEXT NOT NULL REFERENCES Dimension(id),
          |cropId TEXT NOT NULL REFERENCES Dimension(id),
          |UNIQUE(varietyId, cropId)
          |)
          """.trimMargin(), 0)
      // Referenced from Site.customerId, which is cleared on delete, and from
      // TrialCustomer.customerId, which has no ON DELETE action. With foreign keys enforced, a
      // customer that is still linked to a trial cannot be removed.
      driver.execute(null, """
          |CREATE TABLE Customer(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // `order` is quoted with backticks because ORDER is an SQL keyword, and SQLite accepts
      // backtick quoting. The should* and canAddFact columns are INTEGER flags with no defaults,
      // so every insert must supply them. Each dataset belongs to exactly one Trial.
      driver.execute(null, """
          |CREATE TABLE Dataset(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |code TEXT NOT NULL,
          |imageResolutionHeight INTEGER NOT NULL,
          |imageResolutionWidth INTEGER NOT NULL,
          |`order` INTEGER NOT NULL,
          |shouldSkipDimensionSelection INTEGER NOT NULL,
          |shouldForceSiteSelection INTEGER NOT NULL,
          |canAddFact INTEGER NOT NULL,
          |trialId INTEGER NOT NULL REFERENCES Trial(id)
          |)
          """.trimMargin(), 0)
      // Pairs a Dataset with a DimensionMeta and adds settings such as visibility, order and
      // isRequired. Nothing makes the (datasetId, dimensionMetaId) pair unique. The composite
      // index created at the end only speeds up lookups on that pair.
      driver.execute(null, """
          |CREATE TABLE DatasetDimensionMeta(
          |id INTEGER NOT NULL PRIMARY KEY,
          |`order` INTEGER NOT NULL,
          |internalOrder INTEGER NOT NULL,
          |visibility TEXT NOT NULL,
          |isRequired INTEGER NOT NULL,
          |shouldBeUsedForPlot INTEGER NOT NULL,
          |shouldAllowCreation INTEGER NOT NULL,
          |datasetId INTEGER NOT NULL REFERENCES Dataset(id),
          |dimensionMetaId INTEGER NOT NULL REFERENCES DimensionMeta(id)
          |)
          """.trimMargin(), 0)
      // AUTOINCREMENT makes SQLite hand out ids larger than any this table has ever used, tracked
      // in the sqlite_sequence table, so the id of a deleted row is never reused.
      // TreatmentFactor.factorId points at this id, so an old factor id cannot end up matching a
      // new limit row. nameOverride is optional.
      driver.execute(null, """
          |CREATE TABLE DatasetDimensionMetaLimit(
          |id INTEGER PRIMARY KEY AUTOINCREMENT,
          |nameOverride TEXT,
          |isOptional INTEGER NOT NULL,
          |datasetDimensionMetaId INTEGER NOT NULL REFERENCES DatasetDimensionMeta(id),
          |dimensionId TEXT NOT NULL REFERENCES Dimension(id)
          |)
          """.trimMargin(), 0)
      // Also AUTOINCREMENT. scheduledVisitId defaults to NULL, so leaving it out of an insert
      // attaches the operation to no ScheduledVisit. columns has a default and may likewise be
      // left out. brameTorId and type are always required.
      driver.execute(null, """
          |CREATE TABLE DerivedTraitOperation (
          |id INTEGER PRIMARY KEY AUTOINCREMENT,
          |operation TEXT NOT NULL,
          |columns TEXT NOT NULL DEFAULT '',
          |type TEXT NOT NULL,
          |brameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |scheduledVisitId INTEGER DEFAULT NULL REFERENCES ScheduledVisit(id)
          |)
          """.trimMargin(), 0)
      // "Integer" in mixed case has the same INTEGER affinity, because SQLite type names are
      // case-insensitive. There is no key, so several unitLabel rows can exist for one
      // brameTorId.
      driver.execute(null, """
          |CREATE TABLE DerivedTraitUnit(
          |brameTorId Integer NOT NULL REFERENCES BrameTor(id),
          |unitLabel TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Central lookup table with a TEXT key. CropVariety, DatasetDimensionMetaLimit,
      // DimensionAttribute, BrameTorLimit, the Plot dim_ columns, Site and Trial all reference
      // Dimension(id). createdTimestamp is stored as TEXT, so ordering by it is lexical and
      // matches time order only if every writer uses the same fixed-width format.
      driver.execute(null, """
          |CREATE TABLE Dimension(
          |id TEXT NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |anonymizedCode TEXT,
          |state TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |dimensionMetaId INTEGER NOT NULL REFERENCES DimensionMeta(id)
          |)
          """.trimMargin(), 0)
      // Has no key, so a dimension can carry several rows for the same attributeMetaId. value is
      // nullable while type is required, so a row can record an attribute's type with no value.
      driver.execute(null, """
          |CREATE TABLE DimensionAttribute(
          |value TEXT,
          |type TEXT NOT NULL,
          |dimensionId TEXT NOT NULL REFERENCES Dimension(id),
          |attributeMetaId INTEGER NOT NULL REFERENCES AttributeMeta(id)
          |)
          """.trimMargin(), 0)
      // isDate is an INTEGER flag and slug is optional. AttributeMeta, DatasetDimensionMeta,
      // Dimension and BrameTor all reference this table, with no ON DELETE action.
      driver.execute(null, """
          |CREATE TABLE DimensionMeta(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |slug TEXT,
          |isDate INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // None of the id columns (historyId, referenceDimensionId, visitId, datasetId, brameTorId,
      // factId) declares REFERENCES, so SQLite accepts any value in them. The location fields are
      // nullable REAL columns. isCreatedLocally, isDeleted and isUploaded are required INTEGER
      // flags.
      driver.execute(null, """
          |CREATE TABLE Extra(
          |id TEXT NOT NULL PRIMARY KEY,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |latitude REAL,
          |longitude REAL,
          |altitude REAL,
          |horizontalAccuracy REAL,
          |verticalAccuracy REAL,
          |locationValidUntil TEXT,
          |updatedAttributes TEXT,
          |filename TEXT,
          |url TEXT,
          |comment TEXT,
          |state TEXT NOT NULL,
          |isCreatedLocally INTEGER NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |isUploaded INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |referenceDimensionId TEXT,
          |visitId TEXT,
          |datasetId INTEGER NOT NULL,
          |brameTorId INTEGER,
          |factId TEXT
          |)
          """.trimMargin(), 0)
      // Has no key and no REFERENCES. One extra can list many dimensions, and `order` need not be
      // unique within an extra.
      driver.execute(null, """
          |CREATE TABLE ExtraDimension(
          |`order` INTEGER NOT NULL,
          |extraId TEXT NOT NULL,
          |dimensionId TEXT NOT NULL,
          |dimensionMetaId INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Has the Extra columns except referenceDimensionId, plus version and sourceId. id is still
      // the primary key, so each log row needs its own id. sourceId and version carry no
      // uniqueness rule, so the same pair may repeat.
      driver.execute(null, """
          |CREATE TABLE ExtraLog(
          |id TEXT NOT NULL PRIMARY KEY,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |latitude REAL,
          |longitude REAL,
          |altitude REAL,
          |horizontalAccuracy REAL,
          |verticalAccuracy REAL,
          |locationValidUntil TEXT,
          |updatedAttributes TEXT,
          |filename TEXT,
          |url TEXT,
          |comment TEXT,
          |state TEXT NOT NULL,
          |isCreatedLocally INTEGER NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |isUploaded INTEGER NOT NULL,
          |version INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |sourceId TEXT NOT NULL,
          |visitId TEXT,
          |datasetId INTEGER NOT NULL,
          |brameTorId INTEGER,
          |factId TEXT
          |)
          """.trimMargin(), 0)
      // A wide table with 403 columns, below SQLite's default limit of 2000. It has 15 leading
      // columns, 64 dim_ columns numbered 0 to 63, four groups of 80 measurement columns, and four
      // trailing columns. The four groups are mes_, mes_unit_, mes_file_url_ and mes_uploaded_,
      // and each uses the suffixes 0 to 79. Columns with the same number belong together, so slot
      // 5 is mes_5, mes_unit_5, mes_file_url_5 and mes_uploaded_5. Unlike the Plot dim_ columns,
      // these declare no REFERENCES.
      driver.execute(null, """
          |CREATE TABLE Fact(
          |id TEXT NOT NULL PRIMARY KEY,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |latitude REAL,
          |longitude REAL,
          |altitude REAL,
          |horizontalAccuracy REAL,
          |verticalAccuracy REAL,
          |locationValidUntil TEXT,
          |updatedAttributes TEXT,
          |state TEXT NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |isInvalid INTEGER NOT NULL,
          |isOptional INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |dim_0 TEXT,
          |dim_1 TEXT,
          |dim_2 TEXT,
          |dim_3 TEXT,
          |dim_4 TEXT,
          |dim_5 TEXT,
          |dim_6 TEXT,
          |dim_7 TEXT,
          |dim_8 TEXT,
          |dim_9 TEXT,
          |dim_10 TEXT,
          |dim_11 TEXT,
          |dim_12 TEXT,
          |dim_13 TEXT,
          |dim_14 TEXT,
          |dim_15 TEXT,
          |dim_16 TEXT,
          |dim_17 TEXT,
          |dim_18 TEXT,
          |dim_19 TEXT,
          |dim_20 TEXT,
          |dim_21 TEXT,
          |dim_22 TEXT,
          |dim_23 TEXT,
          |dim_24 TEXT,
          |dim_25 TEXT,
          |dim_26 TEXT,
          |dim_27 TEXT,
          |dim_28 TEXT,
          |dim_29 TEXT,
          |dim_30 TEXT,
          |dim_31 TEXT,
          |dim_32 TEXT,
          |dim_33 TEXT,
          |dim_34 TEXT,
          |dim_35 TEXT,
          |dim_36 TEXT,
          |dim_37 TEXT,
          |dim_38 TEXT,
          |dim_39 TEXT,
          |dim_40 TEXT,
          |dim_41 TEXT,
          |dim_42 TEXT,
          |dim_43 TEXT,
          |dim_44 TEXT,
          |dim_45 TEXT,
          |dim_46 TEXT,
          |dim_47 TEXT,
          |dim_48 TEXT,
          |dim_49 TEXT,
          |dim_50 TEXT,
          |dim_51 TEXT,
          |dim_52 TEXT,
          |dim_53 TEXT,
          |dim_54 TEXT,
          |dim_55 TEXT,
          |dim_56 TEXT,
          |dim_57 TEXT,
          |dim_58 TEXT,
          |dim_59 TEXT,
          |dim_60 TEXT,
          |dim_61 TEXT,
          |dim_62 TEXT,
          |dim_63 TEXT,
          |mes_0 TEXT,
          |mes_1 TEXT,
          |mes_2 TEXT,
          |mes_3 TEXT,
          |mes_4 TEXT,
          |mes_5 TEXT,
          |mes_6 TEXT,
          |mes_7 TEXT,
          |mes_8 TEXT,
          |mes_9 TEXT,
          |mes_10 TEXT,
          |mes_11 TEXT,
          |mes_12 TEXT,
          |mes_13 TEXT,
          |mes_14 TEXT,
          |mes_15 TEXT,
          |mes_16 TEXT,
          |mes_17 TEXT,
          |mes_18 TEXT,
          |mes_19 TEXT,
          |mes_20 TEXT,
          |mes_21 TEXT,
          |mes_22 TEXT,
          |mes_23 TEXT,
          |mes_24 TEXT,
          |mes_25 TEXT,
          |mes_26 TEXT,
          |mes_27 TEXT,
          |mes_28 TEXT,
          |mes_29 TEXT,
          |mes_30 TEXT,
          |mes_31 TEXT,
          |mes_32 TEXT,
          |mes_33 TEXT,
          |mes_34 TEXT,
          |mes_35 TEXT,
          |mes_36 TEXT,
          |mes_37 TEXT,
          |mes_38 TEXT,
          |mes_39 TEXT,
          |mes_40 TEXT,
          |mes_41 TEXT,
          |mes_42 TEXT,
          |mes_43 TEXT,
          |mes_44 TEXT,
          |mes_45 TEXT,
          |mes_46 TEXT,
          |mes_47 TEXT,
          |mes_48 TEXT,
          |mes_49 TEXT,
          |mes_50 TEXT,
          |mes_51 TEXT,
          |mes_52 TEXT,
          |mes_53 TEXT,
          |mes_54 TEXT,
          |mes_55 TEXT,
          |mes_56 TEXT,
          |mes_57 TEXT,
          |mes_58 TEXT,
          |mes_59 TEXT,
          |mes_60 TEXT,
          |mes_61 TEXT,
          |mes_62 TEXT,
          |mes_63 TEXT,
          |mes_64 TEXT,
          |mes_65 TEXT,
          |mes_66 TEXT,
          |mes_67 TEXT,
          |mes_68 TEXT,
          |mes_69 TEXT,
          |mes_70 TEXT,
          |mes_71 TEXT,
          |mes_72 TEXT,
          |mes_73 TEXT,
          |mes_74 TEXT,
          |mes_75 TEXT,
          |mes_76 TEXT,
          |mes_77 TEXT,
          |mes_78 TEXT,
          |mes_79 TEXT,
          |mes_unit_0 INTEGER,
          |mes_unit_1 INTEGER,
          |mes_unit_2 INTEGER,
          |mes_unit_3 INTEGER,
          |mes_unit_4 INTEGER,
          |mes_unit_5 INTEGER,
          |mes_unit_6 INTEGER,
          |mes_unit_7 INTEGER,
          |mes_unit_8 INTEGER,
          |mes_unit_9 INTEGER,
          |mes_unit_10 INTEGER,
          |mes_unit_11 INTEGER,
          |mes_unit_12 INTEGER,
          |mes_unit_13 INTEGER,
          |mes_unit_14 INTEGER,
          |mes_unit_15 INTEGER,
          |mes_unit_16 INTEGER,
          |mes_unit_17 INTEGER,
          |mes_unit_18 INTEGER,
          |mes_unit_19 INTEGER,
          |mes_unit_20 INTEGER,
          |mes_unit_21 INTEGER,
          |mes_unit_22 INTEGER,
          |mes_unit_23 INTEGER,
          |mes_unit_24 INTEGER,
          |mes_unit_25 INTEGER,
          |mes_unit_26 INTEGER,
          |mes_unit_27 INTEGER,
          |mes_unit_28 INTEGER,
          |mes_unit_29 INTEGER,
          |mes_unit_30 INTEGER,
          |mes_unit_31 INTEGER,
          |mes_unit_32 INTEGER,
          |mes_unit_33 INTEGER,
          |mes_unit_34 INTEGER,
          |mes_unit_35 INTEGER,
          |mes_unit_36 INTEGER,
          |mes_unit_37 INTEGER,
          |mes_unit_38 INTEGER,
          |mes_unit_39 INTEGER,
          |mes_unit_40 INTEGER,
          |mes_unit_41 INTEGER,
          |mes_unit_42 INTEGER,
          |mes_unit_43 INTEGER,
          |mes_unit_44 INTEGER,
          |mes_unit_45 INTEGER,
          |mes_unit_46 INTEGER,
          |mes_unit_47 INTEGER,
          |mes_unit_48 INTEGER,
          |mes_unit_49 INTEGER,
          |mes_unit_50 INTEGER,
          |mes_unit_51 INTEGER,
          |mes_unit_52 INTEGER,
          |mes_unit_53 INTEGER,
          |mes_unit_54 INTEGER,
          |mes_unit_55 INTEGER,
          |mes_unit_56 INTEGER,
          |mes_unit_57 INTEGER,
          |mes_unit_58 INTEGER,
          |mes_unit_59 INTEGER,
          |mes_unit_60 INTEGER,
          |mes_unit_61 INTEGER,
          |mes_unit_62 INTEGER,
          |mes_unit_63 INTEGER,
          |mes_unit_64 INTEGER,
          |mes_unit_65 INTEGER,
          |mes_unit_66 INTEGER,
          |mes_unit_67 INTEGER,
          |mes_unit_68 INTEGER,
          |mes_unit_69 INTEGER,
          |mes_unit_70 INTEGER,
          |mes_unit_71 INTEGER,
          |mes_unit_72 INTEGER,
          |mes_unit_73 INTEGER,
          |mes_unit_74 INTEGER,
          |mes_unit_75 INTEGER,
          |mes_unit_76 INTEGER,
          |mes_unit_77 INTEGER,
          |mes_unit_78 INTEGER,
          |mes_unit_79 INTEGER,
          |mes_file_url_0 TEXT,
          |mes_file_url_1 TEXT,
          |mes_file_url_2 TEXT,
          |mes_file_url_3 TEXT,
          |mes_file_url_4 TEXT,
          |mes_file_url_5 TEXT,
          |mes_file_url_6 TEXT,
          |mes_file_url_7 TEXT,
          |mes_file_url_8 TEXT,
          |mes_file_url_9 TEXT,
          |mes_file_url_10 TEXT,
          |mes_file_url_11 TEXT,
          |mes_file_url_12 TEXT,
          |mes_file_url_13 TEXT,
          |mes_file_url_14 TEXT,
          |mes_file_url_15 TEXT,
          |mes_file_url_16 TEXT,
          |mes_file_url_17 TEXT,
          |mes_file_url_18 TEXT,
          |mes_file_url_19 TEXT,
          |mes_file_url_20 TEXT,
          |mes_file_url_21 TEXT,
          |mes_file_url_22 TEXT,
          |mes_file_url_23 TEXT,
          |mes_file_url_24 TEXT,
          |mes_file_url_25 TEXT,
          |mes_file_url_26 TEXT,
          |mes_file_url_27 TEXT,
          |mes_file_url_28 TEXT,
          |mes_file_url_29 TEXT,
          |mes_file_url_30 TEXT,
          |mes_file_url_31 TEXT,
          |mes_file_url_32 TEXT,
          |mes_file_url_33 TEXT,
          |mes_file_url_34 TEXT,
          |mes_file_url_35 TEXT,
          |mes_file_url_36 TEXT,
          |mes_file_url_37 TEXT,
          |mes_file_url_38 TEXT,
          |mes_file_url_39 TEXT,
          |mes_file_url_40 TEXT,
          |mes_file_url_41 TEXT,
          |mes_file_url_42 TEXT,
          |mes_file_url_43 TEXT,
          |mes_file_url_44 TEXT,
          |mes_file_url_45 TEXT,
          |mes_file_url_46 TEXT,
          |mes_file_url_47 TEXT,
          |mes_file_url_48 TEXT,
          |mes_file_url_49 TEXT,
          |mes_file_url_50 TEXT,
          |mes_file_url_51 TEXT,
          |mes_file_url_52 TEXT,
          |mes_file_url_53 TEXT,
          |mes_file_url_54 TEXT,
          |mes_file_url_55 TEXT,
          |mes_file_url_56 TEXT,
          |mes_file_url_57 TEXT,
          |mes_file_url_58 TEXT,
          |mes_file_url_59 TEXT,
          |mes_file_url_60 TEXT,
          |mes_file_url_61 TEXT,
          |mes_file_url_62 TEXT,
          |mes_file_url_63 TEXT,
          |mes_file_url_64 TEXT,
          |mes_file_url_65 TEXT,
          |mes_file_url_66 TEXT,
          |mes_file_url_67 TEXT,
          |mes_file_url_68 TEXT,
          |mes_file_url_69 TEXT,
          |mes_file_url_70 TEXT,
          |mes_file_url_71 TEXT,
          |mes_file_url_72 TEXT,
          |mes_file_url_73 TEXT,
          |mes_file_url_74 TEXT,
          |mes_file_url_75 TEXT,
          |mes_file_url_76 TEXT,
          |mes_file_url_77 TEXT,
          |mes_file_url_78 TEXT,
          |mes_file_url_79 TEXT,
          |mes_uploaded_0 INTEGER,
          |mes_uploaded_1 INTEGER,
          |mes_uploaded_2 INTEGER,
          |mes_uploaded_3 INTEGER,
          |mes_uploaded_4 INTEGER,
          |mes_uploaded_5 INTEGER,
          |mes_uploaded_6 INTEGER,
          |mes_uploaded_7 INTEGER,
          |mes_uploaded_8 INTEGER,
          |mes_uploaded_9 INTEGER,
          |mes_uploaded_10 INTEGER,
          |mes_uploaded_11 INTEGER,
          |mes_uploaded_12 INTEGER,
          |mes_uploaded_13 INTEGER,
          |mes_uploaded_14 INTEGER,
          |mes_uploaded_15 INTEGER,
          |mes_uploaded_16 INTEGER,
          |mes_uploaded_17 INTEGER,
          |mes_uploaded_18 INTEGER,
          |mes_uploaded_19 INTEGER,
          |mes_uploaded_20 INTEGER,
          |mes_uploaded_21 INTEGER,
          |mes_uploaded_22 INTEGER,
          |mes_uploaded_23 INTEGER,
          |mes_uploaded_24 INTEGER,
          |mes_uploaded_25 INTEGER,
          |mes_uploaded_26 INTEGER,
          |mes_uploaded_27 INTEGER,
          |mes_uploaded_28 INTEGER,
          |mes_uploaded_29 INTEGER,
          |mes_uploaded_30 INTEGER,
          |mes_uploaded_31 INTEGER,
          |mes_uploaded_32 INTEGER,
          |mes_uploaded_33 INTEGER,
          |mes_uploaded_34 INTEGER,
          |mes_uploaded_35 INTEGER,
          |mes_uploaded_36 INTEGER,
          |mes_uploaded_37 INTEGER,
          |mes_uploaded_38 INTEGER,
          |mes_uploaded_39 INTEGER,
          |mes_uploaded_40 INTEGER,
          |mes_uploaded_41 INTEGER,
          |mes_uploaded_42 INTEGER,
          |mes_uploaded_43 INTEGER,
          |mes_uploaded_44 INTEGER,
          |mes_uploaded_45 INTEGER,
          |mes_uploaded_46 INTEGER,
          |mes_uploaded_47 INTEGER,
          |mes_uploaded_48 INTEGER,
          |mes_uploaded_49 INTEGER,
          |mes_uploaded_50 INTEGER,
          |mes_uploaded_51 INTEGER,
          |mes_uploaded_52 INTEGER,
          |mes_uploaded_53 INTEGER,
          |mes_uploaded_54 INTEGER,
          |mes_uploaded_55 INTEGER,
          |mes_uploaded_56 INTEGER,
          |mes_uploaded_57 INTEGER,
          |mes_uploaded_58 INTEGER,
          |mes_uploaded_59 INTEGER,
          |mes_uploaded_60 INTEGER,
          |mes_uploaded_61 INTEGER,
          |mes_uploaded_62 INTEGER,
          |mes_uploaded_63 INTEGER,
          |mes_uploaded_64 INTEGER,
          |mes_uploaded_65 INTEGER,
          |mes_uploaded_66 INTEGER,
          |mes_uploaded_67 INTEGER,
          |mes_uploaded_68 INTEGER,
          |mes_uploaded_69 INTEGER,
          |mes_uploaded_70 INTEGER,
          |mes_uploaded_71 INTEGER,
          |mes_uploaded_72 INTEGER,
          |mes_uploaded_73 INTEGER,
          |mes_uploaded_74 INTEGER,
          |mes_uploaded_75 INTEGER,
          |mes_uploaded_76 INTEGER,
          |mes_uploaded_77 INTEGER,
          |mes_uploaded_78 INTEGER,
          |mes_uploaded_79 INTEGER,
          |referenceDimensionId TEXT,
          |visitId TEXT,
          |treatmentId TEXT,
          |datasetId INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Keeps the Fact header columns and adds version and sourceId. It has none of the dim_ or
      // mes_ slot columns, and no isInvalid, isOptional, referenceDimensionId or treatmentId.
      // FactLogMeasurement rows carry a factLogId instead, one row per brameTorId.
      driver.execute(null, """
          |CREATE TABLE FactLog(
          |id TEXT NOT NULL PRIMARY KEY,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |latitude REAL,
          |longitude REAL,
          |altitude REAL,
          |horizontalAccuracy REAL,
          |verticalAccuracy REAL,
          |locationValidUntil TEXT,
          |updatedAttributes TEXT,
          |state TEXT NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |version INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |sourceId TEXT NOT NULL,
          |visitId TEXT,
          |datasetId INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The composite key allows one measurement row per (factLogId, brameTorId). A second
      // insert for the same pair fails unless it uses a conflict clause.
      driver.execute(null, """
          |CREATE TABLE FactLogMeasurement(
          |type TEXT NOT NULL,
          |`order` INTEGER NOT NULL,
          |value TEXT NOT NULL,
          |url TEXT,
          |factLogId TEXT NOT NULL,
          |brameTorId INTEGER NOT NULL,
          |unitId INTEGER,
          |PRIMARY KEY (factLogId, brameTorId)
          |)
          """.trimMargin(), 0)
      // Standalone table with no references. All five columns are required.
      driver.execute(null, """
          |CREATE TABLE Feedback(
          |id TEXT NOT NULL PRIMARY KEY,
          |message TEXT NOT NULL,
          |userEmail TEXT NOT NULL,
          |state TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The primary key (factId, brameTorId, analysisType) allows one job per fact, brameTorId and
      // analysis type. measurementOrder and the target columns sit outside the key, so two jobs
      // that differ only in those columns collide. modelId and prompt are optional.
      driver.execute(null, """
          |CREATE TABLE MeasurementAnalysisJob (
          |    trialId INTEGER NOT NULL,
          |    factId TEXT NOT NULL,
          |    brameTorId INTEGER NOT NULL,
          |    measurementOrder INTEGER NOT NULL,
          |    measurementType TEXT NOT NULL,
          |    targetBrameTorId INTEGER NOT NULL,
          |    targetMeasurementOrder INTEGER NOT NULL,
          |    columnKey TEXT NOT NULL,
          |    plotKey TEXT NOT NULL,
          |    analysisType TEXT NOT NULL,
          |    inputValue TEXT NOT NULL,
          |    createdTimestamp TEXT NOT NULL,
          |    modelId TEXT,
          |    prompt TEXT,
          |    PRIMARY KEY (factId, brameTorId, analysisType)
          |)
          """.trimMargin(), 0)
      // value is REAL NOT NULL, so every choice carries a number alongside its name. isDeleted is
      // a required INTEGER flag, and the file columns are optional.
      driver.execute(null, """
          |CREATE TABLE MeasurementChoice(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |value REAL NOT NULL,
          |fileName TEXT,
          |fileUrl TEXT,
          |isDeleted INTEGER NOT NULL,
          |measurementTypeId INTEGER NOT NULL REFERENCES MeasurementType(id)
          |)
          """.trimMargin(), 0)
      // Each row belongs to one Dataset. The min and max bounds and the precision columns are all
      // nullable, so each bound can be absent on its own. unitId uses ON DELETE SET NULL, so
      // removing a Unit clears it here when foreign keys are enforced. The other four references
      // have no ON DELETE action.
      driver.execute(null, """
          |CREATE TABLE BrameTor(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |code TEXT NOT NULL,
          |`order` INTEGER NOT NULL,
          |internalOrder INTEGER NOT NULL,
          |type TEXT NOT NULL,
          |isRequired INTEGER NOT NULL,
          |numberMinValue REAL,
          |numberMaxValue REAL,
          |dateMinValue TEXT,
          |dateMaxValue TEXT,
          |precisionDigits INTEGER,
          |precisionDecimals INTEGER,
          |helpText TEXT,
          |shouldBeUsedForPlantingDate INTEGER NOT NULL,
          |isLocationPrecisionCheckDisabled INTEGER NOT NULL,
          |shouldAutoFill INTEGER NOT NULL,
          |shouldAllowCreatingDimension INTEGER NOT NULL,
          |isDerived INTEGER NOT NULL,
          |shouldBeCalculated INTEGER NOT NULL,
          |datasetId INTEGER NOT NULL REFERENCES Dataset(id),
          |measurementTypeId INTEGER REFERENCES MeasurementType(id),
          |unitId INTEGER REFERENCES Unit(id) ON DELETE SET NULL,
          |dimensionMetaId INTEGER REFERENCES DimensionMeta(id),
          |datasetDimensionMetaId INTEGER REFERENCES DatasetDimensionMeta(id)
          |)
          """.trimMargin(), 0)
      // Has no key, so the same brameTorId and dimensionId pair may repeat, with `order` giving
      // its position. idx_brameTorLimit_brameTorId, created at the end, serves lookups by
      // brameTorId.
      driver.execute(null, """
          |CREATE TABLE BrameTorLimit(
          |`order` INTEGER NOT NULL,
          |brameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |dimensionId TEXT NOT NULL REFERENCES Dimension(id)
          |)
          """.trimMargin(), 0)
      // Every column except the key is NOT NULL, so a picture row always has a description, a file
      // name and a URL.
      driver.execute(null, """
          |CREATE TABLE BrameTorPicture(
          |id INTEGER NOT NULL PRIMARY KEY,
          |description TEXT NOT NULL,
          |fileName TEXT NOT NULL,
          |fileUrl TEXT NOT NULL,
          |brameTorId INTEGER NOT NULL REFERENCES BrameTor(id)
          |)
          """.trimMargin(), 0)
      // Referenced by MeasurementChoice and, optionally, by BrameTor.measurementTypeId. isRating
      // is an INTEGER flag.
      driver.execute(null, """
          |CREATE TABLE MeasurementType(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |isRating INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Referenced by Site.partnerId with ON DELETE SET NULL.
      driver.execute(null, """
          |CREATE TABLE Partner(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Each of dim_0 to dim_63 is either NULL or names a Dimension row. This matches the count of
      // dim_ columns in Fact. treatmentId, trialId and datasetId are checked references, but
      // referenceDimensionId is not. columnPosition and rowPosition are nullable. Rows with NULL
      // positions still appear in the position indexes, where NULL sorts first.
      driver.execute(null, """
          |CREATE TABLE Plot(
          |id TEXT NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |number INTEGER NOT NULL,
          |length INTEGER NOT NULL,
          |columnPosition INTEGER,
          |rowPosition INTEGER,
          |state TEXT NOT NULL,
          |hasCustomName INTEGER NOT NULL,
          |isCustomerPlot INTEGER NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |historyId TEXT,
          |timestamp TEXT,
          |dim_0 TEXT REFERENCES Dimension(id),
          |dim_1 TEXT REFERENCES Dimension(id),
          |dim_2 TEXT REFERENCES Dimension(id),
          |dim_3 TEXT REFERENCES Dimension(id),
          |dim_4 TEXT REFERENCES Dimension(id),
          |dim_5 TEXT REFERENCES Dimension(id),
          |dim_6 TEXT REFERENCES Dimension(id),
          |dim_7 TEXT REFERENCES Dimension(id),
          |dim_8 TEXT REFERENCES Dimension(id),
          |dim_9 TEXT REFERENCES Dimension(id),
          |dim_10 TEXT REFERENCES Dimension(id),
          |dim_11 TEXT REFERENCES Dimension(id),
          |dim_12 TEXT REFERENCES Dimension(id),
          |dim_13 TEXT REFERENCES Dimension(id),
          |dim_14 TEXT REFERENCES Dimension(id),
          |dim_15 TEXT REFERENCES Dimension(id),
          |dim_16 TEXT REFERENCES Dimension(id),
          |dim_17 TEXT REFERENCES Dimension(id),
          |dim_18 TEXT REFERENCES Dimension(id),
          |dim_19 TEXT REFERENCES Dimension(id),
          |dim_20 TEXT REFERENCES Dimension(id),
          |dim_21 TEXT REFERENCES Dimension(id),
          |dim_22 TEXT REFERENCES Dimension(id),
          |dim_23 TEXT REFERENCES Dimension(id),
          |dim_24 TEXT REFERENCES Dimension(id),
          |dim_25 TEXT REFERENCES Dimension(id),
          |dim_26 TEXT REFERENCES Dimension(id),
          |dim_27 TEXT REFERENCES Dimension(id),
          |dim_28 TEXT REFERENCES Dimension(id),
          |dim_29 TEXT REFERENCES Dimension(id),
          |dim_30 TEXT REFERENCES Dimension(id),
          |dim_31 TEXT REFERENCES Dimension(id),
          |dim_32 TEXT REFERENCES Dimension(id),
          |dim_33 TEXT REFERENCES Dimension(id),
          |dim_34 TEXT REFERENCES Dimension(id),
          |dim_35 TEXT REFERENCES Dimension(id),
          |dim_36 TEXT REFERENCES Dimension(id),
          |dim_37 TEXT REFERENCES Dimension(id),
          |dim_38 TEXT REFERENCES Dimension(id),
          |dim_39 TEXT REFERENCES Dimension(id),
          |dim_40 TEXT REFERENCES Dimension(id),
          |dim_41 TEXT REFERENCES Dimension(id),
          |dim_42 TEXT REFERENCES Dimension(id),
          |dim_43 TEXT REFERENCES Dimension(id),
          |dim_44 TEXT REFERENCES Dimension(id),
          |dim_45 TEXT REFERENCES Dimension(id),
          |dim_46 TEXT REFERENCES Dimension(id),
          |dim_47 TEXT REFERENCES Dimension(id),
          |dim_48 TEXT REFERENCES Dimension(id),
          |dim_49 TEXT REFERENCES Dimension(id),
          |dim_50 TEXT REFERENCES Dimension(id),
          |dim_51 TEXT REFERENCES Dimension(id),
          |dim_52 TEXT REFERENCES Dimension(id),
          |dim_53 TEXT REFERENCES Dimension(id),
          |dim_54 TEXT REFERENCES Dimension(id),
          |dim_55 TEXT REFERENCES Dimension(id),
          |dim_56 TEXT REFERENCES Dimension(id),
          |dim_57 TEXT REFERENCES Dimension(id),
          |dim_58 TEXT REFERENCES Dimension(id),
          |dim_59 TEXT REFERENCES Dimension(id),
          |dim_60 TEXT REFERENCES Dimension(id),
          |dim_61 TEXT REFERENCES Dimension(id),
          |dim_62 TEXT REFERENCES Dimension(id),
          |dim_63 TEXT REFERENCES Dimension(id),
          |referenceDimensionId TEXT,
          |treatmentId TEXT REFERENCES Treatment(id),
          |trialId INTEGER NOT NULL REFERENCES Trial(id),
          |datasetId INTEGER NOT NULL REFERENCES Dataset(id)
          |)
          """.trimMargin(), 0)
      // Defaults let an insert leave out minVisitsCount, which becomes 1, and shouldShowDatePopup,
      // which becomes TRUE and is stored by SQLite as 1. maxVisitsCount is nullable, and no CHECK
      // ties it to minVisitsCount. baseDateId points at a BrameTor row, not at a date value.
      driver.execute(null, """
          |CREATE TABLE ScheduledVisit(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |code TEXT NOT NULL,
          |`order` INTEGER NOT NULL,
          |daysAfterPlanting INTEGER,
          |daysOffset INTEGER,
          |minVisitsCount INTEGER NOT NULL DEFAULT 1,
          |maxVisitsCount INTEGER,
          |shouldShowDatePopup INTEGER NOT NULL DEFAULT TRUE,
          |baseDateId INTEGER REFERENCES BrameTor(id),
          |trialId INTEGER NOT NULL REFERENCES Trial(id)
          |)
          """.trimMargin(), 0)
      // Links a ScheduledVisit to a BrameTor by id. Nothing stops the same pair from
      // appearing twice under different ids.
      driver.execute(null, """
          |CREATE TABLE ScheduledVisitObservation(
          |id INTEGER NOT NULL PRIMARY KEY,
          |scheduledVisitId INTEGER NOT NULL REFERENCES ScheduledVisit(id),
          |brameTorId INTEGER NOT NULL REFERENCES BrameTor(id)
          |)
          """.trimMargin(), 0)
      // Keyed by dimensionId, so each Dimension has at most one Site row. partnerId, customerId
      // and countryId use ON DELETE SET NULL. sourceSiteId points at another Dimension with no
      // delete action. StaffPermission.siteId references dimensionId here.
      driver.execute(null, """
          |CREATE TABLE Site(
          |dimensionId TEXT NOT NULL PRIMARY KEY REFERENCES Dimension(id),
          |latitude REAL,
          |longitude REAL,
          |partnerId INTEGER REFERENCES Partner(id) ON DELETE SET NULL,
          |customerId INTEGER REFERENCES Customer(id) ON DELETE SET NULL,
          |countryId INTEGER REFERENCES Country(id) ON DELETE SET NULL,
          |sourceSiteId TEXT REFERENCES Dimension(id)
          |)
          """.trimMargin(), 0)
      // The composite key (trialId, id) lets the same site id appear once per trial. customer and
      // partner hold names as TEXT next to their ids. trialId references TrialIndex, not Trial.
      driver.execute(null, """
          |CREATE TABLE SiteIndex(
          |id TEXT NOT NULL,
          |name TEXT NOT NULL,
          |customer TEXT,
          |partner TEXT,
          |customerId INTEGER,
          |partnerId INTEGER,
          |trialId INTEGER NOT NULL REFERENCES TrialIndex(id),
          |PRIMARY KEY (trialId, id)
          |)
          """.trimMargin(), 0)
      // scheduledVisitId and siteId are optional, so a row may name only a trial. siteId refers to
      // Site.dimensionId, the key of Site.
      driver.execute(null, """
          |CREATE TABLE StaffPermission(
          |id INTEGER NOT NULL PRIMARY KEY,
          |trialId INTEGER NOT NULL REFERENCES Trial(id),
          |scheduledVisitId INTEGER REFERENCES ScheduledVisit(id),
          |siteId TEXT REFERENCES Site(dimensionId)
          |)
          """.trimMargin(), 0)
      // All settings flags are INTEGER NOT NULL with no defaults, so every insert must supply each
      // of them. Only expirationDate is optional.
      driver.execute(null, """
          |CREATE TABLE Tenant(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |slug TEXT NOT NULL,
          |expirationDate TEXT,
          |isFreeTrial INTEGER NOT NULL,
          |sitesHaveLocation INTEGER NOT NULL,
          |isPasswordLoginEnabled INTEGER NOT NULL,
          |isSelectiveSyncEnabled INTEGER NOT NULL,
          |isCountryAndRegionMandatoryForSites INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Has no key, so the same tenant and feature may appear more than once, even with different
      // isEnabled values.
      driver.execute(null, """
          |CREATE TABLE TenantFeature(
          |tenantId INTEGER NOT NULL REFERENCES Tenant(id),
          |feature TEXT NOT NULL,
          |isEnabled INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Both sourceBrameTorId and targetBrameTorId point at BrameTor. Nothing
      // requires them to be different.
      driver.execute(null, """
          |CREATE TABLE TraitAction(
          |id INTEGER NOT NULL PRIMARY KEY,
          |type TEXT NOT NULL,
          |trigger TEXT NOT NULL,
          |targetMeasurementValue TEXT,
          |soundName TEXT,
          |analysisActionType TEXT,
          |model TEXT,
          |prompt TEXT,
          |sourceBrameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |targetBrameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |trialId INTEGER NOT NULL REFERENCES Trial(id)
          |)
          """.trimMargin(), 0)
      // TEXT key, referenced by Plot.treatmentId and TreatmentFactor.treatmentId. isControl and
      // isDisabled are required INTEGER flags.
      driver.execute(null, """
          |CREATE TABLE Treatment(
          |id TEXT NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |`order` INTEGER NOT NULL,
          |isControl INTEGER NOT NULL,
          |isDisabled INTEGER NOT NULL,
          |trialId INTEGER NOT NULL REFERENCES Trial(id)
          |)
          """.trimMargin(), 0)
      // UNIQUE(treatmentId, factorId) stores each treatment and factor pair once. factorId is the
      // AUTOINCREMENT id of a DatasetDimensionMetaLimit row.
      driver.execute(null, """
          |CREATE TABLE TreatmentFactor(
          |treatmentId TEXT NOT NULL REFERENCES Treatment(id),
          |factorId INTEGER NOT NULL REFERENCES DatasetDimensionMetaLimit(id),
          |UNIQUE(treatmentId, factorId)
          |)
          """.trimMargin(), 0)
      // The five Dimension references are nullable. unitSystemId is required and must name a
      // UnitSystem. version and permissionHash are optional TEXT columns. The settings flags are
      // INTEGER NOT NULL with no defaults.
      driver.execute(null, """
          |CREATE TABLE Trial (
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |description TEXT NOT NULL,
          |code TEXT NOT NULL,
          |plants INTEGER,
          |spaceBetweenRows REAL,
          |spaceInsideRows REAL,
          |squareMetersPerPlot REAL,
          |rowsPerPlot INTEGER,
          |plotLength REAL,
          |plotWidth REAL,
          |plotDesign TEXT NOT NULL,
          |border TEXT NOT NULL,
          |scheduledPlantingDate TEXT,
          |fieldSelection TEXT NOT NULL,
          |walkOrder TEXT NOT NULL,
          |startingCorner TEXT NOT NULL,
          |requiredLocationAccuracy INTEGER NOT NULL,
          |disablePicturesFromGallery INTEGER NOT NULL,
          |warnLocationAccuracy INTEGER NOT NULL,
          |customPlotNumbers INTEGER NOT NULL,
          |allowCreateDimension INTEGER NOT NULL,
          |shouldEnforceReasonForEditingObservations INTEGER NOT NULL,
          |showWarningForMissingRequiredMeasurements INTEGER NOT NULL,
          |canEdit INTEGER NOT NULL,
          |state TEXT NOT NULL,
          |version TEXT,
          |permissionHash TEXT,
          |enableBidirectionalSync INTEGER NOT NULL,
          |stageId TEXT REFERENCES Dimension(id),
          |cropId TEXT REFERENCES Dimension(id),
          |cultivationTypeId TEXT REFERENCES Dimension(id),
          |fieldPreparationTypeId TEXT REFERENCES Dimension(id),
          |irrigationTypeId TEXT REFERENCES Dimension(id),
          |unitSystemId INTEGER NOT NULL REFERENCES UnitSystem(id)
          |)
          """.trimMargin(), 0)
      // UNIQUE(trialId, customerId) allows each trial and customer link only once.
      driver.execute(null, """
          |CREATE TABLE TrialCustomer(
          |trialId INTEGER NOT NULL REFERENCES Trial(id),
          |customerId INTEGER NOT NULL REFERENCES Customer(id),
          |UNIQUE(trialId, customerId)
          |)
          """.trimMargin(), 0)
      // Same pairing rule as TrialCustomer, but with a TEXT dimensionId.
      driver.execute(null, """
          |CREATE TABLE TrialCustomerDimension(
          |trialId INTEGER NOT NULL REFERENCES Trial(id),
          |dimensionId TEXT NOT NULL REFERENCES Dimension(id),
          |UNIQUE(trialId, dimensionId)
          |)
          """.trimMargin(), 0)
      // mimeType, fileName and userFileName are all required, and each document belongs to one
      // Trial.
      driver.execute(null, """
          |CREATE TABLE TrialDocument(
          |id INTEGER NOT NULL PRIMARY KEY,
          |mimeType TEXT NOT NULL,
          |fileName TEXT NOT NULL,
          |userFileName TEXT NOT NULL,
          |trialId INTEGER NOT NULL REFERENCES Trial(id)
          |)
          """.trimMargin(), 0)
      // Declares no references: cropId and cropName are plain nullable text. isSelectedForSync is
      // the only required column besides id and name. SiteIndex.trialId points at this table.
      driver.execute(null, """
          |CREATE TABLE TrialIndex(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |cropName TEXT,
          |cropId TEXT,
          |description TEXT,
          |type TEXT,
          |scheduledPlantingDate TEXT,
          |version TEXT,
          |isSelectedForSync INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // There is no key, so the same brameTorId and dimensionId pair may repeat.
      driver.execute(null, """
          |CREATE TABLE TrialLimit(
          |brameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |dimensionId TEXT NOT NULL REFERENCES Dimension(id)
          |)
          """.trimMargin(), 0)
      // conversionOffset and isDeleted have defaults of 0.0 and 0, so an insert may leave them
      // out. conversionFactor has no default and must be given. BrameTor.unitId references these
      // ids with ON DELETE SET NULL.
      driver.execute(null, """
          |CREATE TABLE Unit(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |description TEXT NOT NULL,
          |unitCategory TEXT NOT NULL,
          |conversionFactor REAL NOT NULL,
          |conversionOffset REAL NOT NULL DEFAULT 0.0,
          |isDeleted INTEGER NOT NULL DEFAULT 0,
          |unitSystemId INTEGER NOT NULL REFERENCES UnitSystem(id)
          |)
          """.trimMargin(), 0)
      // Referenced by Unit and Trial, with no ON DELETE action.
      driver.execute(null, """
          |CREATE TABLE UnitSystem(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // id is TEXT, email is required and name may be NULL. email has no UNIQUE rule.
      driver.execute(null, """
          |CREATE TABLE User(
          |id TEXT NOT NULL PRIMARY KEY,
          |name TEXT,
          |email TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // scheduledVisitId is required but declares no REFERENCES, and siteId is free text. Neither
      // value is checked against ScheduledVisit or Site.
      driver.execute(null, """
          |CREATE TABLE Visit(
          |id TEXT NOT NULL PRIMARY KEY,
          |date TEXT,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |state TEXT NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |isCompleted INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |scheduledVisitId INTEGER NOT NULL,
          |siteId TEXT
          |)
          """.trimMargin(), 0)
      // Holds the Visit columns plus version and sourceId, and has its own id key.
      driver.execute(null, """
          |CREATE TABLE VisitLog(
          |id TEXT NOT NULL PRIMARY KEY,
          |date TEXT,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |state TEXT NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |isCompleted INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |version INTEGER NOT NULL,
          |scheduledVisitId INTEGER NOT NULL,
          |siteId TEXT,
          |sourceId TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Indexes come after the tables because each one needs its table to exist. IF NOT EXISTS
      // turns each statement into a no-op when an index of that name already exists. Because
      // datasetId is the leftmost column, this composite index also serves filters on datasetId
      // alone.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_datasetDimMeta_datasetId_dimMetaId ON DatasetDimensionMeta(datasetId, dimensionMetaId)
          """.trimMargin(), 0)
      // Speeds lookups of the limit rows that belong to one DatasetDimensionMeta.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_datasetDimMetaLimit_datasetDimMetaId ON DatasetDimensionMetaLimit(datasetDimensionMetaId)
          """.trimMargin(), 0)
      // Covers lookups on both datasetDimensionMetaId and dimensionId together.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_datasetDimMetaLimit_datasetDimMetaId_dimensionId ON DatasetDimensionMetaLimit(datasetDimensionMetaId, dimensionId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_dimension_id ON Dimension(id)
          """.trimMargin(), 0)
      // Serves lookups of dimensions by their DimensionMeta.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_dimension_dimensionMetaId ON Dimension(dimensionMetaId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_fact_id ON Fact(id)
          """.trimMargin(), 0)
      // Serves lookups of Fact rows by datasetId. No other column of that table gets an index
      // here.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_fact_dataset_id ON Fact(datasetId)
          """.trimMargin(), 0)
      // Serves lookups of BrameTor rows by dataset.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_brameTor_datasetId ON BrameTor(datasetId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_brameTorLimit_brameTorId ON BrameTorLimit(brameTorId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_plot_id ON Plot(id)
          """.trimMargin(), 0)
      // Plot gets indexes on trialId, treatmentId, referenceDimensionId, datasetId and the two
      // position columns, none of them unique.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_plot_trialId ON Plot(trialId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_plot_treatmentId ON Plot(treatmentId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_plot_referenceDimensionId ON Plot(referenceDimensionId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_plot_datasetId ON Plot(datasetId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_plot_rowPosition ON Plot(rowPosition)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_plot_columnPosition ON Plot(columnPosition)
          """.trimMargin(), 0)
      // With rowPosition leading, this index can also serve filters on rowPosition alone. Filters
      // on columnPosition alone use idx_plot_columnPosition.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_plot_row_col_pos ON Plot(rowPosition, columnPosition)
          """.trimMargin(), 0)
      // TrialLimit has no key, so this index is what lets lookups by brameTorId avoid a full table
      // scan.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_trialLimit_brameTorId ON TrialLimit(brameTorId)
          """.trimMargin(), 0)
      // Reached only after every statement above has run. If an earlier statement raises an error,
      // create stops there, and the tables already made stay in place unless the caller wrapped
      // create in a transaction.
      return QueryResult.Unit
    }

    /**
     * Splits the upgrade from oldVersion to newVersion at each callback's version, so a callback
     * runs right after applyMigrations has been called up to afterVersion + 1 and before any later
     * step. Example: old 7, new 10, callbacks at 7, 8 and 12. Callback 12 is dropped. The steps
     * are then applyMigrations 7 to 8, callback 7, applyMigrations 8 to 9, callback 8, and
     * applyMigrations 9 to 10. With no callbacks there is one call from oldVersion to newVersion.
     * If oldVersion is not below newVersion, nothing runs.
     */
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Callbacks within the migrated range run in order of their version
      val pendingCallbacks = ArrayList<AfterVersion>()
      // Keeps the callbacks in their given order before sorting.
      for (callback in callbacks) {
        // until makes the range half-open, so a callback whose afterVersion equals newVersion is
        // skipped, and so is one below oldVersion.
        if (callback.afterVersion in oldVersion until newVersion) {
          pendingCallbacks.add(callback)
        }
      }
      // The version applyMigrations has reached so far. It only ever grows.
      var lastVersion = oldVersion
      // sortedWith returns a new list ordered by afterVersion. Kotlin's sort is stable, so
      // callbacks with equal versions keep the order they were passed in.
      pendingCallbacks.sortedWith(compareBy { it.afterVersion }).forEach { callback ->
        if (lastVersion < callback.afterVersion + 1) {
          // The guard above stops a second migration when two callbacks share an afterVersion. The
          // first callback moves lastVersion to that version + 1, so the second only runs its
          // block.
          applyMigrations(driver, lastVersion, callback.afterVersion + 1)
          // Records the version reached, so the next range starts where this one ended and no step
          // is applied twice.
          lastVersion = callback.afterVersion + 1
        }
        // Runs on the same driver as the migrations. If a block throws, none of the remaining
        // migrations or callbacks run.
        callback.block(driver)
      }

      // Finishes the range after the last callback, for example 9 to 10 in the trace above. It is
      // skipped when the last callback's version + 1 already equals newVersion.
      if (lastVersion < newVersion) {
        // Also the only migration call when no callback falls in the range. It then covers
        // oldVersion to newVersion in one step.
        applyMigrations(driver, lastVersion, newVersion)
      }
      // Returned whether or not any step ran, for example when oldVersion already equals
      // newVersion.
      return QueryResult.Unit
    }
  }
}
