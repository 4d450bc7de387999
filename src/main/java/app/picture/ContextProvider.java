/*
 * Declares a single accessor that supplies an Android Context to callers.
 */
package app.picture;

import android.content.Context;

public interface ContextProvider {

  Context getContext();

}
