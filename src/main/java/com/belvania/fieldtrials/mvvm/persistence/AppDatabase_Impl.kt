package com.belvania.fieldtrials.mvvm.persistence

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import app.trials.data.DataSource
import app.trials.data.TrialIndexDao

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _trialIndexDao: Lazy<DataSource> = lazy {
    TrialIndexDao(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "8844755da912b1444c87fd2fd3b53349", "212b999686ffb7a15b6f4d45888fa7c2") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trial_index` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `cropId` TEXT NOT NULL DEFAULT '', `cropName` TEXT NOT NULL, `trialTypeName` TEXT, `description` TEXT, `scheduledPlantingDate` INTEGER, `version` TEXT NOT NULL, `syncEnabled` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trial_site` (`id` TEXT NOT NULL DEFAULT '', `name` TEXT NOT NULL, `trialId` TEXT NOT NULL, `customerId` TEXT, `customer` TEXT, `partnerId` TEXT, `partner` TEXT, PRIMARY KEY(`name`, `trialId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8844755da912b1444c87fd2fd3b53349')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `trial_index`")
        connection.execSQL("DROP TABLE IF EXISTS `trial_site`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTrialIndex: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsTrialIndex.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialIndex.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialIndex.put("cropId", TableInfo.Column("cropId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialIndex.put("cropName", TableInfo.Column("cropName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialIndex.put("trialTypeName", TableInfo.Column("trialTypeName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialIndex.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialIndex.put("scheduledPlantingDate", TableInfo.Column("scheduledPlantingDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialIndex.put("version", TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialIndex.put("syncEnabled", TableInfo.Column("syncEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrialIndex: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesTrialIndex: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoTrialIndex: TableInfo = TableInfo("trial_index", _columnsTrialIndex, _foreignKeysTrialIndex, _indicesTrialIndex)
        val _existingTrialIndex: TableInfo = TableInfo.read(connection, "trial_index")
        if (!_infoTrialIndex.equals(_existingTrialIndex)) {
          return RoomOpenDelegate.ValidationResult(false, "trial_index(com.belvania.fieldtrials.mvvm.persistence.models.TrialIndexDataModel).\n" +
                  " Expected:\n" + _infoTrialIndex + "\n" +
                  " Found:\n" + _existingTrialIndex)
        }
        val _columnsTrialSite: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsTrialSite.put("id", TableInfo.Column("id", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialSite.put("name", TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialSite.put("trialId", TableInfo.Column("trialId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialSite.put("customerId", TableInfo.Column("customerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialSite.put("customer", TableInfo.Column("customer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialSite.put("partnerId", TableInfo.Column("partnerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrialSite.put("partner", TableInfo.Column("partner", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrialSite: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesTrialSite: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoTrialSite: TableInfo = TableInfo("trial_site", _columnsTrialSite, _foreignKeysTrialSite, _indicesTrialSite)
        val _existingTrialSite: TableInfo = TableInfo.read(connection, "trial_site")
        if (!_infoTrialSite.equals(_existingTrialSite)) {
          return RoomOpenDelegate.ValidationResult(false, "trial_site(com.belvania.fieldtrials.mvvm.persistence.models.TrialSiteDataModel).\n" +
                  " Expected:\n" + _infoTrialSite + "\n" +
                  " Found:\n" + _existingTrialSite)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf<String, String>()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf<String, Set<String>>()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "trial_index", "trial_site")
  }

  public override fun clearAllTables() {
    super.performClear(false, "trial_index", "trial_site")
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun getRequiredAutoMigrationSpecClasses(): MutableSet<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecs: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf<KClass<out AutoMigrationSpec>>()
    return _autoMigrationSpecs
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf<KClass<*>, List<KClass<*>>>()
    _typeConvertersMap.put(DataSource::class, TrialIndexDao.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun trialDao(): DataSource = _trialIndexDao.value
}
