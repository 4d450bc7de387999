package com.belvania.fieldtrials.measurement;

import android.text.TextUtils;

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.dao.ExtraDao;
import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.utils.LogUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Holds the extras of one measurement. Subclasses supply new placeholder extras through
 * instantiateNewExtra.
 */
public abstract class ExtrasContainer {

    private static final String TAG = "ExtrasContainer";
    public List<Extra> extras;

    /**
     * Returns the extra with a non-empty comment and the latest timestamp. On equal timestamps the
     * earlier one in the list wins, because after() is strict. Without any comment it returns the
     * first extra; with a null or empty list, null.
     */
    public Extra getCommentExtra() {
        Extra result = null;
        if (extras != null && extras.size() != 0) {
            // pick the latest extra that has a comment (if there is one)
            Date lastPlaceholder = null;
            for (Extra extra : extras) {
                if (TextUtils.isEmpty(extra.getComment())) {
                    // cannot pick an extra without a comment
                    continue;
                }
                if (lastPlaceholder != null && !extra.timestamp.after(lastPlaceholder)) {
                    continue;
                }
                lastPlaceholder = extra.timestamp;
                result = extra;
            }
            if (result == null) {
                result = extras.get(0);
            }
        }
        return result;
    }

    /**
     * extras must not be null. Returns the first locally created extra without a file. Otherwise
     * it appends a new one, which later calls reuse until it gets a file.
     */
    public Extra getForNewPhoto() {
        // find a placeholder that was created locally and has no file attached
        for (Extra extra : extras) {
            if (!extra.createdLocally || extra.getFile() != null) {
                // is not a placeholder
                continue;
            }
            return extra;
        }
        // if none found, make a new placeholder
        Extra newPlaceholder = this.instantiateNewExtra();
        extras.add(newPlaceholder);
        return newPlaceholder;
    }

    protected abstract Extra instantiateNewExtra();

    /**
     * Delete the specified extra from the database
     *
     * @return true if the extra was deleted or emptied.
     */
    public boolean deleteExtra(DatabaseOpenHelper db, String extraId, SaveExtra saveExtra) {
        boolean deleted = false;
        // Worked out before anything changes, so the comment holder is judged on the full list.
        Extra commentExtra = getCommentExtra(); // the extra that contains the comment
        for (Extra extra : extras) {
            // extraId must not be null. Extras without an id never match.
            if (extra.getId() == null || !extraId.equals(extra.getId().toString())) {
                // wrong extra to delete
                continue;
            }

            // The comment extra and a sole remaining extra are never removed, so the comment
            // survives and the list never becomes empty.
            if (extra == commentExtra || extras.size() == 1) {
                // keep the extra, only drop its file
                LogUtils.i(TAG, "removing filename from extra");
                extra.setFileName(null);
                saveExtra.saveExtra(extra);
            } else {
                LogUtils.i(TAG, "marking extra as deleted");
                // Removing inside the for-each is only safe because the loop breaks right after.
                // Another iteration would throw ConcurrentModificationException.
                extras.remove(extra);
                deleteExtraFromDB(db, extra);
            }
            deleted = true;
            break;
        }
        return deleted;
    }

    private void deleteExtraFromDB(DatabaseOpenHelper db, Extra extra) {
        try {
        final ExtraDao extraDao = (ExtraDao) db.getDao(Extra.class);
            // The delete runs asynchronously. The in-memory list is already updated when this
            // method returns.
            extraDao.inTransactionAsync(() -> {
                extraDao.deleteDraft(extra);
                return null;
            }, null);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public interface SaveExtra {
        void saveExtra(Extra extra);
    }
}
