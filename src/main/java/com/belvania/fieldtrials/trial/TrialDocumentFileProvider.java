/*
 * Serves stored trial document files through a FileProvider while letting receiving apps see each
 * document's user-facing file name. buildDocumentUri turns a document's file into a content URI
 * and tags it with the document id as a query parameter. query later reads that id back, looks the
 * document up in the database and wraps the normal FileProvider cursor so the display-name column
 * reports the user's file name.
 */
package com.belvania.fieldtrials.trial;

import app.models.TrialDocumentModel;
import app.trial3.AppDatabase2;
import app.trial3.TrialDocument2;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.media.FileManager;

import com.belvania.fieldtrials.FieldTrialsApplication;

import org.koin.java.KoinJavaComponent;

import java.io.File;

public class TrialDocumentFileProvider extends FileProvider {
  private static final String TAG = TrialDocumentFileProvider.class.getCanonicalName();

  public static Uri buildDocumentUri(TrialDocumentModel document) {
    File doc = FileManager.getInstance().documentFile(document.getFilename());
    // Returns null for a file that is unresolved, missing on disk or zero bytes long, so callers
    // must check the result before sharing it.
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

    // For a document with id 42 the result is the FileProvider URI with trialDocumentId=42
    // appended to its query.
    return uri;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String trialDocumentId = uri.getQueryParameter("trialDocumentId");

    // fetch document and serve with cursor
    TrialDocument2 doc = null;
    if (trialDocumentId != null) {
      // Scans every stored document; on duplicate ids the last match wins, and with no id
      // parameter or no match doc stays null and names are not replaced.
      for (TrialDocument2 d : KoinJavaComponent.<AppDatabase2>get(AppDatabase2.class).getTrialDocumentQueries().selectAll().executeAsList()) {
        if (trialDocumentId.equals(String.valueOf(d.getId()))) doc = d;
      }
    }

    return new TrialDocumentCursor(super.query(uri, projection, selection, selectionArgs, sortOrder), doc);
  }

  private static class TrialDocumentCursor extends CursorWrapper {
    private TrialDocument2 document;

    public TrialDocumentCursor(Cursor cursor, TrialDocument2 document) {
      super(cursor);
      this.document = document;
    }

    @Override
    public String getString(int column) {
      int nameColumn = getColumnIndex(OpenableColumns.DISPLAY_NAME);
      // Only the DISPLAY_NAME column is swapped, and only when the projection includes it and a
      // non-empty user file name exists; otherwise the file-based name comes through unchanged.
      if (nameColumn != -1 && column == nameColumn && document != null && !TextUtils.isEmpty(document.getUserFileName())) {
        return document.getUserFileName();
      }

      return super.getString(column);
    }
  }
}
