/*
 * Finds Fact rows that still have file slots to upload and wraps each pending file as an
 * UploadableFile. A fact has 80 numbered slots, each with a mes_uploaded_N flag column, and the
 * queries select non-deleted facts where any flag is false. The slot walks produce one
 * MultiPictureUploadable per upload candidate of a multi-picture slot, or one
 * FactPictureUploadable for a plain filename. Each wrapper's markUploaded sets its slot's flag and
 * saves the fact. Once every slot is flagged, the fact no longer matches the upload queries.
 */
package app.db.dao;

import app.media.FileManager;
import app.messages.android.ChangeReasonLogs;
import app.sync.core.SyncStates;

import android.text.TextUtils;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.MultiPicture;
import com.belvania.fieldtrials.backend.db.models.MultiPicture.MultiPictureItem;
import com.belvania.fieldtrials.backend.db.models.UploadableFile;

import util.CollectionUtils;
import util.ListUtils;

import lombok.SneakyThrows;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FactDao extends AbstractFactDao {

    /**
     * Stands for the single file of slot i of a fact. The index is needed both to read the
     * filename and to set that slot's uploaded flag.
     */
    public static class FactPictureUploadable implements UploadableFile {
        public final Fact fact;
        public final int i;

        FactPictureUploadable(Fact fact, int i) {
            this.fact = fact;
            this.i = i;
        }

        @Override
        public File getFile() {
            FileManager instance = FileManager.getInstance();
            File existingPictureFile = instance.existingPictureFile(getFileName());
            // The same name is looked up in the picture, then document, then video folders. If the
            // first two find nothing, the video lookup's result is returned as is.
            if (existingPictureFile == null) {
                existingPictureFile = instance.existingDocumentFile(getFileName());
            }
            if (existingPictureFile == null) {
                return instance.existingVideoFile(getFileName());
            }
            return existingPictureFile;
        }

        @Override
        public String getFileName() {
            return fact.getFilename(i);
        }

        @Override
        public void markUploaded() {
            // The DAO is fetched through the application context each time this is called. The
            // cast assumes the database helper registers a FactDao for Fact.
            FactDao factDao = (FactDao) ((FieldTrialsApplication) FieldTrialsApplication.getAppContext()).getDatabaseHelper().getDao(Fact.class);
            fact.setUploaded(i, true);
            factDao.update(fact);
        }
    }

    public static class MultiPictureUploadable implements UploadableFile {

        /**
         * Holds the ids still waiting in this slot. One set instance is shared by every wrapper
         * created for the slot, so it counts uploads across all of them.
         */
        private final Set remainingPictureIds;
        public final Fact fact;
        public final int i;
        public final MultiPictureItem item;

        static List collectPictureUploads(Fact fact, int index) {
            MultiPicture multiPicture = fact.getMultiPicture(index);
            // A slot with no multi-picture yields an empty list, which tells callers to fall back
            // to the slot's plain filename.
            if (multiPicture == null) {
                return new ArrayList();
            }
            // One set is built per slot and handed to all of that slot's wrappers. Candidates that
            // share an id count only once.
            HashSet hashSet = new HashSet();
            for (MultiPictureItem candidate : multiPicture.uploadCandidates()) {
                hashSet.add(candidate.id);
            }
            return ListUtils.toList(CollectionUtils.map(multiPicture.uploadCandidates(),
                    item -> new MultiPictureUploadable(hashSet, fact, index, (MultiPictureItem) item)));
        }

        private MultiPictureUploadable(Set set, Fact fact, int i2, MultiPictureItem multiPictureItem) {
            this.remainingPictureIds = set;
            this.fact = fact;
            this.i = i2;
            this.item = multiPictureItem;
        }

        @Override
        public File getFile() {
            return FileManager.getInstance().existingPictureFile(item.name);
        }

        @Override
        public String getFileName() {
            return item.name;
        }

        // The slot counts as uploaded once every picture of the multi-picture is uploaded.
        @Override
        public void markUploaded() {
            // With three candidates the set shrinks 3, 2, 1, 0, so only the third call flags the
            // slot and writes the fact.
            remainingPictureIds.remove(item.id);
            if (remainingPictureIds.size() == 0) {
                fact.setUploaded(i, true);
                ChangeReasonLogs.factDao.update(fact);
            }
        }
    }

    public FactDao(ConnectionSource connectionSource, Class<Fact> cls) throws SQLException {
        super(connectionSource, cls);
    }

    /**
     * Builds clauses on ORMLite's Where stack and counts them in i, so that the final and() joins
     * exactly those clauses. deleted=false is always one; z=false adds state=synced; a date adds
     * timestamp<date. The 80 slot checks are folded by or(80) into one clause, hence and(i + 1).
     * Example: z=false with a date gives i=3 and and(4) over deleted, state, timestamp and the OR
     * group. z=true with no date gives i=1 and and(2).
     */
    @SneakyThrows
    private Where buildUploadQuery(boolean z, Date date) {
        Where where = queryBuilder().where();
        where.eq("deleted", (Boolean) false);
        int i = 1;
        if (!z) {
            where.eq("state", "synced");
            i = 2;
        }
        if (date != null) {
            where.lt("timestamp", date);
            i++;
        }
        // The count 80 here, in or(80) and in the slot loops below must stay equal, because or()
        // consumes exactly that many clauses from the stack.
        for (int i2 = 0; i2 < 80; i2++) {
            where.eq(String.format(Locale.US, "mes_uploaded_%d", i2), false);
        }
        where.or(80);
        where.and(i + 1);
        return where;
    }

    /**
     * Returns true when SyncStates reports unsynced changes since the date, or when a synced,
     * non-deleted fact older than the date still has an unflagged slot. The count query runs only
     * when the first check is false.
     */
    public boolean hasPendingUploads(Date date) throws SQLException {
        return SyncStates.hasUnsyncedSince(this, "timestamp", date) || buildUploadQuery(false, date).countOf() > 0;
    }

    @SneakyThrows
    public void collectUploadables(List list, boolean z) {
        for (Fact fact : (List<Fact>) buildUploadQuery(z, null).query()) {
            for (int i = 0; i < 80; i++) {
                if (!fact.getUploaded(i)) {
                    List collectPictureUploads = MultiPictureUploadable.collectPictureUploads(fact, i);
                    list.addAll(collectPictureUploads);
                    if (collectPictureUploads.size() == 0 && !TextUtils.isEmpty(fact.getFilename(i))) {
                        list.add(new FactPictureUploadable(fact, i));
                    }
                }
            }
        }
    }

    /**
     * Performs the same slot walk as collectUploadables, but over the facts selected by
     * pendingDatasetsQuery for the given string, and returns the wrappers in a new list.
     */
    @SneakyThrows
    public ArrayList findUploadables(String str) {
        Where pendingDatasetsQuery = pendingDatasetsQuery(str);
        pendingDatasetsQuery.eq("deleted", (Boolean) false);
        for (int i = 0; i < 80; i++) {
            pendingDatasetsQuery.eq(String.format(Locale.US, "mes_uploaded_%d", i), false);
        }
        pendingDatasetsQuery.or(80);
        // and(3) joins the last three clauses on the stack: the OR group, deleted=false, and one
        // more. This requires pendingDatasetsQuery to leave exactly one clause pending on the
        // Where.
        pendingDatasetsQuery.and(3);
        List<Fact> query = pendingDatasetsQuery.query();
        ArrayList arrayList = new ArrayList();
        for (Fact fact : query) {
            for (int i2 = 0; i2 < 80; i2++) {
                if (!fact.getUploaded(i2)) {
                    List collectPictureUploads = MultiPictureUploadable.collectPictureUploads(fact, i2);
                    arrayList.addAll(collectPictureUploads);
                    if (collectPictureUploads.size() == 0 && !TextUtils.isEmpty(fact.getFilename(i2))) {
                        arrayList.add(new FactPictureUploadable(fact, i2));
                    }
                }
            }
        }
        return arrayList;
    }
}
