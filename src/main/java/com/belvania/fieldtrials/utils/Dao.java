/*
 * Gathers one DAO per model class into public static fields, so any code can reach a table through
 * Dao.trial, Dao.plot and the rest without holding the helper. The fields start null and are
 * filled only by init, which must run with an open DatabaseOpenHelper before any field is read.
 * Each field keeps the DAO the helper returned until init runs again and overwrites it. Nothing
 * here locks or marks the fields volatile, so a reader on another thread sees them only once
 * something else orders that read after init.
 */
package com.belvania.fieldtrials.utils;

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.dao.AppStateDao;
import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.dao.BaseFactDao;
import com.belvania.fieldtrials.backend.db.dao.BrameTorDao;
import com.belvania.fieldtrials.backend.db.dao.BrameTorPictureDao;
import com.belvania.fieldtrials.backend.db.dao.ChangeReasonLogDao;
import com.belvania.fieldtrials.backend.db.dao.DDMLimitToDao;
import com.belvania.fieldtrials.backend.db.dao.DatasetDao;
import com.belvania.fieldtrials.backend.db.dao.DatasetLinkedEntityDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionMetaDao;
import com.belvania.fieldtrials.backend.db.dao.ExtraDao;
import com.belvania.fieldtrials.backend.db.dao.ExtraLogDao;
import com.belvania.fieldtrials.backend.db.dao.FactDao;
import com.belvania.fieldtrials.backend.db.dao.MMLimitToDao;
import com.belvania.fieldtrials.backend.db.dao.MeasurementChoiceDao;
import com.belvania.fieldtrials.backend.db.dao.MeasurementTypeDao;
import com.belvania.fieldtrials.backend.db.dao.PlotDao;
import com.belvania.fieldtrials.backend.db.dao.ScheduledVisitDao;
import com.belvania.fieldtrials.backend.db.dao.SiteDao;
import com.belvania.fieldtrials.backend.db.dao.StaffPermissionDao;
import com.belvania.fieldtrials.backend.db.dao.TraitActionDao;
import com.belvania.fieldtrials.backend.db.dao.TreatmentDao;
import com.belvania.fieldtrials.backend.db.dao.TreatmentFactorDao;
import com.belvania.fieldtrials.backend.db.dao.TrialDao;
import com.belvania.fieldtrials.backend.db.dao.TrialDocumentDao;
import com.belvania.fieldtrials.backend.db.dao.UnitDao;
import com.belvania.fieldtrials.backend.db.dao.VisitDao;
import com.belvania.fieldtrials.backend.db.dao.VisitLogDao;
import com.belvania.fieldtrials.backend.db.models.AppState;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture;
import com.belvania.fieldtrials.backend.db.models.ChangeReasonLog;
import com.belvania.fieldtrials.backend.db.models.CropVariety;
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
import com.belvania.fieldtrials.backend.db.models.MMLimitTo;
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice;
import com.belvania.fieldtrials.backend.db.models.MeasurementType;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.Site;
import com.belvania.fieldtrials.backend.db.models.StaffPermission;
import com.belvania.fieldtrials.backend.db.models.Tenant;
import com.belvania.fieldtrials.backend.db.models.Treatment;
import com.belvania.fieldtrials.backend.db.models.TreatmentFactor;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.TrialDocument;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.UnitSystem;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.backend.db.models.Visit;
import com.belvania.fieldtrials.backend.db.models.VisitLog;
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction;

import java.sql.SQLException;
import java.util.UUID;

/**
 * The DAOs of the local database, one per table, created once by init from the open helper.
 * "dm" and "ddm" are the dimension metas and their dataset links, "mm" the measurement metas
 * (BrameTor) and "cv" the crop varieties.
 */
public class Dao {
    /**
     * Public and non-final: any caller can read it, and any caller can also replace it, which
     * every other user of Dao then sees.
     */
    public static TrialDao trial;
    public static DatasetDao dataset;
    /**
     * Typed by the generic linked-entity DAO with DatasetDimensionMeta rather than by a DAO class
     * of its own, so only that generic DAO's methods are reachable through it.
     */
    public static DatasetLinkedEntityDao<DatasetDimensionMeta> ddm;
    public static DDMLimitToDao ddmLimitTo;
    public static DimensionMetaDao dm;
    public static DimensionDao dimension;
    public static SiteDao site;
    /**
     * Declared as the plain BaseDao with Void as its second type argument, like unitSystem,
     * feedback, tenant and user further down, none of which has a DAO class of its own here.
     */
    public static BaseDao<CropVariety, Void> cv;
    public static PlotDao plot;
    public static FactDao fact;
    /**
     * factLog, factRanking and factRankingLog share BaseFactDao and differ only in the model type
     * argument, while fact itself has its own FactDao.
     */
    public static BaseFactDao<FactLog> factLog;
    public static BaseFactDao<FactRanking> factRanking;
    public static BaseFactDao<FactRankingLog> factRankingLog;
    public static ExtraDao extra;
    public static ExtraLogDao extraLog;
    public static VisitDao visit;
    public static VisitLogDao visitLog;
    public static ScheduledVisitDao scheduledVisit;
    /**
     * The BrameTor DAO; mmPicture and mmLimitTo below hold the BrameTorPicture and MMLimitTo DAOs
     * under the same mm prefix.
     */
    public static BrameTorDao mm;
    public static BrameTorPictureDao mmPicture;
    public static MMLimitToDao mmLimitTo;
    public static MeasurementTypeDao measurementType;
    public static MeasurementChoiceDao measurementChoice;
    public static UnitDao unit;
    public static BaseDao<UnitSystem, String> unitSystem;
    public static TreatmentDao treatment;
    public static TreatmentFactorDao treatmentFactor;
    public static TraitActionDao traitAction;
    public static ChangeReasonLogDao changeReasonLog;
    public static TrialDocumentDao trialDocument;
    public static StaffPermissionDao permission;
    public static AppStateDao appState;
    /**
     * feedback, tenant and user, like unitSystem, use BaseDao directly, with UUID or String as the
     * second type argument.
     */
    public static BaseDao<Feedback, UUID> feedback;
    public static BaseDao<Tenant, String> tenant;
    public static BaseDao<User, String> user;

    /**
     * Creates every DAO through the helper, which keeps one DAO per model class.
     */
    public static void init(DatabaseOpenHelper helper) throws SQLException {
        // Each getDao call may throw SQLException, which ends init at that line: the fields above
        // keep their new DAOs and the ones below keep their earlier values, null on the first run.
        trial = helper.getDao(Trial.class);
        dataset = helper.getDao(Dataset.class);
        // getDao's result takes the type of the field it fills, here the generic linked-entity
        // DAO, so the helper must build that kind of DAO for DatasetDimensionMeta.
        ddm = helper.getDao(DatasetDimensionMeta.class);
        ddmLimitTo = helper.getDao(DDMLimitTo.class);
        dm = helper.getDao(DimensionMeta.class);
        dimension = helper.getDao(Dimension.class);
        site = helper.getDao(Site.class);
        // The field is declared as the plain BaseDao, so whatever the helper returns for
        // CropVariety is used only through BaseDao's methods.
        cv = helper.getDao(CropVariety.class);
        plot = helper.getDao(Plot.class);
        fact = helper.getDao(Fact.class);
        factLog = helper.getDao(FactLog.class);
        factRanking = helper.getDao(FactRanking.class);
        factRankingLog = helper.getDao(FactRankingLog.class);
        extra = helper.getDao(Extra.class);
        extraLog = helper.getDao(ExtraLog.class);
        visit = helper.getDao(Visit.class);
        visitLog = helper.getDao(VisitLog.class);
        scheduledVisit = helper.getDao(ScheduledVisit.class);
        mm = helper.getDao(BrameTor.class);
        mmPicture = helper.getDao(BrameTorPicture.class);
        mmLimitTo = helper.getDao(MMLimitTo.class);
        measurementType = helper.getDao(MeasurementType.class);
        measurementChoice = helper.getDao(MeasurementChoice.class);
        unit = helper.getDao(Unit.class);
        unitSystem = helper.getDao(UnitSystem.class);
        treatment = helper.getDao(Treatment.class);
        treatmentFactor = helper.getDao(TreatmentFactor.class);
        traitAction = helper.getDao(TraitAction.class);
        changeReasonLog = helper.getDao(ChangeReasonLog.class);
        trialDocument = helper.getDao(TrialDocument.class);
        permission = helper.getDao(StaffPermission.class);
        appState = helper.getDao(AppState.class);
        feedback = helper.getDao(Feedback.class);
        tenant = helper.getDao(Tenant.class);
        // The last assignment: only once it returns are all fields set, so code that runs after a
        // successful init can use any of them.
        user = helper.getDao(User.class);
    }
}
