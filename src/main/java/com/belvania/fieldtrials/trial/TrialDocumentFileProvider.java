package com.belvania.fieldtrials.trial;

import app.messages.android.ChangeReasonLogs;
import app.messages.android.Logger;

import app.models.TrialDocumentModel;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.media.FileManager;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.models.TrialDocument;

import java.io.File;
import java.sql.SQLException;

public class TrialDocumentFileProvider extends FileProvider {
  private static final String TAG = TrialDocumentFileProvider.class.getCanonicalName();

  public static Uri buildDocumentUri(TrialDocumentModel document) {
    File doc = FileManager.getInstance().documentFile(document.getFilename());
    // Returns null for a missing, absent or zero-length file, so callers must handle a null URI.
    if (doc == null || !doc.exists() || doc.length() == 0) return null;

    Uri uri = FileProvider.getUriForFile(FieldTrialsApplication.getAppContext(), "com.belvania.evrivel.app.trialDocumentFileProvider", doc);

    // add the trial document id as a query param to the generated file uri
    uri = new Uri.Builder()
        .authority(uri.getAuthority())
        .fragment(uri.getFragment())
        .path(uri.getPath())
        .query(uri.getQuery())
        .scheme(uri.getScheme())
        .appendQueryParameter("trialDocumentId", "" + document.getId())
        .build();

    return uri;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // A URI not built by buildDocumentUri has no id, so doc stays null and every column falls back
    // to FileProvider's own values.
    String trialDocumentId = uri.getQueryParameter("trialDocumentId");

    // fetch document and serve with cursor
    TrialDocument doc = null;
    if (trialDocumentId != null) {
      try {
        doc = (TrialDocument) ChangeReasonLogs.trialDocumentDao.queryForId(trialDocumentId);
      } catch (SQLException e) {
        // A failed lookup is logged but not rethrown, so the query still returns the base cursor
        // without the user file name.
        Logger.error(TAG, "error fetching document", e);
      }
    }

    return new TrialDocumentCursor(super.query(uri, projection, selection, selectionArgs, sortOrder), doc);
  }

  /**
   * Wraps the FileProvider cursor and changes only what getString returns for the display-name
   * column.
   */
  private static class TrialDocumentCursor extends CursorWrapper {
    private TrialDocument document;

    public TrialDocumentCursor(Cursor cursor, TrialDocument document) {
      super(cursor);
      this.document = document;
    }

    @Override
    public String getString(int column) {
      int nameColumn = getColumnIndex(OpenableColumns.DISPLAY_NAME);
      // DISPLAY_NAME is replaced only when the document was found and has a non-empty
      // userFileName; otherwise the on-disk name is kept.
      if (nameColumn != -1 && column == nameColumn && document != null && !TextUtils.isEmpty(document.userFileName)) {
        return document.userFileName;
      }

      return super.getString(column);
    }
  }
}
