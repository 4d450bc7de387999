/*
 * Lists the callbacks that DeferredLifecycle forwards to, or replays on, the object that ends up
 * doing the lifecycle work.
 */
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface LifecycleDelegate {

    void onCreate(Bundle savedInstanceState);

    /**
     * The returned view is added to the FrameLayout from onCreateView2, after that container's
     * existing children are removed.
     */
    View onCreateView(LayoutInflater layoutInflater,
            ViewGroup viewGroup,
            Bundle savedInstanceState);

    void onInflate(Activity activity,
            Bundle bundle,
            Bundle savedInstanceState);

    void onLowMemory();

    void onDestroy();

    void onDestroyView();

    void onPause();

    void onResume();

    void onSaveInstanceState(Bundle outState);

    void onStart();

    void onStop();
}
