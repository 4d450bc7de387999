package com.belvania.fieldtrials.generated.callback;

/**
 * The click callback the data binding compiler generates for the app: a binding that sets a
 * lambda on a view's onClick hands it this listener, which calls back into the binding with the
 * id of the lambda that fired.
 */
public final class OnClickListener implements android.view.View.OnClickListener {
    final Listener mListener;
    final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(android.view.View callbackArg_0) {
        mListener._internalCallbackOnClick(mSourceId, callbackArg_0);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0);
    }
}
