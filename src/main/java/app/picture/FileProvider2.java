/*
 * Declares File lookups for cache, thumbnail and temp names, a Context's directory, and a Uri.
 */
package app.picture;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public interface FileProvider2 {

  File getCacheFile(String name);

  File getDirectory(Context context);

  File getThumbnailFile(String name);

  File getTempFile(String temp);

  File getFileForUri(Context context, Uri uri);

}
