/*
 * Keeps the feedback text in a FeedbackModel and drives a FeedbackView held by weak reference.
 * Each text edit updates the model and re-renders the view. Send saves the model, which skips
 * blank text, and then goes back through the router.
 */
package com.belvania.fieldtrials.feedback;

import android.content.Context;
import android.view.View;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;

import java.lang.ref.WeakReference;

public class FeedbackPresenter implements RouterPresenter {
    public static final String NAME = "feedback";

    private final FeedbackModel model = new FeedbackModel();

    private final AppBarPresenter appBarPresenter;
    /**
     * Starts empty, so present() does nothing until openView has stored a view.
     */
    private WeakReference<FeedbackView> view = new WeakReference<>(null);

    public FeedbackPresenter(Router router) {
        // The app bar's back goes to the router (appbar's AppBarRouterPresenter serves the overview's
        // ScreenRouter).
        appBarPresenter = router::back;
    }

    @Override
    public View openView(Context context) {
        FeedbackView view = new FeedbackView(context, null);
        this.view = new WeakReference<>(view);
        view.attach(this, appBarPresenter);
        present();
        return view;
    }

    private void present() {
        FeedbackView view = this.view.get();
        if (view == null) return;
        view.update(model);
    }

    void onMessage(String message) {
        model.message = message;
        present();
    }

    void onSave() {
        model.save();
        appBarPresenter.onBack();
    }
}
