/*
 * Declares loading a Bitmap from a file given by its string name.
 */
package app.picture;

import android.graphics.Bitmap;

public interface BitmapLoader {

  Bitmap loadBitmap(String file);

}
