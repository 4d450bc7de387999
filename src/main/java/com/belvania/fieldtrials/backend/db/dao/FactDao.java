/*
 * Finds which fact files must be uploaded or can be downloaded, and wraps each as an
 * UploadableFile or DownloadableFile. A fact has N_MEASUREMENT_META measurement slots; a slot
 * holds either one plain file or a multi-picture with several items, and uploads are tracked per
 * slot in the mes_uploaded_N columns. Upload queries pick non-deleted facts with at least one slot
 * not uploaded. The download listing pages through non-deleted facts, keeps those the filter
 * accepts, and uses the brametor table to tell multi-picture slots from plain ones.
 */
package com.belvania.fieldtrials.backend.db.dao;

import android.text.TextUtils;
import android.util.Pair;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions;
import com.belvania.fieldtrials.backend.db.models.DownloadableFile;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.backend.db.models.MultiPicture;
import com.belvania.fieldtrials.backend.db.models.UploadableFile;
import app.media.FileManager;
import com.belvania.fieldtrials.sync.SyncStateUtils;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.LogUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class FactDao extends BaseFactDao<Fact> {

	public FactDao(ConnectionSource ds, Class<Fact> daoClass)
			throws SQLException {
		super(ds, daoClass);
	}

	public boolean needSync(Date lastVisit) throws SQLException {
		// Sync is needed when the shared sync-state check says so, or when a synced fact stamped
		// before lastVisit still has a slot not uploaded.
		return SyncStateUtils.needSync(this, "timestamp", lastVisit) || filesToUploadQuery(false, lastVisit).countOf() > 0;
    }

	/**
	 * Appends to fileList instead of returning a list; notYetSynced true drops the state = synced
	 * condition. Per slot, multi-picture candidates come first, and the plain filename is used
	 * only when the slot yields none.
	 */
	public void queryFileToUpload(List<UploadableFile> fileList, boolean notYetSynced) throws SQLException {
		List<Fact> facts = filesToUploadQuery(notYetSynced, null).query();
		for (Fact fact : facts) {
			for (int mm = 0; mm < Fact.N_MEASUREMENT_META; ++mm) {
				if (fact.getUploaded(mm)) {
					continue;
				}

				List<FactMultiUploadableFile> uploadsMultiPicture = FactMultiUploadableFile.fromMultiPictures(fact, mm);
				fileList.addAll(uploadsMultiPicture);

				//fallback to simple files
				if(uploadsMultiPicture.size() == 0 && !TextUtils.isEmpty(fact.getFilename(mm))) {
					fileList.add(new FactUploadableFile(fact, mm));
				}
			}
		}
	}

	/**
	 * Same per-slot expansion as queryFileToUpload, limited to one trial's facts whatever their
	 * sync state.
	 */
	public ArrayList<UploadableFile> queryFileToUploadForTrial(String trialId) throws SQLException {
		Where<Fact, UUID> w = whereTrial(trialId);
		w.eq("deleted", false);
		for (int mm = 0; mm < Fact.N_MEASUREMENT_META; ++mm){
			w.eq(String.format(Locale.US, "mes_uploaded_%d", mm), false);
		}
		w.or(Fact.N_MEASUREMENT_META);
		// and(3) joins the three newest clauses on the where stack: the OR group, the deleted test
		// and the last clause added by whereTrial.
		w.and(3);

		List<Fact> facts = w.query();
		ArrayList<UploadableFile> fileList = new ArrayList<>();
		for (Fact fact : facts) {
			for (int mm = 0; mm < Fact.N_MEASUREMENT_META; ++mm) {
				if (fact.getUploaded(mm)) {
					continue;
				}

				List<FactMultiUploadableFile> uploadsMultiPicture = FactMultiUploadableFile.fromMultiPictures(fact, mm);
				fileList.addAll(uploadsMultiPicture);

				//fallback to simple files
				if(uploadsMultiPicture.size() == 0 && !TextUtils.isEmpty(fact.getFilename(mm))) {
					fileList.add(new FactUploadableFile(fact, mm));
				}
			}
		}

		return fileList;
	}

	/**
	 * Builds deleted = false, optionally state = synced and timestamp < fromWhenToFilter, then an
	 * OR over every mes_uploaded_N = false. totalWhere counts the plain clauses, or(N) collapses
	 * the slot tests into one, and +1 counts that group. Example: notYetSynced false with a date
	 * gives deleted, state, timestamp and the OR, so and(4).
	 */
	private Where<Fact, UUID> filesToUploadQuery(boolean notYetSynced, Date fromWhenToFilter) throws SQLException {
        Where<Fact, UUID> queryUploads = this.queryBuilder().where();
        queryUploads.eq("deleted", false);

        int totalWhere = 1;
        if(!notYetSynced){
            queryUploads.eq("state", "synced");
            ++totalWhere;
        }

        if (fromWhenToFilter != null){
        	queryUploads.lt("timestamp", fromWhenToFilter);
        	++totalWhere;
		}

        for (int mm = 0; mm < Fact.N_MEASUREMENT_META; ++mm){
            queryUploads.eq(String.format(Locale.US, "mes_uploaded_%d", mm), false);
        }
        queryUploads.or(Fact.N_MEASUREMENT_META);

        queryUploads.and(totalWhere+1);
        return queryUploads;
    }

	public static class FactUploadableFile implements UploadableFile {

		public final Fact fact;
		public final int mmInternalOrder;
		FactUploadableFile(Fact fact, int mmInternalOrder) {
			this.fact = fact;
			this.mmInternalOrder = mmInternalOrder;
		}

		@Override
		public String getFileName() {
			return fact.getFilename(mmInternalOrder);
		}

		@Override
		public File getFile() {
			// The name is looked up as a picture first; when that gives null, the document
			// lookup's result is returned.
			File f = FileManager.getInstance().existingPictureFile(getFileName());
			if (f == null){
				f = FileManager.getInstance().existingDocumentFile(getFileName());
			}
			return f;
		}

		@Override
		public void markUploaded()  throws SQLException {
			// Sets the slot flag on the in-memory fact and saves the whole fact through the
			// application's FactDao.
			FactDao dao = (FactDao) ((FieldTrialsApplication)FieldTrialsApplication.getInstance()).getDB().getDao(Fact.class);
            fact.setUploaded(mmInternalOrder, true);
            dao.update(fact);
        }
	}

	static public class FactMultiUploadableFile implements UploadableFile {

		public final Fact fact;
		public final int mmInternalOrder;
		public final MultiPicture.MultiPictureItem picture;
		/**
		 * Candidate item ids shared by every wrapper built for the same fact slot.
		 */
		private final Set<String> toUpload;

		private FactMultiUploadableFile(Set<String> setToUpload, Fact fact, int mmInternalOrder, MultiPicture.MultiPictureItem picture) {
			this.toUpload = setToUpload;
			this.fact = fact;
			this.mmInternalOrder = mmInternalOrder;
			this.picture = picture;
		}

		/**
		 * One wrapper per upload candidate, all sharing one id set; with no multi-picture the
		 * empty list makes callers fall back to the plain filename.
		 */
		static List<FactMultiUploadableFile> fromMultiPictures(final Fact fact, int mmInternalOrder) {
			MultiPicture multiPicture = fact.getMultiPicture(mmInternalOrder);
			if (multiPicture == null) {
				return new ArrayList<>();
			}

			Set<String> setToUpload = new HashSet<>();
			for (MultiPicture.MultiPictureItem item : multiPicture.uploadCandidates()) {
				setToUpload.add(item.id);
			}

			return Lists.newArrayList(Iterables.transform(multiPicture.uploadCandidates(),
					item -> new FactMultiUploadableFile(setToUpload, fact, mmInternalOrder, item)));
		}

		@Override
		public String getFileName() {
			return picture.name;
		}

		@Override
		public File getFile() {
			return FileManager.getInstance().existingPictureFile(picture.name);
		}

		@Override
		public void markUploaded() throws SQLException {
			// The slot is flagged only when the last shared id is removed. Example: with three
			// candidates the set goes 3 → 2 → 1, and the third call empties it and updates the
			// fact.
			toUpload.remove(picture.id);
			if (toUpload.size() == 0) {
				fact.setUploaded(mmInternalOrder, true);
				Dao.fact.update(fact);
			}
		}
	}
	
	private static class FactDownloadableFile implements DownloadableFile {
		private final Fact fact;
		private final int mmInternalOrder;

		FactDownloadableFile(Fact fact, int mmInternalOrder) {
			this.fact = fact;
			this.mmInternalOrder = mmInternalOrder;
		}

		@Override
		public String getFileName() {
			return fact.getFilename(mmInternalOrder);
		}

		@Override
		public Date getLastModified() {
			return fact.timestamp;
		}

		@Override
		public File getOutputFile() {
			return fact.getOutputFile(mmInternalOrder);
		}

		@Override
		public String getFilePublicURL() {
			return fact.getFilePublicURL(mmInternalOrder);
		}
	}

	private static class FactMultiDownloadableFile implements DownloadableFile {

		private final Fact fact;
		private final File outputFile;
		private final String url;

		private FactMultiDownloadableFile(Fact fact, File outputFile, String url) {
			this.fact = fact;
			this.outputFile = outputFile;
			this.url = url;
		}

		@Override
		public String getFileName() {
			return outputFile.getName();
		}

		@Override
		public Date getLastModified() {
			return fact.timestamp;
		}

		@Override
		public File getOutputFile() {
			return outputFile;
		}

		@Override
		public String getFilePublicURL() {
			return url;
		}

		/**
		 * Lazy view over items with both created and url set, each with its own output file and
		 * URL; without a multi-picture it returns an empty list.
		 */
		static Iterable<FactMultiDownloadableFile> fromMultiPictures(final Fact fact, int mmInternalOrder) {
			MultiPicture multiPicture = fact.getMultiPicture(mmInternalOrder);
			if (multiPicture != null) {
				return Iterables.transform(
						Iterables.filter(multiPicture.items, i -> i.created != null && i.url != null),
						item -> new FactMultiDownloadableFile(fact, item.getOutputFile(), item.url));
			} else {
				return new ArrayList<>();
			}
		}
	}

	public List<DownloadableFile> getDownloadableFiles(AbstractModelWithDimensions.ValidRecordFilter filter) throws SQLException {
		LogUtils.d("FactDao", "Getting fact-related downloadable files.");
		// Array size follows the largest internal order in brametor and the highest
		// required-or-plot dimension order. Example: orders 2 and 1 give 2 + 3·2 + 2 = 10 columns.
		final int maxMMInternalOrder = maxMMOrder();
		int maxPlotOrReqDDMOrder = filter.dsDims.maxRequiredOrPlotDDMOrder();


		final String[] columns = new String[
				1 + 1 + //ds and timestamp
				(maxMMInternalOrder + 1) * 2 + //mes filename and fileurl
						(maxPlotOrReqDDMOrder + 1)]; // dim

		int c = 0;

		columns[c++] = "dataset_id";
		columns[c++] = "timestamp";

		for (int orderItr = 0; orderItr <= maxMMInternalOrder; ++orderItr) {
			columns[c++] = "mes_" + orderItr;
		}

		for (int orderItr = 0; orderItr <= maxMMInternalOrder; ++orderItr) {
			columns[c++] = "mes_file_url_" + orderItr;
		}

		for (int orderItr = 0; orderItr <= maxPlotOrReqDDMOrder; ++orderItr) {
			columns[c++] = "dim_" + orderItr;
		}

		Set<Pair<String, Integer>> multiPictureMM = getMultiPictureMM();

		//instead of loading them all, load in pages of 900
		long total = queryBuilder()
				.selectColumns(columns)
				.where().eq("deleted", false)
				.countOf();

		LogUtils.d("FactDao", "Fact count to query: " + total);
		List<DownloadableFile> facts = new ArrayList<>();
		// Pages of 900 rows, up to total / 900 inclusive: 1800 facts read offsets 0, 900 and 1800,
		// the last page empty. Each page passes through filter.filterValid first.
		for(long offset = 0; offset <= total / 900; ++offset) {
			for (Fact fact : filter.filterValid(queryBuilder()
					.limit(900L)
					.offset(offset * 900L)
					.selectColumns(columns)
					.where().eq("deleted", false)
					.query(), false)) {
				for (int mm = 0; mm <= maxMMInternalOrder; ++mm) {
					// Multi-picture slots of the fact's dataset give one file per downloadable
					// item; others give one file only when both public URL and filename are
					// non-empty.
					if (multiPictureMM.contains(new Pair<>(fact.dataset.id, mm))) {
						for (FactMultiDownloadableFile mf : FactMultiDownloadableFile.fromMultiPictures(fact, mm)) {
							facts.add(mf);
						}
					} else {
						if (!TextUtils.isEmpty(fact.getFilePublicURL(mm)) && !TextUtils.isEmpty(fact.getFilename(mm))) {
							facts.add(new FactDownloadableFile(fact, mm));
						}
					}
				}
			}
		}

		LogUtils.d("FactDao", "Facts queried, file count: " + facts.size());

		return facts;
	}

	/**
	 * Pairs of dataset id and internal order for each multi-picture BrameTor, parsed in base 10.
	 */
	private Set<Pair<String, Integer>> getMultiPictureMM() throws SQLException {
		Set<Pair<String, Integer>> m = new HashSet<>();

		GenericRawResults<String[]> res = Dao.mm.queryRaw("SELECT " +
						"    mm.dataset_id," +
						"    mm.internalOrder " +
						"FROM " +
						"    brametor mm " +
						"WHERE " +
						"    mm.type = ?",
				BrameTorType.MULTI_PICTURES.getStringValue());

		for (String[] s : res) {
			m.add(new Pair<>(s[0], Integer.parseInt(s[1], 10)));
		}

		return m;
	}

	private static int maxMMOrder() throws SQLException {
		// An empty brametor table returns 0, so slot 0 is still queried.
		String res = Dao.mm.queryRaw("SELECT MAX(internalOrder) FROM brametor").getFirstResult()[0];
		return res == null? 0 : Integer.parseInt(res, 10);
	}
}
