/*
 * Opens the app's SQLite database through ORMLite, creates every model table on a fresh install,
 * and brings an older database file up to DATABASE_VERSION one step at a time. onUpgrade builds a
 * single Migrations object, whose fields fetch DAOs from this helper, then calls its steps in
 * ascending version order, each guarded by the stored oldVersion, so a database at version k gets
 * every step above k once. Steps send raw SQL through whichever DAO or ChangeReasonLogs table
 * object is at hand. Many steps catch and drop their own SQLException, while the rest abort the
 * upgrade with a RuntimeException. The last step hands a date cleanup to an analytics event sink,
 * and clearTables empties tables without dropping them.
 */
package com.belvania.fieldtrials.backend.db;

import com.belvania.fieldtrials.backend.db.dao.BaseFactDao;
import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.dao.DatasetDao;
import com.belvania.fieldtrials.backend.db.dao.DatasetLinkedEntityDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionDao;
import com.belvania.fieldtrials.backend.db.dao.ExtraDao;
import com.belvania.fieldtrials.backend.db.dao.PlotDao;
import com.belvania.fieldtrials.backend.db.dao.TrialDao;
import app.messages.android.ChangeReasonLogs;
import com.belvania.fieldtrials.utils.StringUtils;
import com.belvania.fieldtrials.utils.LogUtils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions;
import com.belvania.fieldtrials.backend.db.models.AppState;
import com.belvania.fieldtrials.backend.db.models.AttributeChoice;
import com.belvania.fieldtrials.backend.db.models.AttributeChoiceList;
import com.belvania.fieldtrials.backend.db.models.AttributeMeta;
import com.belvania.fieldtrials.backend.db.models.ChangeReasonLog;
import com.belvania.fieldtrials.backend.db.models.CropVariety;
import com.belvania.fieldtrials.backend.db.models.Customer;
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.backend.db.models.ExtraLog;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.FactLog;
import com.belvania.fieldtrials.backend.db.models.FactRanking;
import com.belvania.fieldtrials.backend.db.models.FactRankingLog;
import com.belvania.fieldtrials.backend.db.models.Feedback;
import com.belvania.fieldtrials.backend.db.models.Group;
import com.belvania.fieldtrials.backend.db.models.Log;
import com.belvania.fieldtrials.backend.db.models.MMLimitTo;
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture;
import com.belvania.fieldtrials.backend.db.models.MeasurementType;
import com.belvania.fieldtrials.backend.db.models.Partner;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Rule;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation;
import com.belvania.fieldtrials.backend.db.models.Site;
import com.belvania.fieldtrials.backend.db.models.StaffPermission;
import com.belvania.fieldtrials.backend.db.models.Tenant;
import com.belvania.fieldtrials.backend.db.models.Treatment;
import com.belvania.fieldtrials.backend.db.models.TreatmentFactor;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.TrialCustomer;
import com.belvania.fieldtrials.backend.db.models.TrialCustomerDimension;
import com.belvania.fieldtrials.backend.db.models.TrialDocument;
import com.belvania.fieldtrials.backend.db.models.TrialLimitTo;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.UnitSystem;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.backend.db.models.Visit;
import com.belvania.fieldtrials.backend.db.models.VisitLog;
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction;

import org.koin.java.KoinJavaComponent;

import io.sentry.Sentry;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Database helper class.
 */
public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {
    /**
     * The constructor reads this when it calls super. Because the field is not final, assigning
     * another name before the helper is built makes the helper open a different file.
     */
    public static String DATABASE_NAME = "fieldtrials.db";
    /**
     * Passed to the superclass as the target schema version, so onUpgrade receives it as
     * newVersion. The last guarded step in onUpgrade tests oldVersion < 101, which matches this
     * value, so raising it also needs a new guarded step at the end of that ladder.
     */
    private static final int DATABASE_VERSION = 101;
    /**
     * onCreate makes a table for each of these model classes, in this array order. User and Log
     * appear here but not in clearTables, so clearing the database leaves their rows in place.
     */
    private static final Class[] TABLE_CLASSES = {
        Unit.class,
        UnitSystem.class,

        AttributeMeta.class,
        Dataset.class,
        DatasetDimensionMeta.class,
        DDMLimitTo.class,
        MMLimitTo.class,
        CropVariety.class,
        Dimension.class,
        DimensionMeta.class,
        ScheduledVisit.class,
        ScheduledVisitObservation.class,
        Visit.class,

        Extra.class,
        Fact.class,
        FactRanking.class,
        Group.class,
        MeasurementChoice.class,
        BrameTor.class,
        BrameTorPicture.class,
        MeasurementType.class,
        Plot.class,
        Rule.class,
        Tenant.class,
        Trial.class,
        TrialCustomerDimension.class,
        User.class,

        Log.class,
        FactLog.class,
        FactRankingLog.class,
        ExtraLog.class,
        VisitLog.class,
        AppState.class,
        TrialDocument.class,
        Partner.class,
        Customer.class,
        Site.class,
        TrialCustomer.class,
        Feedback.class,
        StaffPermission.class,
        AttributeChoiceList.class,
        AttributeChoice.class,
        ChangeReasonLog.class,
        TraitAction.class,
        TrialLimitTo.class,
        Treatment.class,
        TreatmentFactor.class

    };

    /**
     * The null cursor factory makes SQLite use its default cursors. The name and version handed to
     * super decide which file is opened and whether onCreate or onUpgrade runs.
     */
    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Deletes every row of each listed table but keeps the tables themselves.
     * TableUtils.clearTable is called once per class, in list order. An SQLException stops the
     * loop and reaches the caller, and nothing here rolls back, so tables earlier in the list stay
     * emptied.
     */
    public void clearTables() throws SQLException {
        List<Class> tableClasses = new ArrayList<>(Arrays.asList(
                Tenant.class,
                Group.class,
                DDMLimitTo.class,
                MMLimitTo.class,
                TrialCustomerDimension.class,
                Trial.class,
                Dataset.class,
                Rule.class,
                Plot.class,

                DimensionMeta.class,
                AttributeMeta.class,
                CropVariety.class,
                Dimension.class,
                DatasetDimensionMeta.class,
                BrameTor.class,
                BrameTorPicture.class,
                MeasurementType.class,
                MeasurementChoice.class,
                Unit.class,
                UnitSystem.class,
                ScheduledVisit.class,
                ScheduledVisitObservation.class,
                Visit.class,

                Fact.class,
                FactRanking.class,
                Extra.class,

                FactLog.class,
                FactRankingLog.class,
                ExtraLog.class,
                VisitLog.class,
                AppState.class,
                TrialDocument.class,
                Partner.class,
                Customer.class,
                TrialCustomer.class,
                Site.class,
                Feedback.class,
                StaffPermission.class,
                AttributeChoiceList.class,
                AttributeChoice.class,
                ChangeReasonLog.class,
                TraitAction.class,
                TreatmentFactor.class,
                Treatment.class,
                TrialLimitTo.class
        ));

        // The connection source is taken once and reused for every clearTable call in the loop
        // below.
        ConnectionSource connectionSource = getConnectionSource();
        for (Class cl : tableClasses) {
            TableUtils.clearTable(connectionSource, cl);
        }
    }

    /**
     * Runs only when the database file has no schema yet. It creates each TABLE_CLASSES table in
     * array order. createTableIfNotExists leaves any table that already exists as it is. Any
     * SQLException is logged and rethrown unchecked, so the open fails rather than going on with
     * part of the schema missing.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A failure on one class stops the loop, so the classes after it in the array get no
            // table.
            for (Class cl : TABLE_CLASSES) {
                TableUtils.createTableIfNotExists(connectionSource, cl);
            }
        } catch (SQLException e) {
            LogUtils.e("DatabaseOpenHelper", "failed to create tables", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs every migration step above oldVersion, in ascending order, all on one shared Migrations
     * instance, so the DAO lookups happen once per upgrade. For example, oldVersion 95 with
     * newVersion 101 runs applyV96 through applyV100 and then migrateToV101. oldVersion 1 runs
     * every step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // If oldVersion is equal to or higher than newVersion, the method returns here, so nothing
        // is logged and the schema is left untouched.
        if (oldVersion >= newVersion)
            return;

        // The log line records both numbers, for example Migrating database: 95 => 101.
        LogUtils.i("DatabaseOpenHelper", String.format("Migrating database: %d => %d", oldVersion, newVersion));

        try {
            // Building Migrations fetches seven DAOs through getDao. A failure there throws
            // SQLException, which the catch below handles like any failed step.
            Migrations migrations = new Migrations();

            // Each test is a separate if, not an else-if. Once one test is true, every later one
            // is true as well, so the steps run in a chain. The order of the lines here is the
            // order they run in; the order of the methods inside Migrations does not matter.
            if (oldVersion < 2) migrations.migrateToV2();
            if (oldVersion < 3) migrations.migrateToV3();
            if (oldVersion < 4) migrations.migrateToV4();
            if (oldVersion < 5) migrations.migrateToV5();
            if (oldVersion < 6) migrations.migrateToV6();
            if (oldVersion < 7) migrations.migrateToV7();
            if (oldVersion < 8) migrations.migrateToV8();
            if (oldVersion < 9) migrations.migrateToV9();
            if (oldVersion < 10) migrations.migrateToV10();
            if (oldVersion < 11) migrations.migrateToV11();
            if (oldVersion < 12) migrations.migrateToV12();
            if (oldVersion < 13) migrations.migrateToV13();
            if (oldVersion < 14) migrations.migrateToV14();
            if (oldVersion < 15) migrations.migrateToV15();
            if (oldVersion < 16) migrations.migrateToV16();
            if (oldVersion < 17) migrations.migrateToV17();
            if (oldVersion < 18) migrations.migrateToV18();
            if (oldVersion < 19) migrations.migrateToV19();
            if (oldVersion < 20) migrations.migrateToV20();
            if (oldVersion < 21) migrations.migrateToV21();
            if (oldVersion < 22) migrations.migrateToV22();
            if (oldVersion < 23) migrations.migrateToV23();
            if (oldVersion < 24) migrations.migrateToV24();
            if (oldVersion < 25) migrations.migrateToV25();
            if (oldVersion < 26) migrations.migrateToV26();
            if (oldVersion < 27) migrations.migrateToV27();
            if (oldVersion < 28) migrations.migrateToV28();
            if (oldVersion < 29) migrations.migrateToV29();
            if (oldVersion < 30) migrations.migrateToV30();
            if (oldVersion < 31) migrations.migrateToV31();
            if (oldVersion < 32) migrations.migrateToV32();
            if (oldVersion < 33) migrations.migrateToV33();
            if (oldVersion < 34) migrations.migrateToV34();
            if (oldVersion < 35) migrations.migrateToV35();
            if (oldVersion < 36) migrations.migrateToV36();
            if (oldVersion < 37) migrations.migrateToV37();
            if (oldVersion < 38) migrations.migrateToV38();
            if (oldVersion < 39) migrations.migrateToV39();
            if (oldVersion < 40) migrations.migrateToV40();
            if (oldVersion < 41) migrations.migrateToV41();
            if (oldVersion < 42) migrations.migrateToV42();
            if (oldVersion < 43) migrations.migrateToV43();
            if (oldVersion < 44) migrations.migrateToV44();
            if (oldVersion < 45) migrations.migrateToV45();
            if (oldVersion < 46) migrations.migrateToV46();
            if (oldVersion < 47) migrations.migrateToV47();
            if (oldVersion < 48) migrations.migrateToV48();
            // From here on, calls go through static applyVN wrappers that take the shared
            // instance. Each wrapper forwards to one instance method, and a few of those methods
            // are not named after their version.
            if (oldVersion < 49) Migrations.applyV49(migrations);
            if (oldVersion < 50) Migrations.applyV50(migrations);
            if (oldVersion < 51) Migrations.applyV51(migrations);
            // The test for 53 comes right after the test for 51, so a database at version 51 or 52
            // continues with applyV53.
            if (oldVersion < 53) Migrations.applyV53(migrations);
            if (oldVersion < 54) Migrations.applyV54(migrations);
            if (oldVersion < 55) Migrations.applyV55(migrations);
            if (oldVersion < 56) Migrations.applyV56(migrations);
            if (oldVersion < 57) Migrations.applyV57(migrations);
            if (oldVersion < 58) Migrations.applyV58(migrations);
            if (oldVersion < 59) Migrations.applyV59(migrations);
            if (oldVersion < 60) Migrations.applyV60(migrations);
            if (oldVersion < 61) Migrations.applyV61(migrations);
            if (oldVersion < 62) Migrations.applyV62(migrations);
            if (oldVersion < 63) Migrations.applyV63(migrations);
            if (oldVersion < 64) Migrations.applyV64(migrations);
            if (oldVersion < 65) Migrations.applyV65(migrations);
            if (oldVersion < 66) Migrations.applyV66(migrations);
            if (oldVersion < 67) Migrations.applyV67(migrations);
            if (oldVersion < 68) Migrations.applyV68(migrations);
            if (oldVersion < 69) Migrations.applyV69(migrations);
            if (oldVersion < 70) Migrations.applyV70(migrations);
            if (oldVersion < 71) Migrations.applyV71(migrations);
            if (oldVersion < 72) Migrations.applyV72(migrations);
            if (oldVersion < 73) Migrations.applyV73(migrations);
            if (oldVersion < 74) Migrations.applyV74(migrations);
            if (oldVersion < 75) Migrations.applyV75(migrations);
            if (oldVersion < 76) Migrations.applyV76(migrations);
            if (oldVersion < 77) Migrations.applyV77(migrations);
            if (oldVersion < 78) Migrations.applyV78(migrations);
            if (oldVersion < 79) Migrations.applyV79(migrations);
            if (oldVersion < 80) Migrations.applyV80(migrations);
            if (oldVersion < 81) Migrations.applyV81(migrations);
            if (oldVersion < 82) Migrations.applyV82(migrations);
            if (oldVersion < 83) Migrations.applyV83(migrations);
            if (oldVersion < 84) Migrations.applyV84(migrations);
            if (oldVersion < 85) Migrations.applyV85(migrations);
            if (oldVersion < 86) Migrations.applyV86(migrations);
            if (oldVersion < 87) Migrations.applyV87(migrations);
            if (oldVersion < 88) Migrations.applyV88(migrations);
            if (oldVersion < 89) Migrations.applyV89(migrations);
            if (oldVersion < 90) Migrations.applyV90(migrations);
            if (oldVersion < 91) Migrations.applyV91(migrations);
            if (oldVersion < 92) Migrations.applyV92(migrations);
            if (oldVersion < 93) Migrations.applyV93(migrations);
            if (oldVersion < 94) Migrations.applyV94(migrations);
            if (oldVersion < 95) Migrations.applyV95(migrations);
            if (oldVersion < 96) Migrations.applyV96(migrations);
            if (oldVersion < 97) Migrations.applyV97(migrations);
            if (oldVersion < 98) Migrations.applyV98(migrations);
            if (oldVersion < 99) Migrations.applyV99(migrations);
            if (oldVersion < 100) Migrations.applyV100(migrations);
            // The last step calls the instance method directly. Unlike the others, it gives its
            // work to an analytics sink instead of running SQL itself.
            if (oldVersion < 101) migrations.migrateToV101();

            // This is logged only when no step threw, which includes steps that caught and dropped
            // their own SQLException.
            LogUtils.i("DatabaseOpenHelper", "Migration completed successfully!");
        } catch (SQLException e) {
            LogUtils.e("DatabaseOpenHelper", "Failed to apply migrations", e);
            // Android's SQLiteOpenHelper runs onUpgrade inside a transaction and sets the new
            // version only on success. Rethrowing therefore rolls back this upgrade's changes and
            // leaves the old version stored, so the steps run again on the next open.
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds one method per schema step. It is an inner class so the steps can use the outer
     * helper's getDao and connectionSource. Steps often send SQL for one table through another
     * table's DAO, such as trialDao altering brametor. The statement text alone decides
     * which table is touched.
     */
    private class Migrations {
        /**
         * These DAOs are looked up once, when Migrations is built, and every step shares them.
         * getDao can throw SQLException, which is why the constructor below declares it.
         */
        @SuppressWarnings("unchecked")
        TrialDao trialDao = getDao(Trial.class);
        @SuppressWarnings("unchecked")
        DatasetDao datasetDao = getDao(Dataset.class);
        @SuppressWarnings("unchecked")
        DimensionDao dimensionDao = getDao(Dimension.class);
        @SuppressWarnings("unchecked")
        ExtraDao extraDao = getDao(Extra.class);
        @SuppressWarnings("unchecked")
        BaseFactDao<Fact> factDao = getDao(Fact.class);
        @SuppressWarnings("unchecked")
        BaseDao<BrameTor, String> brameTorDao = getDao(BrameTor.class);
        @SuppressWarnings("unchecked")
        PlotDao plotDao = getDao(Plot.class);

        /**
         * The empty body only declares SQLException. The field initializers above call getDao, and
         * Java requires each constructor to declare the checked exceptions that instance
         * initializers can throw.
         */
        Migrations() throws SQLException {
        }

        /**
         * No default is given, so existing trials read NULL in stageDim_id.
         */
        void migrateToV28() throws SQLException {
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN stageDim_id VARCHAR");
        }

        /**
         * Adds historyId and updatedAttributes to fact, factRanking and extra, then copies each
         * row's _id into its historyId, so every existing row starts with historyId equal to _id.
         * updatedAttributes stays NULL.
         */
        void migrateToV29() throws SQLException {
            factDao.executeRaw("ALTER TABLE `fact` ADD COLUMN historyId VARCHAR NULL");
            factDao.executeRaw("ALTER TABLE `fact` ADD COLUMN updatedAttributes TEXT NULL");
            factDao.executeRaw("UPDATE fact SET historyId = _id"); // assign same ID

            factDao.executeRaw("ALTER TABLE `factRanking` ADD COLUMN historyId VARCHAR NULL");
            factDao.executeRaw("ALTER TABLE `factRanking` ADD COLUMN updatedAttributes TEXT NULL");
            factDao.executeRaw("UPDATE factRanking SET historyId = _id"); // assign same ID

            extraDao.executeRaw("ALTER TABLE `extra` ADD COLUMN historyId VARCHAR NULL");
            extraDao.executeRaw("ALTER TABLE `extra` ADD COLUMN updatedAttributes TEXT NULL");
            extraDao.executeRaw("UPDATE extra SET historyId = _id"); // assign same ID

            // These two columns go to extra only. The other tables above receive just the history
            // columns.
            extraDao.executeRaw("ALTER TABLE extra ADD COLUMN filePublicURL VARCHAR NULL");
            // SQLite's ADD COLUMN accepts NOT NULL only together with a non-null default, so every
            // existing extra row reads createdLocally 1.
            extraDao.executeRaw("ALTER TABLE extra ADD COLUMN createdLocally INTEGER NOT NULL DEFAULT 1");
        }

        /**
         * Adds the columns numbered 10 through 63 in three loops, 54 columns per table and kind:
         * dim_N on extra, fact and plot; mes_N on fact; and mes_N_required on plot. Columns below
         * 10 are not touched. The table names pass through %s but are fixed literals.
         */
        void migrateToV3() throws SQLException {
            for (int i = 10; i < 64; i++) {
                extraDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN `dim_%d` VARCHAR", "extra", i));
                factDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN `dim_%d` VARCHAR", "fact", i));
                plotDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN `dim_%d` VARCHAR", "plot", i));
            }

            for (int i = 10; i < 64; i++) {
                factDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN `mes_%d` VARCHAR", "fact", i));
            }

            for (int i = 10; i < 64; i++) {
                plotDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN `mes_%d_required` SMALLINT", "plot", i));
            }
        }

        /**
         * Existing trials read enableBidirSync 0 through the NOT NULL default.
         */
        void migrateToV30() throws SQLException {
            trialDao.executeRaw("ALTER TABLE `trial` ADD COLUMN enableBidirSync INTEGER NOT NULL DEFAULT 0");
        }

        void migrateToV31() throws SQLException {
            trialDao.executeRaw("ALTER TABLE dataset ADD COLUMN skipDimensionSelection INTEGER NOT NULL DEFAULT 0");
        }

        void migrateToV32() throws SQLException {
            trialDao.executeRaw("ALTER TABLE `brametor` ADD COLUMN `autoFill` INTEGER DEFAULT 0");
        }

        void migrateToV8() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, Tenant.class);
        }

        /**
         * Existing datasets read forceSiteSelection 0.
         */
        void migrateToV33() throws SQLException {
            datasetDao.executeRaw("ALTER TABLE `dataset` ADD COLUMN `forceSiteSelection` INTEGER NOT NULL DEFAULT 0");
        }

        /**
         * Existing brametor rows read empty strings, not NULL, in filePublicURL and fileName.
         */
        void migrateToV34() throws SQLException {
            trialDao.executeRaw("ALTER TABLE brametor ADD COLUMN filePublicURL TEXT NOT NULL DEFAULT ''");
            trialDao.executeRaw("ALTER TABLE brametor ADD COLUMN fileName TEXT NOT NULL DEFAULT ''");
        }

        void migrateToV35() throws SQLException {
            // The three trial columns have no default, so existing trials read NULL in each of
            // them.
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN rowsPerPlot INTEGER");
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN border TEXT");
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN fieldSelection TEXT");
        }

        void migrateToV36() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, BrameTorPicture.class);
        }

        /**
         * Adds mes_uploaded_0 through mes_uploaded_79 and mes_file_url_0 through mes_file_url_79
         * to fact, 160 columns in all. Existing rows read 1 for each upload flag and NULL for each
         * file URL. migrateToV41 later sets these flags per dataset, and migrateToV64 tries the
         * range 64 to 79 again.
         */
        void migrateToV37() throws SQLException {
            for (int i = 0; i < 80; i++) {
                factDao.executeRaw(String.format("ALTER TABLE `fact` ADD COLUMN `mes_uploaded_%d` INTEGER DEFAULT 1", i));
                factDao.executeRaw(String.format("ALTER TABLE `fact` ADD COLUMN `mes_file_url_%d` VARCHAR NULL", i));
            }
        }

        void migrateToV38() throws SQLException {
            // Both plot sizes start as NULL for existing trials.
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN plotLength REAL NULL DEFAULT NULL");
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN plotWidth REAL NULL DEFAULT NULL");
        }

        void migrateToV39() throws SQLException {
            trialDao.executeRaw("ALTER TABLE measurementtype ADD COLUMN rating INTEGER DEFAULT 1");
        }

        /**
         * Existing datasets read canAddFact 1.
         */
        void migrateToV40() throws SQLException {
            datasetDao.executeRaw("ALTER TABLE `dataset` ADD COLUMN `canAddFact` INTEGER NOT NULL DEFAULT 1");
        }

        void migrateToV4() throws SQLException {
            plotDao.executeRaw("ALTER TABLE plot ADD COLUMN name VARCHAR");
        }

        /**
         * For each dataset, sets mes_uploaded_N to 1 in its fact rows for every slot N from 0 to
         * 79 that no picture-type brametor of that dataset occupies. The picture slots keep their
         * value. Example: a dataset whose picture brametors have internalOrder 2 and 5 gets one
         * UPDATE that sets the other 78 flags.
         */
        void migrateToV41() throws SQLException {
            // This local variable shadows the brameTorDao field with a DatasetLinkedEntityDao
            // type.
            @SuppressWarnings("unchecked")
            DatasetLinkedEntityDao<BrameTor> brameTorDao = getDao(BrameTor.class);
            // getResults loads all dataset ids into a list before any UPDATE runs, so the updates
            // do not interfere with the iteration.
            for (String[] datasetIdRow : datasetDao.queryRaw("SELECT _id FROM dataset").getResults()) {
                String datasetId = datasetIdRow[0];
                List<String[]> imageMesTypeRows = brameTorDao.queryRaw("SELECT internalOrder FROM brametor WHERE dataset_id = ? AND type = 'picture'", datasetId).getResults();

                Set<Integer> usedOrders = new HashSet<>();
                // internalOrder must parse as an integer. A NULL or text value makes parseInt
                // throw NumberFormatException, which is unchecked and aborts the upgrade.
                for (String[] row : imageMesTypeRows)
                    usedOrders.add(Integer.parseInt(row[0]));

                List<String> updateParts = new ArrayList<>();
                // The range 0 to 79 matches the mes_uploaded columns that migrateToV37 added.
                for (int i = 0; i < 80; i++) {
                    if (!usedOrders.contains(i))
                        updateParts.add(String.format(Locale.US, "mes_uploaded_%s = 1", i));
                }

                // The UPDATE is skipped only when all 80 slots are picture slots, because an empty
                // SET clause would not be valid SQL.
                if (updateParts.size() > 0) {
                    String updateSet = TextUtils.join(",", updateParts);
                    // The SET list is built into the statement text, while datasetId stays a bound
                    // parameter.
                    factDao.executeRaw(String.format(Locale.US, "UPDATE fact SET %s WHERE dataset_id = ?", updateSet), datasetId);
                }
            }
        }

        /**
         * The new plot.trial_id starts as NULL. migrateToV43 fills it and deletes the plots it
         * cannot assign.
         */
        void migrateToV42() throws SQLException {
            plotDao.executeRaw("ALTER TABLE `plot` ADD COLUMN `trial_id` VARCHAR NULL DEFAULT NULL");
        }

        void migrateToV9() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, CropVariety.class);
        }

        /**
         * Takes each trial's plots from at most one dataset: the first by `order`, then by _id,
         * among its datasets that have a dimension meta with useForPlot 1. Example: if trial T has
         * two such datasets, A with order 1 and B with order 2, only A's plots get trial_id T. B's
         * plots keep NULL and the final DELETE removes them, together with the plots of trials
         * that have no such dataset.
         */
        void migrateToV43() throws SQLException {
            // getResults lists every trial id first, and the inner queries and updates then run
            // one trial at a time.
            for (String[] trialIdRow : trialDao.queryRaw("SELECT _id FROM trial").getResults()) {
                String trialId = trialIdRow[0];
                // The JOIN can return a dataset once per matching dimension meta, but LIMIT 1
                // keeps a single row.
                for (String[] datasetIdRow : datasetDao.queryRaw("" +
                        "SELECT" +
                        "     d._id " +
                        "FROM" +
                        "     dataset d" +
                        "         JOIN" +
                        "     datasetdimensionmeta ddm ON ddm.useForPlot = 1 AND ddm.dataset_id = d._id " +
                        "WHERE" +
                        "     d.trial_id = ? " +
                        "ORDER BY d.`order`, d._id " +
                        "LIMIT 1", trialId).getResults()) {
                    String datasetId = datasetIdRow[0];
                    // assign same trial_id to plots in the dataset
                    plotDao.executeRaw("UPDATE plot SET trial_id = ? WHERE dataset_id = ?", trialId, datasetId);
                }
            }
            // trials without dimensions used as plots will have NULL trial_id, drop them
            plotDao.executeRaw("DELETE FROM plot WHERE trial_id IS NULL");
        }

        /**
         * Every unit row starts with offset 0 from the NOT NULL default. Only rows whose name is
         * exactly 'F' are then set to 32.
         */
        void migrateToV44() throws SQLException {
            trialDao.executeRaw("ALTER TABLE unit ADD COLUMN conversionOffset REAL NOT NULL DEFAULT 0");
            trialDao.executeRaw("UPDATE unit SET conversionOffset = 32 WHERE name = 'F'");
        }

        /**
         * Adds the TrialCustomerDimension table, the plotDesign column and the referenceDimId and
         * plot tracking columns. It then writes one new version value to every trial, and one
         * random value, shared by all rows, into historyId of fact, factranking and extra.
         * migrateToV46 replaces those shared values with a separate id per row through
         * assignHistoryIds.
         */
        void migrateToV45() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, TrialCustomerDimension.class);
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN plotDesign VARCHAR NOT NULL DEFAULT ''");

            factDao.executeRaw("ALTER TABLE fact ADD COLUMN `referenceDimId` VARCHAR DEFAULT NULL");
            factDao.executeRaw("ALTER TABLE factranking ADD COLUMN `referenceDimId` VARCHAR DEFAULT NULL");
            extraDao.executeRaw("ALTER TABLE extra ADD COLUMN `referenceDimId` VARCHAR DEFAULT NULL");

            plotDao.executeRaw("ALTER TABLE plot ADD COLUMN `referenceDimId` VARCHAR DEFAULT NULL");

            // Existing plots read state 'synced' and deleted 0. Their historyId stays NULL,
            // because the historyId updates below touch only fact, factranking and extra.
            plotDao.executeRaw("ALTER TABLE plot ADD COLUMN `state` VARCHAR DEFAULT 'synced'");
            plotDao.executeRaw("ALTER TABLE plot ADD COLUMN deleted INTEGER DEFAULT 0");
            plotDao.executeRaw("ALTER TABLE plot ADD COLUMN historyId VARCHAR NULL");

            // Every trial row receives this same single value, not one value per trial.
            String newVersion = StringUtils.uuid();
            trialDao.executeRaw("UPDATE trial SET version = ?", newVersion);

            String entryUUID = UUID.randomUUID().toString();
            factDao.executeRaw("UPDATE fact SET historyId = ?", entryUUID);
            factDao.executeRaw("UPDATE factranking SET historyId = ?", entryUUID);
            factDao.executeRaw("UPDATE extra SET historyId = ?", entryUUID);
        }

        /**
         * Adds visit_id and createdTimestamp to fact, factranking and extra, copying each row's
         * timestamp into createdTimestamp so existing rows keep their time; visit_id stays NULL.
         * After creating the three visit tables, it calls assignHistoryIds, which also gives every
         * trial a new version.
         */
        void migrateToV46() throws SQLException {
            factDao.executeRaw("ALTER TABLE fact ADD COLUMN visit_id VARCHAR DEFAULT NULL");
            factDao.executeRaw("ALTER TABLE fact ADD COLUMN createdTimestamp VARCHAR DEFAULT NULL");
            // This copy has to run after the ALTER that adds the column and before any new row is
            // written.
            factDao.executeRaw("UPDATE fact SET createdTimestamp = timestamp");

            factDao.executeRaw("ALTER TABLE factranking ADD COLUMN visit_id VARCHAR DEFAULT NULL");
            factDao.executeRaw("ALTER TABLE factranking ADD COLUMN createdTimestamp VARCHAR DEFAULT NULL");
            factDao.executeRaw("UPDATE factranking SET createdTimestamp = timestamp");

            extraDao.executeRaw("ALTER TABLE extra ADD COLUMN visit_id VARCHAR DEFAULT NULL");
            extraDao.executeRaw("ALTER TABLE extra ADD COLUMN createdTimestamp VARCHAR DEFAULT NULL");
            extraDao.executeRaw("UPDATE extra SET createdTimestamp = timestamp");

            brameTorDao.executeRaw("ALTER TABLE brametor ADD COLUMN useForPlantingDate INTEGER DEFAULT 0");

            // The tables are created in this order, with the scheduled visit tables before Visit.
            TableUtils.createTableIfNotExists(connectionSource, ScheduledVisit.class);
            TableUtils.createTableIfNotExists(connectionSource, ScheduledVisitObservation.class);
            TableUtils.createTableIfNotExists(connectionSource, Visit.class);

            assignHistoryIds();
        }

        /**
         * Deletes every visit whose scheduled visit belongs to a trial in state 'preview',
         * whatever the visit's own state. migrateToV98 later deletes only draft visits under the
         * same condition. The statement runs through ChangeReasonLogs.visitTable, and an
         * SQLException aborts the upgrade.
         */
        void migrateToV47() throws SQLException {
            ChangeReasonLogs.visitTable.executeRaw("" +
                    "DELETE FROM visit " +
                    "WHERE scheduledVisit_id IN (" +
                    "SELECT sv._id FROM scheduledVisit sv JOIN trial t ON t._id = sv.trial_id " +
                    "WHERE t.state = 'preview')");
        }

        /**
         * An SQLException from the ALTER, such as SQLite's duplicate column error, is dropped, so
         * the version bump below still runs.
         */
        void migrateToV48() throws SQLException {
            try {
                ChangeReasonLogs.scheduledVisitTable.executeRaw("ALTER TABLE scheduledVisit ADD COLUMN canAddVisit INTEGER DEFAULT 1");
            } catch (SQLException ignored) {
            }
            bumpScheduledVisitTrialVersions();
        }

        /**
         * `order` is backquoted because ORDER is an SQL keyword. Existing datasets read 1.
         */
        void migrateToV5() throws SQLException {
            datasetDao.executeRaw("ALTER TABLE dataset ADD COLUMN `order` INTEGER DEFAULT 1");
        }

        /**
         * Creates the unit tables, adds unit id columns to trial and brametor that start as NULL,
         * and adds mes_unit_0 through mes_unit_63 to fact, 64 columns. migrateToV64 extends these
         * columns up to 79.
         */
        void migrateToV10() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, UnitSystem.class);
            TableUtils.createTableIfNotExists(connectionSource, Unit.class);

            trialDao.executeRaw("ALTER TABLE `trial` ADD COLUMN `unitSystem_id` VARCHAR");
            brameTorDao.executeRaw("ALTER TABLE `brametor` ADD COLUMN `unit_id` VARCHAR");

            for (int i = 0; i < 64; i++) {
                factDao.executeRaw(String.format("ALTER TABLE `fact` ADD COLUMN `mes_unit_%d` VARCHAR", i));
            }
        }

        void migrateToV11() throws SQLException {
            // remove draft records without any values
            extraDao.executeRaw("DELETE FROM `extra` WHERE state = 'draft' AND (comment = '' OR comment IS NULL) AND (filename = '' OR filename IS NULL)");
            // The WHERE clause grows by one AND term per column, 64 terms in all. A draft fact is
            // deleted only when every term holds, so a single filled measurement keeps the row.
            StringBuilder withoutAllMeasurements = new StringBuilder("DELETE FROM `fact` WHERE state = 'draft'");
            for (int i = 0; i < 64; i++) {
                // Locale.US keeps the %d digits ASCII even on devices whose default locale uses
                // other numerals.
                withoutAllMeasurements.append(String.format(Locale.US, " AND (fact.mes_%d = '' OR fact.mes_%d IS NULL)", i, i));
            }
            factDao.executeRaw(withoutAllMeasurements.toString());
        }

        /**
         * Links brametor to a dataset dimension meta, then creates FactRanking and gives extra a
         * factRanking_id column. Both new columns start as NULL.
         */
        void migrateToV12() throws SQLException {
            brameTorDao.executeRaw("ALTER TABLE `brametor` ADD COLUMN `datasetDimensionMeta_id` VARCHAR");
            TableUtils.createTableIfNotExists(connectionSource, FactRanking.class);
            extraDao.executeRaw("ALTER TABLE `extra` ADD COLUMN `factRanking_id` VARCHAR");
        }

        void migrateToV6() throws SQLException {
            dimensionDao.executeRaw("ALTER TABLE dimension ADD COLUMN createdTimestamp VARCHAR");
        }

        void migrateToV13() throws SQLException {
            trialDao.executeRaw("ALTER TABLE `datasetdimensionmeta` ADD COLUMN `required` INTEGER DEFAULT 0");
        }

        void migrateToV14() throws SQLException {
            // The soft-delete flag starts at 0 for existing rows in all three tables.
            factDao.executeRaw("ALTER TABLE `fact` ADD COLUMN `deleted` INTEGER DEFAULT 0");
            factDao.executeRaw("ALTER TABLE `factRanking` ADD COLUMN `deleted` INTEGER DEFAULT 0");
            extraDao.executeRaw("ALTER TABLE `extra` ADD COLUMN `deleted` INTEGER DEFAULT 0");
        }

        void migrateToV15() throws SQLException {
            factDao.executeRaw("ALTER TABLE `datasetdimensionmeta` ADD COLUMN `allowCreate` INTEGER DEFAULT 0");
        }

        void migrateToV16() throws SQLException {
            // Existing dimensions read state 'synced'.
            factDao.executeRaw("ALTER TABLE `dimension` ADD COLUMN `state` VARCHAR DEFAULT 'synced'");
        }

        void migrateToV17() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, Log.class);
        }

        void migrateToV18() throws SQLException {
            // Both grid positions start as NULL for existing plots.
            plotDao.executeRaw("ALTER TABLE plot ADD COLUMN columnPosition INTEGER NULL DEFAULT NULL");
            plotDao.executeRaw("ALTER TABLE plot ADD COLUMN rangePosition INTEGER NULL DEFAULT NULL");
        }

        /**
         * Creates MMLimitTo and adds two brametor columns. Existing rows read NULL for
         * dimensionMeta_id and 0 for allowCreateDimension.
         */
        void migrateToV19() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, MMLimitTo.class);
            brameTorDao.executeRaw("ALTER TABLE brametor ADD COLUMN dimensionMeta_id VARCHAR NULL DEFAULT NULL");
            brameTorDao.executeRaw("ALTER TABLE brametor ADD COLUMN allowCreateDimension INTEGER NULL DEFAULT 0");
        }

        void migrateToV20() throws SQLException {
            // SQLite's ALTER TABLE cannot redefine columns, so the table is rebuilt. The old table
            // is renamed aside, brametor is created fresh from the current model, the rows
            // are copied and the old copy is dropped.
            brameTorDao.executeRaw("ALTER TABLE brametor RENAME TO tmp_brametor");
            TableUtils.createTableIfNotExists(connectionSource, BrameTor.class);
            // Only the thirteen listed columns are copied. Any other column of the new table takes
            // its default for existing rows, and old columns not in the list are lost when
            // tmp_brametor is dropped. Copying _id keeps each row's id unchanged, so rows
            // elsewhere that hold these ids still match.
            brameTorDao.executeRaw(
                "INSERT INTO brametor (" +
                    "allowCreateDimension, " +
                    "dataset_id, " +
                    "datasetDimensionMeta_id, " +
                    "dimensionMeta_id, " +
                    "helpText, " +
                    "internalOrder, " +
                    "measurementType_id, " +
                    "name, " +
                    "`order`, " +
                    "`type`, " +
                    "unit_id, " +
                    "validation, " +
                    "_id" +
                    ") " +
                    " SELECT " +
                    "allowCreateDimension, " +
                    "dataset_id, " +
                    "datasetDimensionMeta_id, " +
                    "dimensionMeta_id, " +
                    "helpText, " +
                    "internalOrder, " +
                    "measurementType_id, " +
                    "name, " +
                    "`order`, " +
                    "`type`, " +
                    "unit_id, " +
                    "validation, " +
                    "_id " +
                    "FROM tmp_brametor");
            // The drop runs only after the copy has succeeded.
            brameTorDao.executeRaw("DROP TABLE tmp_brametor");
        }

        /**
         * The statement writes brameTor in mixed case. SQLite matches table names without regard
         * to case, so this is the same table as brametor.
         */
        void migrateToV2() throws SQLException {
            brameTorDao.executeRaw("ALTER TABLE brameTor ADD COLUMN helpText VARCHAR");
        }

        void migrateToV21() throws SQLException {
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN squareMetersPerPlot REAL NULL DEFAULT NULL");
        }

        void migrateToV22() throws SQLException {
            // Existing dimensions read an empty string in anonymizedCode.
            dimensionDao.executeRaw("ALTER TABLE dimension ADD COLUMN anonymizedCode TEXT NOT NULL DEFAULT ''");
        }

        /**
         * Adds attr_5 through attr_63 to dimension, 59 columns. Attributes below 5 are not
         * touched.
         */
        void migrateToV7() throws SQLException {
            for (int i = 5; i < 64; i++)
                dimensionDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN `attr_%d` VARCHAR", "dimension", i));
        }

        void migrateToV23() throws SQLException {
            // Existing trials read an empty string as their state.
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN state TEXT NOT NULL DEFAULT ''");
        }

        void migrateToV24() throws SQLException {
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN skipDimensionSelection INTEGER NOT NULL DEFAULT 0");
        }

        void migrateToV25() throws SQLException {
            trialDao.executeRaw("ALTER TABLE measurementchoice ADD COLUMN filePublicURL TEXT NOT NULL DEFAULT ''");
            trialDao.executeRaw("ALTER TABLE measurementchoice ADD COLUMN fileName TEXT NOT NULL DEFAULT ''");
        }

        void migrateToV26() throws SQLException {
            // Trials start with a NULL version. Later steps such as bumpTrialVersion overwrite it
            // for every trial.
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN version TEXT");
        }

        void migrateToV27() throws SQLException {
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN permissionHash TEXT");
        }

        /**
         * Gives every fact, factranking and extra row its own random historyId with dashes,
         * replacing the shared value that migrateToV45 wrote. A temp table maps each _id to a new
         * value, and three correlated updates then copy that value across by _id. The trial
         * versions are changed first.
         */
        private void assignHistoryIds() throws SQLException {
            //assign historyIds
            bumpTrialVersion();
            //temp table to store new history IDs
            trialDao.executeRaw("DROP TABLE IF EXISTS tmp_new_history");

            // For each _id, 16 random bytes become 32 lowercase hex characters r. substr takes
            // pieces that start at characters 1, 8, 12, 16 and 20, with lengths 8, 4, 4, 4 and 12,
            // and joins them with four dashes, so each value is 36 characters long. UNION ALL
            // keeps duplicates, so an _id found in two tables gets two temp rows.
            trialDao.executeRaw("" +
                    "CREATE TEMP TABLE tmp_new_history AS\n" +
                    "    SELECT _id, substr(r, 1, 8) || '-' || substr(r, 8, 4) || '-' || substr(r, 12, 4) || '-' || substr(r, 16, 4) || '-' || substr(r, 20, 12) AS new_history_id\n" +
                    "    FROM\n" +
                    "        (SELECT _id, LOWER(HEX(RANDOMBLOB(16))) AS r\n" +
                    "         FROM\n" +
                    "             (SELECT _id FROM fact\n" +
                    "              UNION ALL\n" +
                    "              SELECT _id FROM factranking\n" +
                    "              UNION ALL\n" +
                    "              SELECT _id FROM extra) t) t");

            // When an _id has several temp rows, the scalar subquery takes the first one SQLite
            // finds. No row is left without a match, because the temp table was built from these
            // same rows.
            trialDao.executeRaw(
                    "UPDATE fact SET historyId = (SELECT t.new_history_id FROM tmp_new_history t WHERE t._id = fact._id)");

            trialDao.executeRaw(
                    "UPDATE factRanking SET historyId = (SELECT t.new_history_id FROM tmp_new_history t WHERE t._id = factRanking._id)");

            trialDao.executeRaw(
                    "UPDATE extra SET historyId = (SELECT t.new_history_id FROM tmp_new_history t WHERE t._id = extra._id)");
        }

        /**
         * Adds the column, then writes one fresh version value to all trials, which is the same
         * thing bumpTrialVersion does.
         */
        private void migrateToV50() throws SQLException {
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN disablePicturesFromGallery INTEGER NOT NULL DEFAULT 0");

            String newVersion = StringUtils.uuid();
            trialDao.executeRaw("UPDATE trial SET version = ?", newVersion);
        }

        /**
         * Existing trials read requiredLocationAccuracy -1 and warnLocationAccuracy 0. Every trial
         * then gets one new shared version value.
         */
        private void migrateToV53() throws SQLException {
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN requiredLocationAccuracy INTEGER NOT NULL DEFAULT -1");
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN warnLocationAccuracy INTEGER NOT NULL DEFAULT 0");

            String newVersion = StringUtils.uuid();
            trialDao.executeRaw("UPDATE trial SET version = ?", newVersion);
        }

        /**
         * Creates the TrialDocument table if it is absent, then gives every trial one new version.
         */
        private void migrateToV54() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, TrialDocument.class);
            bumpTrialVersion();
        }

        /**
         * Version 49 creates the four log tables through createLogTables.
         */
        static void applyV49(Migrations m) throws SQLException {
            m.createLogTables();
        }

        /**
         * Maps each dataset_id to the internalOrder values of its brameTor rows of type 'date', in
         * query order. Datasets with no date field get no entry. The raw results are closed by
         * try-with-resources. A non-numeric internalOrder throws NumberFormatException, which
         * fixInvalidDateValues catches. Example: the rows (D1, 3), (D1, 7) and (D2, 0) give
         * {D1=[3, 7], D2=[0]}.
         */
        private Map<String, List<Integer>> loadDateMonthsByDataset() throws Exception {
            Map<String, List<Integer>> result = new HashMap<>();
            try (GenericRawResults<String[]> dateFields = ChangeReasonLogs.brameTorTable.queryRaw(
                "SELECT dataset_id, internalOrder FROM brameTor WHERE type = 'date'"
            )) {
                for (String[] row : dateFields) {
                    String datasetId = row[0];
                    int internalOrder = Integer.parseInt(row[1]);
                    
                    result.computeIfAbsent(datasetId, k -> new ArrayList<>()).add(internalOrder);
                }
            }
            return result;
        }

        /**
         * Runs one query per dataset: a UNION ALL with one SELECT per date slot, each row becoming
         * a StringTriple of _id, column name and raw value. A value counts as invalid when it is
         * not NULL and either SQLite's date() cannot read it or its year formats as '0000'. Every
         * map entry holds at least one slot, so the query text is never empty. The dataset id is
         * escaped with quoteSqlValue, while the table name is inserted unescaped.
         */
        private List<StringTriple> findInvalidDates(Map<String, List<Integer>> datasetInternalOrdersMap, String sourceTableName) throws Exception {
          List<StringTriple> invalidDates = new ArrayList<>();
          for (Map.Entry<String, List<Integer>> entry : datasetInternalOrdersMap.entrySet()) {
              StringBuilder invalidDatesBuilder = new StringBuilder();
              for (int i = 0; i < entry.getValue().size(); i++) {
                  String mesId = "mes_" + entry.getValue().get(i);
                  invalidDatesBuilder.append("SELECT _id");
                  // The column name appears twice: once as a quoted literal, so each result row
                  // says which slot failed, and once bare, to read the value. For dataset D with
                  // slots [3, 7] in table fact, the first part begins SELECT _id, 'mes_3' AS
                  // column_name,mes_3 AS invalid_date FROM fact WHERE dataset_id = 'D'.
                  invalidDatesBuilder.append(", '").append(mesId).append("' AS column_name,").append(mesId).append(" AS invalid_date");
                  invalidDatesBuilder.append(" FROM ").append(sourceTableName);
                  invalidDatesBuilder.append(" WHERE dataset_id = '").append(quoteSqlValue(entry.getKey())).append("'");
                  invalidDatesBuilder.append(" AND ").append(mesId).append(" IS NOT NULL");
                  invalidDatesBuilder.append(" AND (date(").append(mesId).append(") IS NULL OR");
                  // The '0000' year test catches values that date() accepts but whose year is
                  // zero.
                  invalidDatesBuilder.append(" strftime('%Y', ").append(mesId).append(") = '0000')");

                  // UNION ALL goes only between parts, never after the last one.
                  if (i < entry.getValue().size() - 1)
                      invalidDatesBuilder.append(" UNION ALL ");
              }

              // The results are closed once all their rows have been read into invalidDates.
              try (GenericRawResults<String[]> dateFieldsInvalidValues = ChangeReasonLogs.factTable.queryRaw(invalidDatesBuilder.toString())) {
                  for (String[] row : dateFieldsInvalidValues) {
                      invalidDates.add(new StringTriple(row[0], row[1], row[2]));
                  }
              }
          }
          return invalidDates;
        }

        /**
         * Reports each value before overwriting it, so the event and the log carry the original
         * text. It runs one UPDATE per triple. An SQLException stops the loop, and the rows before
         * it have already been updated.
         */
        private void fixInvalidDates(String tableName, List<StringTriple> invalidDates) throws SQLException {
            for (StringTriple invalidDate : invalidDates) {
                reportInvalidDate(tableName, invalidDate);
                ChangeReasonLogs.factTable.executeRawNoArgs(buildFixStatement(tableName, invalidDate));
            }
        }

        /**
         * Loads the date slots once and uses them for both fact and factranking, and finds the
         * invalid values in both tables before updating either. Any exception from parsing, SQL or
         * reporting is dropped, and the rest of the work is skipped. The method returns null on
         * every path.
         */
        private Object fixInvalidDateValues() {
            try {
                final Map<String, List<Integer>> datasetInternalOrdersMap = loadDateMonthsByDataset();
                final List<StringTriple> factFields = findInvalidDates(datasetInternalOrdersMap, ChangeReasonLogs.factTable.getTableName());
                final List<StringTriple> factRankingFields = findInvalidDates(datasetInternalOrdersMap, ChangeReasonLogs.factRankingTable.getTableName());

                //recalculate fields with invalid date values
                fixInvalidDates(ChangeReasonLogs.factTable.getTableName(), factFields);
                fixInvalidDates(ChangeReasonLogs.factRankingTable.getTableName(), factRankingFields);

            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Fetches the analytics sink from Koin on each call and sends one invalid_date_value event
         * with the id, table, column and value. The same details go into an Exception that is
         * never thrown; it is only logged and passed to Sentry. Example: table fact, id f1, column
         * mes_3 and value x give the message invalidDateValue fact f1 mes_3: x.
         */
        private void reportInvalidDate(final String tableName, final StringTriple entry) {
            @SuppressWarnings("unchecked")
            AnalyticsEventSink eventSink = (AnalyticsEventSink) KoinJavaComponent.inject(AnalyticsEventSink.class).getValue();
            // The double-brace map is an anonymous HashMap subclass filled in its instance
            // initializer, and that initializer reads the final parameters entry and tableName.
            eventSink.trackEvent(new AnalyticEvent.TaskEvent("invalid_date_value", new HashMap<String, Object>() {{
                put("id", entry.first);
                put("table", tableName);
                put("column", entry.second);
                put("value", entry.third);
            }}));

            Exception exception = new Exception("invalidDateValue " + tableName + " " + entry.first + " " + entry.second + ": " + entry.third);
            LogUtils.e("invalid_date_value", "", exception); // add it to log
            Sentry.captureException(exception); // also to Sentry
        }

        /**
         * Builds a literal UPDATE for one cell. The column comes from entry.second, the new value
         * is DateNormalizer.normalizeDate of the old value, and the row is chosen by _id. The
         * value and the id are escaped with quoteSqlValue. The column name goes in unquoted and
         * comes from the mes_N literal that findInvalidDates selects. If normalizeDate returns
         * null, the concatenation writes the text null inside the quotes.
         */
        private String buildFixStatement(final String tableName, final StringTriple entry) {
            DateNormalizer dateNormalizer = new DateNormalizer();
            return "UPDATE " + tableName + " SET " + entry.second + " = '" + quoteSqlValue(dateNormalizer.normalizeDate(entry.third)) + "' WHERE _id = '" + quoteSqlValue(entry.first) + "'";
        }

        // doubles single quotes so the value can be placed inside an SQL string literal
        private String quoteSqlValue(String value) {
            // A null argument returns null. For example, it's becomes it''s.
            return value == null ? null : value.replace("'", "''");
        }

        /**
         * Adds capturingPicture to appstate. A failing ALTER is dropped, so a column that already
         * exists does not stop the upgrade.
         */
        private void migrateToV56() {
            try {
                trialDao.executeRaw("ALTER TABLE appstate ADD COLUMN capturingPicture INTEGER NOT NULL DEFAULT 0");
            } catch (SQLException ignored) {
            }
        }

        /**
         * Gives one new shared version value only to trials that have at least one scheduledVisit
         * row; other trials keep theirs. Example: with trials T1 and T2 and scheduled visits only
         * under T1, only T1 changes.
         */
        private void bumpScheduledVisitTrialVersions() throws SQLException {
            String newVersion = StringUtils.uuid();
            trialDao.executeRaw("UPDATE trial SET version = ? WHERE _id IN (SELECT trial_id FROM scheduledVisit)", newVersion);
        }

        /**
         * Both ALTERs share one try, so if adding baseDate_id fails, daysOffset is not attempted.
         * The version bump runs either way, and its own failure aborts the upgrade.
         */
        private void migrateToV58() throws SQLException {
            try {
                ChangeReasonLogs.scheduledVisitTable.executeRaw("ALTER TABLE scheduledVisit ADD COLUMN baseDate_id VARCHAR DEFAULT NULL");
                ChangeReasonLogs.scheduledVisitTable.executeRaw("ALTER TABLE scheduledVisit ADD COLUMN daysOffset INTEGER DEFAULT NULL");
            } catch (SQLException ignore) {
            }
            bumpScheduledVisitTrialVersions();
        }

        /**
         * Adds minRequiredVersion to appstate as NULL, dropping any failure, in the same way as
         * migrateToV55 and migrateToV56.
         */
        private void migrateToV57() {
            try {
                trialDao.executeRaw("ALTER TABLE appstate ADD COLUMN minRequiredVersion INTEGER NULL DEFAULT NULL");
            } catch (SQLException ignored) {
            }
        }

        /**
         * Existing appstate rows read NULL in minVersion, and a failed ALTER is dropped.
         */
        private void migrateToV55() {
            try {
                trialDao.executeRaw("ALTER TABLE appstate ADD COLUMN minVersion INTEGER NULL DEFAULT NULL");
            } catch (SQLException ignore) {
            }
        }

        /**
         * Adds fact.invalid through the scheduledVisit table object, then calls markInvalidFacts.
         * An SQLException from either call aborts the upgrade.
         */
        private void migrateToV59() throws SQLException {
            ChangeReasonLogs.scheduledVisitTable.executeRaw("ALTER TABLE fact ADD COLUMN invalid INTEGER DEFAULT 0");
            AbstractModelWithDimensions.ValidRecordFilter.markInvalidFacts();
        }

        /**
         * Each ALTER has its own try, so one failure does not skip the other. The UPDATE then sets
         * nMaxVisits from canAddVisit, which migrateToV48 added. A true canAddVisit gives NULL,
         * while 0 or NULL gives 1, because a CASE WHEN that is not true falls through to ELSE.
         */
        private void migrateToV60() throws SQLException {
            try {
                ChangeReasonLogs.scheduledVisitTable.executeRaw("ALTER TABLE scheduledVisit ADD COLUMN nMinVisits INTEGER NOT NULL DEFAULT 1");
            } catch (SQLException ignore) {
            }
            try {
                ChangeReasonLogs.scheduledVisitTable.executeRaw("ALTER TABLE scheduledVisit ADD COLUMN nMaxVisits INTEGER DEFAULT NULL");
            } catch (SQLException ignore) {
            }
            ChangeReasonLogs.scheduledVisitTable.executeRaw("UPDATE scheduledVisit SET nMaxVisits = (CASE WHEN canAddVisit THEN NULL ELSE 1 END)");
            bumpScheduledVisitTrialVersions();
        }

        /**
         * Creates the four partner, customer and site tables in this order, skipping any that
         * already exist.
         */
        private void migrateToV61() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, Partner.class);
            TableUtils.createTableIfNotExists(connectionSource, Customer.class);
            TableUtils.createTableIfNotExists(connectionSource, Site.class);
            TableUtils.createTableIfNotExists(connectionSource, TrialCustomer.class);
        }

        /**
         * Runs five independent ALTERs across plot, tenant and site, each in its own try. The bump
         * of every trial version that follows is not guarded, so its failure aborts the upgrade.
         */
        private void migrateToV62() throws SQLException {
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE plot ADD COLUMN customName INTEGER DEFAULT 0");
            } catch (SQLException ignore) {
            }
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE plot ADD COLUMN customerPlot INTEGER DEFAULT 0");
            } catch (SQLException ignore) {
            }
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE tenant ADD COLUMN siteHasLocation INTEGER DEFAULT 0");
            } catch (SQLException ignore) {
            }
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE site ADD COLUMN lat REAL DEFAULT NULL");
            } catch (SQLException ignore) {
            }
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE site ADD COLUMN lng REAL DEFAULT NULL");
            } catch (SQLException ignore) {
            }
            bumpTrialVersion();
        }

        /**
         * Extends the measurement slots to 64 through 79. For each of fact, factranking, factlog
         * and factrankinglog, it adds mes_N and mes_unit_N, and then fact alone gets
         * mes_uploaded_N and mes_file_url_N. Each loop stops at its first failing ALTER and the
         * next loop starts regardless. A database that ran migrateToV37 already has mes_uploaded
         * and mes_file_url up to 79, so those two loops end at their first ALTER.
         */
        private void migrateToV64() {
            String[] targetTableNames = {"fact", "factranking", "factlog", "factrankinglog"};
            for (String tn : targetTableNames) {
                for (int i = 64; i < 80; i++) {
                    try {
                        factDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN `mes_%d` VARCHAR", tn, i));
                    } catch (SQLException ignored) {
                        break;
                    }
                }
                for (int i = 64; i < 80; i++) {
                    try {
                        factDao.executeRaw(String.format("ALTER TABLE `%s` ADD COLUMN `mes_unit_%d` VARCHAR", tn, i));
                    } catch (SQLException ignored) {
                        break;
                    }
                }
            }
            for (int i = 64; i < 80; i++) {
                try {
                    factDao.executeRaw(String.format("ALTER TABLE `fact` ADD COLUMN `mes_uploaded_%d` INTEGER DEFAULT 1", i));
                } catch (SQLException ignored) {
                    break;
                }
            }
            for (int i = 64; i < 80; i++) {
                try {
                    factDao.executeRaw(String.format("ALTER TABLE `fact` ADD COLUMN `mes_file_url_%d` VARCHAR NULL", i));
                } catch (SQLException ignored) {
                    break;
                }
            }
        }

        /**
         * The walk and corner columns start as NULL, and customPlotNumbers starts at 0.
         */
        private void migrateToV65() throws SQLException {
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN walkOrder TEXT NULL DEFAULT NULL");
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN startingCorner TEXT NULL DEFAULT NULL");
            trialDao.executeRaw("ALTER TABLE trial ADD COLUMN customPlotNumbers INTEGER DEFAULT 0");
        }

        /**
         * A failed ALTER is dropped. Existing mmlimitto rows read 2147483647, the largest signed
         * 32-bit int, in order.
         */
        private void migrateToV63() throws SQLException {
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE mmlimitto ADD COLUMN `order` INTEGER DEFAULT 2147483647");
            } catch (SQLException ignore) {
            }
            String newVersion = StringUtils.uuid();
            // Bumps only trials reachable through mmlimitto, brametor and dataset; other
            // trials keep their version.
            trialDao.executeRaw("" +
                    "UPDATE " +
                    "   trial " +
                    "SET " +
                    "   version = ? " +
                    "WHERE " +
                    "_id IN ( " +
                    "  SELECT " +
                    "       d.trial_id " +
                    "   FROM " +
                    "       mmlimitto l " +
                    "           JOIN " +
                    "       brametor mm ON l.brameTor_id = mm._id " +
                    "           JOIN " +
                    "       dataset d ON d._id = mm.dataset_id " +
                    "  )", newVersion);
        }

        /**
         * Existing tenants read allowPasswordLogin 1, and a failed ALTER is dropped.
         */
        private void migrateToV66() {
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE tenant ADD COLUMN allowPasswordLogin INTEGER DEFAULT 1");
            } catch (SQLException ignore) {
            }
        }

        /**
         * Existing trials read manualAllowCreateDimension 1, and a failed ALTER is dropped.
         */
        private void migrateToV67() {
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE trial ADD COLUMN manualAllowCreateDimension INTEGER DEFAULT 1");
            } catch (SQLException ignore) {
            }
        }

        private void createFeedbackTable() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, Feedback.class);
        }

        private void migrateToV69() {
            try {
                plotDao.executeRaw("ALTER TABLE plot ADD COLUMN timestamp VARCHAR NULL");
            } catch (SQLException ignore) {
            }
        }

        private void migrateToV70() {
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE unit ADD COLUMN deleted INTEGER DEFAULT 0");
            } catch (SQLException ignore) {
            }
        }

        /**
         * Existing trials read canEdit 0. The bump of every trial version runs even when the ALTER
         * fails.
         */
        private void migrateToV71() throws SQLException {
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE trial ADD COLUMN canEdit INTEGER DEFAULT 0");
            } catch (SQLException ignore) {
            }
            bumpTrialVersion();
        }

        /**
         * Writes one newly generated value to the version of every trial row, so all trials share
         * it afterwards. Example: trials holding versions a and b both end up holding the same new
         * value.
         */
        private void bumpTrialVersion() throws SQLException {
            String newVersion = StringUtils.uuid();
            trialDao.executeRaw("UPDATE trial SET version = ?", newVersion);
        }

        /**
         * Only the ddmlimitto ALTER is guarded. A failure while adding fact.optional aborts the
         * upgrade before the bump runs.
         */
        private void migrateToV72() throws SQLException {
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE ddmlimitto ADD COLUMN optional INTEGER DEFAULT 0");
            } catch (SQLException ignore) {
            }
            ChangeReasonLogs.scheduledVisitTable.executeRaw("ALTER TABLE fact ADD COLUMN optional INTEGER DEFAULT 0");
            bumpTrialVersion();
        }

        /**
         * A failed ALTER is logged, not silently dropped, and the version bump then goes ahead.
         */
        private void migrateToV73() throws SQLException {
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE tenant ADD COLUMN selectiveTrialSyncEnabled INTEGER DEFAULT 0");
            } catch (SQLException e) {
                LogUtils.e("DatabaseOpenHelper", "72_to_73 merge issue", e);
            }
            bumpTrialVersion();
        }

        /**
         * Logs a failed ALTER and continues. This step changes no trial version.
         */
        private void migrateToV74() {
            try {
                ChangeReasonLogs.datasetDimensionMetaTable.executeRaw("ALTER TABLE datasetdimensionmeta ADD COLUMN trial_id TEXT DEFAULT NULL");
            } catch (SQLException e) {
                LogUtils.e("DatabaseOpenHelper", "73_to_74 merge issue", e);
            }

        }

        /**
         * Rebuilds site from the current Site model, copying customer_id, partner_id, lat, lng and
         * dimension_id. Each copied row's _id is set to its dimension_id, so both columns hold the
         * same value afterwards. Other tmp_site columns, including the old _id, are dropped
         * together with it. An SQLException aborts the upgrade.
         */
        private void migrateToV75() throws SQLException {
            ChangeReasonLogs.siteTable.executeRaw("ALTER TABLE site RENAME TO tmp_site");
            TableUtils.createTableIfNotExists(connectionSource, Site.class);
            ChangeReasonLogs.siteTable.executeRaw("INSERT INTO site (" +
                    "customer_id, partner_id, lat, lng, dimension_id, _id)" +
                    " SELECT customer_id, partner_id, lat, lng, dimension_id, dimension_id FROM tmp_site");
            ChangeReasonLogs.siteTable.executeRaw("DROP TABLE tmp_site");
        }

        /**
         * Existing plots read length 1. The bump of every trial version runs even when the ALTER
         * fails.
         */
        private void migrateToV76() throws SQLException {
            try {
                ChangeReasonLogs.plotTable.executeRaw("ALTER TABLE plot ADD COLUMN length INTEGER DEFAULT 1");
            } catch (SQLException ignore) {
            }
            bumpTrialVersion();
        }

        private void migrateToV77() {
            try {
                ChangeReasonLogs.brameTorTable.executeRaw("ALTER TABLE brametor ADD COLUMN disableGpsPrecisionCheck INTEGER DEFAULT 0");
            } catch (SQLException ignored) {
            }
        }

        /**
         * extra and extralog both get brameTor_id inside one try, so if the first ALTER fails the
         * second is skipped.
         */
        private void migrateToV79() {
            try {
                ChangeReasonLogs.brameTorTable.executeRaw("ALTER TABLE extra ADD COLUMN brameTor_id TEXT DEFAULT NULL");
                ChangeReasonLogs.brameTorTable.executeRaw("ALTER TABLE extralog ADD COLUMN brameTor_id TEXT DEFAULT NULL");
            } catch (SQLException ignore) {
            }
        }

        private void migrateToV78() {
            try {
                ChangeReasonLogs.brameTorTable.executeRaw("ALTER TABLE brametor ADD COLUMN derived INTEGER DEFAULT 0");
            } catch (SQLException ignored) {
            }
        }

        /**
         * Each applyVN wrapper forwards to one step on the shared instance, and declares
         * SQLException only when that step does.
         */
        static void applyV75(Migrations m) throws SQLException {
            m.migrateToV75();
        }

        static void applyV74(Migrations m) {
            m.migrateToV74();
        }

        static void applyV73(Migrations m) throws SQLException {
            m.migrateToV73();
        }

        static void applyV72(Migrations m) throws SQLException {
            m.migrateToV72();
        }

        static void applyV71(Migrations m) throws SQLException {
            m.migrateToV71();
        }

        static void applyV70(Migrations m) {
            m.migrateToV70();
        }

        static void applyV69(Migrations m) {
            m.migrateToV69();
        }

        /**
         * Version 68 creates the Feedback table through createFeedbackTable.
         */
        static void applyV68(Migrations m) throws SQLException {
            m.createFeedbackTable();
        }

        static void applyV67(Migrations m) {
            m.migrateToV67();
        }

        static void applyV66(Migrations m) {
            m.migrateToV66();
        }

        static void applyV65(Migrations m) throws SQLException {
            m.migrateToV65();
        }

        static void applyV64(Migrations m) {
            m.migrateToV64();
        }

        static void applyV63(Migrations m) throws SQLException {
            m.migrateToV63();
        }

        static void applyV62(Migrations m) throws SQLException {
            m.migrateToV62();
        }

        static void applyV61(Migrations m) throws SQLException {
            m.migrateToV61();
        }

        static void applyV60(Migrations m) throws SQLException {
            m.migrateToV60();
        }

        static void applyV59(Migrations m) throws SQLException {
            m.migrateToV59();
        }

        static void applyV58(Migrations m) throws SQLException {
            m.migrateToV58();
        }

        static void applyV57(Migrations m) {
            m.migrateToV57();
        }

        static void applyV56(Migrations m) {
            m.migrateToV56();
        }

        static void applyV55(Migrations m) {
            m.migrateToV55();
        }

        static void applyV54(Migrations m) throws SQLException {
            m.migrateToV54();
        }

        static void applyV53(Migrations m) throws SQLException {
            m.migrateToV53();
        }

        static void applyV50(Migrations m) throws SQLException {
            m.migrateToV50();
        }

        /**
         * Version 51 creates the AppState table through loadAppState.
         */
        static void applyV51(Migrations m) throws SQLException {
            m.loadAppState();
        }

        /**
         * The wrappers from 76 on name their parameter migrations but work the same way.
         */
        static void applyV76(Migrations migrations) throws SQLException {
            migrations.migrateToV76();
        }

        static void applyV77(Migrations migrations) {
            migrations.migrateToV77();
        }

        static void applyV78(Migrations migrations) {
            migrations.migrateToV78();
        }

        static void applyV79(Migrations migrations) {
            migrations.migrateToV79();
        }

        static void applyV80(Migrations migrations) {
            migrations.migrateToV80();
        }

        static void applyV81(Migrations migrations) {
            migrations.migrateToV81();
        }

        static void applyV82(Migrations migrations) {
            migrations.migrateToV82();
        }

        static void applyV83(Migrations migrations) {
            migrations.migrateToV83();
        }

        static void applyV84(Migrations migrations) {
            migrations.migrateToV84();
        }

        static void applyV85(Migrations migrations) {
            migrations.migrateToV85();
        }

        static void applyV86(Migrations migrations) {
            migrations.migrateToV86();
        }

        static void applyV87(Migrations migrations) {
            migrations.migrateToV87();
        }


        static void applyV88(Migrations migrations) { migrations.migrateToV88(); }

        static void applyV89(Migrations migrations) { migrations.migrateToV89(); }

        static void applyV90(Migrations migrations) {
            migrations.migrateToV90();
        }

        static void applyV91(Migrations migrations) {
            migrations.migrateToV91();
        }

        static void applyV92(Migrations migrations) {
            migrations.migrateToV92();
        }

        static void applyV93(Migrations migrations) {
            migrations.migrateToV93();
        }

        static void applyV94(Migrations migrations) {
            migrations.migrateToV94();
        }

        static void applyV95(Migrations migrations) {
            migrations.migrateToV95();
        }

        static void applyV96(Migrations migrations) {
            migrations.migrateToV96();
        }

        static void applyV97(Migrations migrations) {
            migrations.migrateToV97();
        }

        static void applyV98(Migrations migrations) {
            migrations.migrateToV98();
        }

        static void applyV99(Migrations migrations) {
            migrations.migrateToV99();
        }

        static void applyV100(Migrations migrations) {
            migrations.migrateToV100();
        }

        private void migrateToV81() {
            try {
                ChangeReasonLogs.brameTorTable.executeRaw("ALTER TABLE visitlog ADD COLUMN markedCompleted INTEGER DEFAULT 0");
            } catch (SQLException ignore) {
            }
        }

        /**
         * Existing visits read markedCompleted 0, and a failed ALTER is dropped. migrateToV81 adds
         * the same column to visitlog.
         */
        private void migrateToV80() {
            try {
                ChangeReasonLogs.brameTorTable.executeRaw("ALTER TABLE visit ADD COLUMN markedCompleted INTEGER DEFAULT 0");
            } catch (SQLException ignore) {
            }
        }

        private void migrateToV82() {
            try {
                ChangeReasonLogs.brameTorTable.executeRaw("ALTER TABLE site ADD COLUMN source_id STRING DEFAULT NULL");
            } catch (SQLException ignored) {
            }
        }

        /**
         * Adds description to trial_index. A failed ALTER, for example on a database without that
         * table, is dropped.
         */
        private void migrateToV83() {
            try {
                ChangeReasonLogs.brameTorTable.executeRaw("ALTER TABLE trial_index ADD COLUMN description STRING DEFAULT NULL");
            } catch (SQLException ignore) {
            }
        }

        /**
         * Calls createTable, not createTableIfNotExists, so an existing table raises an
         * SQLException, which is dropped.
         */
        private void migrateToV84() {
            try {
                TableUtils.createTable(connectionSource, StaffPermission.class);
            } catch (SQLException ignore) {
            }
        }

        /**
         * Three ALTERs share one try, so the first failure skips the ones after it.
         */
        private void migrateToV85() {
            try {
                ChangeReasonLogs.brameTorTable.executeRaw("ALTER TABLE brameTor ADD COLUMN code VARCHAR DEFAULT NULL");
                ChangeReasonLogs.datasetTable.executeRaw("ALTER TABLE dataset ADD COLUMN code VARCHAR DEFAULT NULL");
                ChangeReasonLogs.scheduledVisitTable.executeRaw("ALTER TABLE scheduledVisit ADD COLUMN code VARCHAR DEFAULT NULL");
            } catch (SQLException ignore) {
            }
        }

        private void migrateToV86() {
            // no changes for this version
        }

        private void migrateToV87() {
            try {
                // The NOT NULL default gives every existing brameTor row shouldBeCalculated 0.
                ChangeReasonLogs.brameTorTable.executeRaw("ALTER TABLE brameTor ADD COLUMN shouldBeCalculated SMALLINT NOT NULL DEFAULT 0");
            } catch (SQLException ignore) {
            }
        }

        private void migrateToV88() {
            try {
                ChangeReasonLogs.attributeMetaTable.executeRaw("ALTER TABLE attributeMeta ADD COLUMN code VARCHAR DEFAULT \"\"");
            } catch (SQLException ignore) {
            }
        }

        /**
         * Creates the choice tables first, then links attributeMeta to them. All three calls share
         * one try, so a failure skips the ones after it.
         */
        private void migrateToV89() {
            try {
                TableUtils.createTableIfNotExists(connectionSource, AttributeChoiceList.class);
                TableUtils.createTableIfNotExists(connectionSource, AttributeChoice.class);
                ChangeReasonLogs.attributeMetaTable.executeRaw("ALTER TABLE attributeMeta ADD COLUMN choiceList_id VARCHAR DEFAULT NULL");
            } catch (SQLException ignore) {
            }
        }

        /**
         * createTable throws if the ChangeReasonLog table already exists, and the shared try then
         * skips the ALTER as well. The ALTER's target table is read from
         * commonTable.getTableName().
         */
        private void migrateToV90() {
            try {
                TableUtils.createTable(connectionSource, ChangeReasonLog.class);
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.commonTable.getTableName() +
                        " ADD COLUMN shouldEnforceReasonForEditingObservations SMALLINT DEFAULT 0");
            } catch (SQLException ignore) {
            }
        }

        /**
         * The target table name comes from ddmLimitToTable.getTableName(), and a failed ALTER is
         * dropped.
         */
        private void migrateToV91() {
            try {
                ChangeReasonLogs.ddmLimitToTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.ddmLimitToTable.getTableName() +
                        " ADD COLUMN nameOverride VARCHAR DEFAULT \"\"");
            } catch (SQLException ignore) {
            }
        }

        private void migrateToV92() {
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.commonTable.getTableName() +
                        " ADD COLUMN shouldShowWarningWhenRequiredMeasurementsNotEntered SMALLINT DEFAULT 0");
            } catch (SQLException ignore) {
            }
        }

        private void migrateToV93() {
            try {
                ChangeReasonLogs.siteTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.siteTable.getTableName() +
                        " ADD COLUMN country_id INTEGER DEFAULT NULL");
            } catch (SQLException ignore) {
            }
        }

        /**
         * The statement runs through siteTable but names tenantTable's table, so the tenant table
         * is the one that gains the column.
         */
        private void migrateToV94() {
            try {
                ChangeReasonLogs.siteTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.tenantTable.getTableName() +
                        " ADD COLUMN isCountryAndRegionMandatoryForSite SMALLINT DEFAULT 0");
            } catch (SQLException ignore) {
            }
        }

        /**
         * Copies each traitautosetdefinition row into traitaction, with trigger fixed to
         * 'barcode', type to 'set_value' and additionalPropertiesJson set to NULL, then drops the
         * old table. createTable, the copy and the drop share one try. If traitaction already
         * exists or the source table is absent, the later statements are skipped and the failure
         * is dropped.
         */
        private void migrateToV95() {
            try {
                TableUtils.createTable(connectionSource, TraitAction.class);
                ChangeReasonLogs.traitActionTable.executeRaw("" +
                        "INSERT INTO " +
                        "traitaction " +
                        "(" +
                        "sourceBrameTor_id, " +
                        "targetBrameTor_id, " +
                        "targetMeasurementValue, " +
                        "trial_id, " +
                        "trigger, " +
                        "type, " +
                        "additionalPropertiesJson" +
                        ")\n" +
                        "SELECT " +
                        "sourceBrameTor_id, " +
                        "targetBrameTor_id, " +
                        "targetMeasurementValue, " +
                        "trial_id, " +
                        "'barcode', " +
                        "'set_value', " +
                        "NULL\n" +
                        "FROM traitautosetdefinition"
                );
                ChangeReasonLogs.traitActionTable.executeRaw("DROP TABLE IF EXISTS traitautosetdefinition");
            } catch (SQLException ignore) {
            }
        }

        /**
         * Gives ddmlimitto an _id and rebuilds it with _id NOT NULL UNIQUE. It then adds the
         * trial-limit and treatment tables and a treatment_id column to seven tables, and gives
         * every trial a new version. Everything is in one try, so the first failure skips every
         * statement after it, including the bump.
         */
        private void migrateToV96() {
            try {
                ChangeReasonLogs.ddmLimitToTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.ddmLimitToTable.getTableName() + " ADD COLUMN _id TEXT;");
                // hex(randomblob(16)) gives each existing row 32 uppercase hex characters, so the
                // copy into the new table has a non-null _id for every row.
                ChangeReasonLogs.ddmLimitToTable.executeRaw("UPDATE " + ChangeReasonLogs.ddmLimitToTable.getTableName() + " SET _id = hex(randomblob(16));");
                // SQLite table names ignore case, so new_ddmLimitTo here and new_ddmlimitto below
                // name the same table.
                ChangeReasonLogs.ddmLimitToTable.executeRaw("" +
                        "CREATE TABLE new_ddmLimitTo (" +
                        "datasetDimensionMeta_id  TEXT NOT NULL, " +
                        "dimension_id TEXT NOT NULL, " +
                        "optional INTEGER, " +
                        "nameOverride TEXT, " +
                        "_id TEXT NOT NULL UNIQUE" +
                        ")"
                );
                ChangeReasonLogs.ddmLimitToTable.executeRaw("" +
                        "INSERT INTO new_ddmlimitto (" +
                        "datasetDimensionMeta_id, " +
                        "dimension_id, " +
                        "nameOverride, " +
                        "optional, _id" +
                        ") SELECT " +
                        "datasetDimensionMeta_id, " +
                        "dimension_id, " +
                        "nameOverride, " +
                        "optional, " +
                        "_id FROM ddmlimitto;"
                );
                // The old table is dropped only after the copy, and the rename then puts the new
                // table under the old name.
                ChangeReasonLogs.ddmLimitToTable.executeRaw("DROP TABLE ddmlimitto;");
                ChangeReasonLogs.ddmLimitToTable.executeRaw("ALTER TABLE new_ddmlimitto RENAME TO ddmlimitto;");
                TableUtils.createTableIfNotExists(connectionSource, TrialLimitTo.class);
                TableUtils.createTableIfNotExists(connectionSource, Treatment.class);
                TableUtils.createTableIfNotExists(connectionSource, TreatmentFactor.class);

                // Each target table name comes from its ChangeReasonLogs object, and every
                // existing row starts with a NULL treatment_id.
                ChangeReasonLogs.plotTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.plotTable.getTableName() + " ADD COLUMN treatment_id VARCHAR DEFAULT NULL");
                ChangeReasonLogs.factTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.factTable.getTableName() + " ADD COLUMN treatment_id VARCHAR DEFAULT NULL");
                ChangeReasonLogs.factRankingTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.factRankingTable.getTableName() + " ADD COLUMN treatment_id VARCHAR DEFAULT NULL");
                ChangeReasonLogs.extraTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.extraTable.getTableName() + " ADD COLUMN treatment_id VARCHAR DEFAULT NULL");
                ChangeReasonLogs.visitLogTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.visitLogTable.getTableName() + " ADD COLUMN treatment_id VARCHAR DEFAULT NULL");
                ChangeReasonLogs.factLogTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.factLogTable.getTableName() + " ADD COLUMN treatment_id VARCHAR DEFAULT NULL");
                ChangeReasonLogs.extraLogTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.extraLogTable.getTableName() + " ADD COLUMN treatment_id VARCHAR DEFAULT NULL");
                bumpTrialVersion();
            } catch (SQLException ignore) {
            }
        }

        /**
         * Rebuilds ddmlimitto again, now with _id INTEGER PRIMARY KEY. In SQLite that makes _id an
         * alias of the rowid, so every copied _id must be an integer or the INSERT fails. Because
         * all statements share one try, such a failure skips the drop, the rename and the bump.
         */
        private void migrateToV97() {
            try {
                ChangeReasonLogs.ddmLimitToTable.executeRaw("" +
                        "CREATE TABLE new_ddmLimitTo (" +
                        "datasetDimensionMeta_id  TEXT NOT NULL, " +
                        "dimension_id TEXT NOT NULL, " +
                        "optional INTEGER, " +
                        "nameOverride TEXT, " +
                        "_id INTEGER PRIMARY KEY" +
                        ")"
                );
                ChangeReasonLogs.ddmLimitToTable.executeRaw("" +
                        "INSERT INTO new_ddmlimitto (" +
                        "datasetDimensionMeta_id, " +
                        "dimension_id, " +
                        "nameOverride, " +
                        "optional, _id" +
                        ") SELECT " +
                        "datasetDimensionMeta_id, " +
                        "dimension_id, " +
                        "nameOverride, " +
                        "optional, " +
                        "_id FROM ddmlimitto;"
                );
                ChangeReasonLogs.ddmLimitToTable.executeRaw("DROP TABLE ddmlimitto;");
                ChangeReasonLogs.ddmLimitToTable.executeRaw("ALTER TABLE new_ddmlimitto RENAME TO ddmlimitto;");

                bumpTrialVersion();
            } catch (SQLException ignore) {
            }
        }

        /**
         * Creates the four log tables in this order, skipping any that already exist. Any other
         * failure propagates to the caller.
         */
        private void createLogTables() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, FactLog.class);
            TableUtils.createTableIfNotExists(connectionSource, FactRankingLog.class);
            TableUtils.createTableIfNotExists(connectionSource, ExtraLog.class);
            TableUtils.createTableIfNotExists(connectionSource, VisitLog.class);
        }

        /**
         * Deletes only draft visits whose scheduled visit belongs to a trial in state 'preview'.
         * The subquery joins visit to scheduledVisit and trial, and the outer DELETE removes the
         * matching ids. A failure is dropped.
         */
        private void migrateToV98() {
            try {
                ChangeReasonLogs.visitTable.executeRaw("" +
                        "DELETE FROM visit\n" +
                        "WHERE visit._id in(\n" +
                        "\t\t" +
                        "SELECT\n" +
                        "\t\t\tvisit._id FROM visit\n" +
                        "\t\t\tJOIN scheduledVisit ON scheduledVisit._id = visit.scheduledVisit_id\n" +
                        "\t\t\tJOIN trial ON trial._id = scheduledVisit.trial_id\n" +
                        "\t\tWHERE\n" +
                        "\t\t\ttrial. \"state\" = 'preview'\n" +
                        "\t\t\tAND visit. \"state\" = 'draft'" +
                        ")\n"
                );
            } catch (SQLException ignore) {
            }
        }

        /**
         * Adds code to commonTable's table with an empty-string default. Because of NOT NULL,
         * every existing row holds that default.
         */
        private void migrateToV99() {
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.commonTable.getTableName() +
                        " ADD COLUMN code VARCHAR NOT NULL DEFAULT \"\"");
            } catch (SQLException ignore) {
            }
        }

        private void loadAppState() throws SQLException {
            TableUtils.createTableIfNotExists(connectionSource, AppState.class);
        }

        /**
         * The statement runs through commonTable but names scheduledVisitTable's table. Existing
         * scheduled visits read shouldShowDatePopup 1.
         */
        private void migrateToV100() {
            try {
                ChangeReasonLogs.commonTable.executeRaw("ALTER TABLE " + ChangeReasonLogs.scheduledVisitTable.getTableName() +
                        " ADD COLUMN shouldShowDatePopup SMALLINT NOT NULL DEFAULT 1");
            } catch (SQLException ignore) {
            }
        }

        /**
         * Changes no schema. It sends a fix_invalid_date_migration task event and passes
         * fixInvalidDateValues as a method reference, so the date rewrite runs only if and when
         * sendEvent calls it. Because fixInvalidDateValues drops its own exceptions, none of them
         * reach onUpgrade.
         */
        void migrateToV101() {
            @SuppressWarnings("unchecked")
            AnalyticsEventSink eventSink = (AnalyticsEventSink) KoinJavaComponent.inject(AnalyticsEventSink.class).getValue();
            eventSink.sendEvent(new AnalyticEvent.TaskEvent("fix_invalid_date_migration"), this::fixInvalidDateValues);
        }
    }
}
