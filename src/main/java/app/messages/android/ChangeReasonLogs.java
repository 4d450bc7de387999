/*
 * Exposes one set of database access objects under several static names, so callers can use
 * whichever alias they expect. init first runs the parent registry's own init, then copies its
 * inherited fields into these names. Four names are fetched directly from the helper instead.
 * Every field stays null until init has run, and calling init again reassigns them all.
 */
package app.messages.android;

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.dao.AttributeMetaDao;
import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.dao.BaseFactDao;
import com.belvania.fieldtrials.backend.db.dao.BrameTorDao;
import com.belvania.fieldtrials.backend.db.dao.DDMLimitToDao;
import com.belvania.fieldtrials.backend.db.dao.DatasetDao;
import com.belvania.fieldtrials.backend.db.dao.DatasetLinkedEntityDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionMetaDao;
import com.belvania.fieldtrials.backend.db.dao.ExtraDao;
import com.belvania.fieldtrials.backend.db.dao.ExtraLogDao;
import com.belvania.fieldtrials.backend.db.dao.FactDao;
import com.belvania.fieldtrials.backend.db.dao.PlotDao;
import com.belvania.fieldtrials.backend.db.dao.ScheduledVisitDao;
import com.belvania.fieldtrials.backend.db.dao.ScheduledVisitObservationDao;
import com.belvania.fieldtrials.backend.db.dao.SiteDao;
import com.belvania.fieldtrials.backend.db.dao.TraitActionDao;
import com.belvania.fieldtrials.backend.db.dao.TrialDao;
import com.belvania.fieldtrials.backend.db.dao.TrialDocumentDao;
import com.belvania.fieldtrials.backend.db.dao.VisitDao;
import com.belvania.fieldtrials.backend.db.dao.VisitLogDao;
import com.belvania.fieldtrials.backend.db.models.AttributeMeta;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Feedback;
import com.belvania.fieldtrials.backend.db.models.FactLog;
import com.belvania.fieldtrials.backend.db.models.FactRanking;
import com.belvania.fieldtrials.backend.db.models.Partner;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation;
import com.belvania.fieldtrials.backend.db.models.Tenant;
import com.belvania.fieldtrials.backend.db.models.TrialCustomer;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.utils.Dao;

import java.sql.SQLException;
import java.util.UUID;

/**
 * The DAO registry {@link Dao} under the names that the database helper's migrations, the models
 * and the sync readers use. init fills the registry and then these names, which hold the same DAO
 * objects.
 */
public class ChangeReasonLogs extends Dao {
    /**
     * commonTable, trialDao and db hold the same object, so a change through one name is seen
     * through the others.
     */
    public static TrialDao commonTable;
    public static TrialDao trialDao;
    public static TrialDao db;
    /**
     * datasetTable and datasetDao share one object, as do plotTable/plotDao and factTable/factDao.
     */
    public static DatasetDao datasetTable;
    public static DatasetDao datasetDao;
    public static DatasetLinkedEntityDao<DatasetDimensionMeta> datasetDimensionMetaTable;
    public static DDMLimitToDao ddmLimitToTable;
    public static DimensionMetaDao dimensionMetaDao;
    /**
     * Not copied from the parent registry: init asks the helper for it by model class.
     */
    public static AttributeMetaDao attributeMetaTable;
    public static SiteDao siteTable;
    public static PlotDao plotTable;
    public static PlotDao plotDao;
    public static FactDao factTable;
    public static FactDao factDao;
    public static BaseFactDao<FactLog> factLogTable;
    public static BaseFactDao<FactRanking> factRankingTable;
    public static ExtraDao extraTable;
    public static ExtraLogDao extraLogTable;
    public static VisitDao visitTable;
    public static VisitLogDao visitLogTable;
    public static ScheduledVisitDao scheduledVisitTable;
    public static BrameTorDao brameTorTable;
    public static TraitActionDao traitActionTable;
    public static BaseDao<Tenant, String> tenantTable;
    public static BaseDao<User, String> userDao;
    /**
     * These repeat earlier names: siteDao, visitDao, visitLogDao and scheduledVisitDao hold the
     * same objects as siteTable, visitTable, visitLogTable and scheduledVisitTable.
     */
    public static SiteDao siteDao;
    public static VisitDao visitDao;
    public static VisitLogDao visitLogDao;
    public static ScheduledVisitDao scheduledVisitDao;
    /**
     * Like attributeMetaTable, this one and the last two fields come from the helper, not from the
     * parent registry.
     */
    public static ScheduledVisitObservationDao scheduledVisitObservationDao;
    public static TrialDocumentDao trialDocumentDao;
    public static BaseDao<Feedback, UUID> feedbackDao;
    public static BaseDao<Partner, String> partnerDao;
    /**
     * The key type is Void, so lookups by id have no usable key type for this table.
     */
    public static BaseDao<TrialCustomer, Void> trialCustomerDao;

    /**
     * An SQLException from Dao.init or from a getDao call ends init early and leaves the later
     * names unassigned. Names set before the failure keep their new values.
     */
    public static void init(DatabaseOpenHelper helper) throws SQLException {
        // Must run first: the assignments below read the inherited fields at this moment and copy
        // those references. Reordering would copy whatever the fields held before, null on the
        // first call.
        Dao.init(helper);
        commonTable = trial;
        trialDao = trial;
        db = trial;
        datasetTable = dataset;
        datasetDao = dataset;
        datasetDimensionMetaTable = ddm;
        ddmLimitToTable = ddmLimitTo;
        dimensionMetaDao = dm;
        // The only field between copied ones that needs its own DAO lookup, and so can throw here.
        attributeMetaTable = helper.getDao(AttributeMeta.class);
        siteTable = site;
        plotTable = plot;
        plotDao = plot;
        factTable = fact;
        factDao = fact;
        factLogTable = factLog;
        factRankingTable = factRanking;
        extraTable = extra;
        extraLogTable = extraLog;
        visitTable = visit;
        visitLogTable = visitLog;
        scheduledVisitTable = scheduledVisit;
        brameTorTable = mm;
        traitActionTable = traitAction;
        tenantTable = tenant;
        userDao = user;
        siteDao = site;
        visitDao = visit;
        visitLogDao = visitLog;
        scheduledVisitDao = scheduledVisit;
        scheduledVisitObservationDao = helper.getDao(ScheduledVisitObservation.class);
        trialDocumentDao = trialDocument;
        feedbackDao = feedback;
        partnerDao = helper.getDao(Partner.class);
        // This last lookup can throw after every other name is already assigned.
        trialCustomerDao = helper.getDao(TrialCustomer.class);
    }
}
