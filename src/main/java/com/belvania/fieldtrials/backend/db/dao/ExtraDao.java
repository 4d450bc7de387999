/*
 * Stores Extra records keyed by UUID; each belongs to a dataset and may reference a fact. It
 * serves the sync and file-upload paths. save stamps, cleans and marks an extra for sync, writes
 * and logs it, then puts its fact back into sync when the fact has no user-given measurement.
 * Trial scoping uses a subquery of the trial's dataset ids, shared by the state updates and the
 * trial queries, which move state from unsynced to 'preparing_for_sync' and then to 'synced'.
 */
package com.belvania.fieldtrials.backend.db.dao;

import androidx.annotation.NonNull;

import com.google.common.collect.Lists;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.DownloadableFile;
import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.RecordLogs;
import com.belvania.fieldtrials.backend.db.models.UploadableFile;
import com.belvania.fieldtrials.sync.SyncStateUtils;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ExtraDao extends BaseDao<Extra, UUID> implements SyncStateSettableEntity {
	public static final String TAG = "ExtraDao";

	public ExtraDao(ConnectionSource cs, Class<Extra> dataClass) throws SQLException {
		super(cs, dataClass);
	}

	/**
	 * An extra with no id was never stored, so there is nothing to mark. Otherwise it is
	 * soft-deleted and written through save, which also refreshes its timestamp and sync state.
	 */
	public void deleteDraft(Extra extra) throws SQLException {
		if (extra.id == null) {
			LogUtils.d(TAG, "not deleting extra, it's not saved yet");
			return;
		}
		extra.setDeleted();
		save(extra, null);
	}

	/**
	 * Always stamps the current time, and a null location keeps the existing one. The record is
	 * written before it is logged by id and before its fact is checked. needsSave is cleared only
	 * at the end, so an exception leaves it set.
	 */
	public Extra save(Extra extra, GeoJSONPoint location) throws SQLException {
		extra.timestamp = new Date();
		if (location != null) {
			extra.setLocation(location);
		}
		extra.clean();
		extra.markNeedsSync();
		LogUtils.i(TAG, "saving extra: " + objectToString(extra));
		createOrUpdate(extra);
		RecordLogs.logExtra(extra.id);
		reSyncRelatedFact(extra);
		extra.needsSave = false;
		return extra;
	}

	private void reSyncRelatedFact(Extra extra) throws SQLException {
		Fact fact = extra.fact;
		if (fact == null) {
			return;
		}
		// Reloads the fact and its dataset and fetches measurement metas before
		// hasNoUserGivenMeasurement is tested; only then is the fact forced back into sync and
		// updated.
		Dao.fact.refresh(fact);
		Dao.dataset.refresh(fact.dataset);
		fact.dataset.fetchMeasurementMetas();
		if (fact.hasNoUserGivenMeasurement()) {
			fact.forceNeedsSync();
			Dao.fact.update(extra.fact);
		}
	}

	/**
	 * Returns the dataset's undeleted extras that have no fact and match every mapped dimension
	 * value exactly. A null value requires the column to be NULL. Results are sorted by timestamp
	 * ascending, and each gets the passed dataset object.
	 */
	public List<Extra> searchExact(Dataset dataset,
	                               List<IdOrDate> dimensionIds) throws SQLException {
		Map<DatasetDimensionMeta, IdOrDate> dimValues = dataset.mapDimensionValues(dimensionIds);

		QueryBuilder<Extra, UUID> query = queryBuilder();
		Where<Extra, UUID> where = query.where();

		// Each eq or isNull call pushes a clause onto the same Where, and where.and(n) combines
		// the last n of them. The count must therefore equal the clauses added: 3 base clauses
		// plus 2 dimensions give and(5).
		List<Where<Extra, UUID>> extraValues = Lists.newArrayList(
				where.eq("deleted", false),
				where.eq("dataset_id", dataset.id),
				where.isNull("fact_id")
		);
		for (DatasetDimensionMeta ddm : dimValues.keySet()) {
			IdOrDate dimValue = dimValues.get(ddm);
			Where<Extra, UUID> dimensionId;
			if (dimValue.isNull()) {
				dimensionId = where.isNull(Extra.getDimensionAttr(ddm));
			} else {
				dimensionId = where.eq(Extra.getDimensionAttr(ddm),
						dimValue.getString());
			}
			extraValues.add(dimensionId);
		}

		where.and(extraValues.size());

		query = query.orderBy("timestamp", true);
		List<Extra> result = query.query();
		for(Extra e :result){
			e.dataset = dataset;
		}
		return result;
	}

	/**
	 * True when SyncStateUtils finds changes by timestamp, or when a synced, undeleted extra
	 * stamped before lastSyncDate still has a file that is not uploaded.
	 */
	public boolean needSync(Date lastSyncDate) throws SQLException {
		if (SyncStateUtils.needSync(this, "timestamp", lastSyncDate)) {
			return true;
		} else if (filesToUploadQuery(false, lastSyncDate).countOf() > 0) {
			return true;
		}
		return false;
	}

	public void queryFileToUpload(List<UploadableFile> files,
	                              boolean includeNotSynced) throws SQLException {
		// Appends to the caller's list rather than replacing it.
		files.addAll(filesToUploadQuery(includeNotSynced, null).query());
	}

	@NonNull
	public ArrayList<UploadableFile> queryFileToUploadForTrial(@NonNull String trialId) throws SQLException {
		Boolean f = false;
		// Unlike filesToUploadQuery, this also excludes empty filenames and does not filter by
		// sync state.
		return new ArrayList<>(whereTrial(trialId)
				.and().eq("fileUploaded", f)
				.and().eq("deleted", f)
				.and().isNotNull("filename")
				.and().not().eq("filename", "")
				.query());
	}

	/**
	 * The base filter keeps extras that are not uploaded, not deleted and have a filename. A
	 * non-null lastSyncDate keeps only extras stamped strictly before it, and includeNotSynced
	 * false keeps only state 'synced'.
	 */
	private Where<Extra, UUID> filesToUploadQuery(boolean includeNotSynced, Date lastSyncDate) throws SQLException {
		Where<Extra, UUID> where = queryBuilder()
				.where()
				.eq("fileUploaded", false)
				.and()
				.eq("deleted", false)
				.and()
				.isNotNull("filename");
		if (lastSyncDate != null) {
			where = where
					.and().lt("timestamp", lastSyncDate);
		}
		if (!includeNotSynced) {
			where = where
					.and()
					.eq("state", "synced");
		}
		return where;
	}

	public List<DownloadableFile> getDownloadableFiles(AbstractModelWithDimensions.ValidRecordFilter filter) throws SQLException {
		int maxOrder = filter.dsDims.maxRequiredOrPlotDDMOrder();
		// Four fixed columns plus dim_0 through dim_maxOrder, so maxOrder 2 gives 7 columns ending
		// with dim_2; only these fields are loaded before the filter drops invalid records.
		String[] columns = new String[maxOrder + 5];
		columns[0] = "dataset_id";
		columns[1] = "filename";
		columns[2] = "timestamp";
		columns[3] = "filePublicURL";
		for (int i = 0; i <= maxOrder; i++) {
			columns[i + 4] = "dim_" + i;
		}
		return Lists.newArrayList(filter.filterValid(Dao.extra.queryBuilder().selectColumns(columns).query(), true));
	}

	@Override
	public void markRecordsToSync(String trialId) throws SQLException {
		// Updates extras in any dataset of the trial, found by a subquery selecting dataset _id by
		// trial_id; rows already 'synced' are skipped.
		QueryBuilder<Dataset, String> datasetSelect = getDao(Dataset.class).queryBuilder();
		datasetSelect.selectColumns("_id").where().eq("trial_id", trialId);
		UpdateBuilder<Extra, UUID> update = updateBuilder();
		update.updateColumnValue("state", "preparing_for_sync");
		update.where().ne("state", "synced").and().in("dataset_id", datasetSelect);
		update.update();
	}

	@Override
	public void markRecordsSynced(String trialId) throws SQLException {
		QueryBuilder<Dataset, String> datasetSelect = getDao(Dataset.class).queryBuilder();
		datasetSelect.selectColumns("_id").where().eq("trial_id", trialId);
		UpdateBuilder<Extra, UUID> update = updateBuilder();
		// also clears updatedAttributes
		update.updateColumnValue("state", "synced").updateColumnValue("updatedAttributes", null);
		// Only rows that markRecordsToSync moved to 'preparing_for_sync' are finalized.
		update.where().eq("state", "preparing_for_sync").and().in("dataset_id", datasetSelect);
		update.update();
	}

	@NonNull
	public List<Extra> fetchForTrial(@NonNull String trialId) throws SQLException {
		// Returns the trial's extras that markRecordsToSync has moved and markRecordsSynced has
		// not yet finalized.
		return whereTrial(trialId)
				.and()
				.eq("state", "preparing_for_sync")
				.query();
	}

	private Where<Extra, UUID> whereTrial(@NonNull String trialId) throws SQLException {
		// Starts a Where already limited to the trial's datasets; callers add further conditions
		// with and().
		QueryBuilder<Dataset, String> datasetSelect = getDao(Dataset.class).queryBuilder();
		datasetSelect.selectColumns("_id").where().eq("trial_id", trialId);
		return queryBuilder()
				.where()
				.in("dataset_id", datasetSelect);
	}

}
