/*
 * Serves trial document files through the platform FileProvider and takes the shared display name
 * from the document record instead of the file on disk. getUriForDocument builds a content URI for
 * a document's output file and adds the document id as a query parameter. When another app queries
 * that URI, query() reads the id back, loads the TrialDocument and wraps the provider's cursor so
 * the display-name column returns the user's file name. A failed lookup is logged and the
 * provider's own name is used.
 */
package com.belvania.fieldtrials.trials;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.models.TrialDocument;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.LogUtils;

import java.io.File;
import java.sql.SQLException;

public class TrialDocumentFileProvider extends FileProvider {
    private final static String TAG = TrialDocumentFileProvider.class.getCanonicalName();
    private static final String DOC_ID_PARAM = "trialDocumentId";

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The id comes from the parameter added by getUriForDocument; without it doc stays null
        // and the wrapper passes every value through.
        String trialDocumentId = uri.getQueryParameter(DOC_ID_PARAM);
        TrialDocument doc = null;
        if (trialDocumentId != null) {
            try {
                doc = Dao.trialDocument.queryForId(trialDocumentId);
            } catch (SQLException e) {
                LogUtils.e(TAG, "error fetching document", e);
            }
        }
        return new NameWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder), doc);
    }

    public static Uri getUriForDocument(TrialDocument doc) {
        File file = doc.getOutputFile();
        // Missing or zero-byte files get no URI, so callers receive null instead of a link to
        // empty content.
        if (file == null || !file.exists() || file.length() == 0)
            return null;

        Uri uri = FileProvider.getUriForFile(FieldTrialsApplication.getInstance(),
                "com.belvania.evrivel.app.trialDocumentFileProvider", file);

        // The URI is rebuilt from the provider's scheme, authority, path, query and fragment so
        // the document id can be appended as one more query parameter.
        return new Uri.Builder()
                .authority(uri.getAuthority())
                .fragment(uri.getFragment())
                .path(uri.getPath())
                .query(uri.getQuery())
                .scheme(uri.getScheme())
                .appendQueryParameter(DOC_ID_PARAM, doc.id)
                .build();
    }

    /**
     * Only the DISPLAY_NAME column is replaced; every other column, and that column too when there
     * is no document or its user file name is empty, comes from the wrapped cursor.
     */
    private static class NameWrapper extends CursorWrapper {
        private TrialDocument doc;

        public NameWrapper(Cursor cursor, TrialDocument doc) {
            super(cursor);
            this.doc = doc;
        }

        @Override
        public String getString(int columnIndex) {
            // Looked up on each call because the projection may leave out DISPLAY_NAME, in which
            // case the index is -1 and nothing is replaced.
            int displayName = getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (displayName != -1 && columnIndex == displayName && doc != null && !TextUtils.isEmpty(doc.userFileName))
                return doc.userFileName;
            return super.getString(columnIndex);
        }
    }
}
