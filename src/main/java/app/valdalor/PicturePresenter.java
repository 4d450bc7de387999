package app.valdalor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.overview.views.PictureCancelledWarning;
import com.belvania.fieldtrials.router.ScreenRouter;

import java.io.File;
import java.lang.ref.WeakReference;

import app.media.MediaProvider;
import app.picture.PictureEditor;
import screens.ActionListener;

/**
 * The pictures of one observation (TAG_PICTURES) or of its extra (TAG_EXTRA), shown as pages in a
 * PageEditorView: adding, replacing, deleting and commenting pictures. The camera and gallery
 * results reach it through the listener group it adds to the router, which close removes again.
 */
public class PicturePresenter implements ActionListener, AppBarPresenter {

    public static final String TAG_PICTURES = "picture_edit";
    public static final String TAG_EXTRA = "extra_edit";
    /** The screen name of the full-screen photo this screen opens. */
    private static final String TAG_PHOTO = "PictureFullscreenPresenter+Pic";

    private final ScreenRouter router;
    private final String title;
    private final PictureEditor editor;
    private WeakReference<PageEditorView> viewRef = new WeakReference<>(null);

    public PicturePresenter(ScreenRouter router, Bundle bundle, String title, PictureEditor editor) {
        this.router = router;
        this.title = title;
        this.editor = editor;
        // Saved state is applied before the first bind, so a restored target and page show at
        // once.
        if (bundle != null) {
            editor.restoreState(bundle);
        }
        // Must stay paired with popResultListeners() in close().
        router.addResultListener(MediaProvider.createResultHandler(
                (identifier, file) -> onPictureTaken((File) file),
                fromGallery -> onPictureCancelled((Boolean) fromGallery)));
    }

    @Override
    public View createView(Context context) {
        PageEditorView view = new PageEditorView(context, null);
        view.setPageListener(this);
        view.appBar.setNavigationListener(this);
        viewRef = new WeakReference<>(view);
        present();
        return view;
    }

    @Override
    public void saveState(Bundle outState) {
        editor.saveState(outState);
    }

    /**
     * Back while a page's actions are open (a target is set) only closes the actions and keeps
     * the screen.
     */
    @Override
    public void close(boolean confirmPending, Consumer onClosed) {
        if (confirmPending && editor.isTargetSet()) {
            dismissActions();
            onClosed.accept(false);
        } else {
            router.popResultListeners();
            onClosed.accept(true);
        }
    }

    @Override
    public void restoreScreen(ScreenRouter router, String name, Bundle args, Bundle state, Runnable done) {
        // A missing index falls back to picture 0.
        if (TAG_PHOTO.equals(name) && args != null) {
            onFullscreenClicked(args.getInt("pictureIdx", 0));
        }
        done.run();
    }

    @Override
    public void onBack() {
        router.goBack();
    }

    private void present() {
        PageEditorView view = viewRef.get();
        if (view != null) {
            view.bindPage(title, editor);
        }
    }

    void onPageScrolled(int index) {
        editor.visibleIndex = index;
        PageEditorView view = viewRef.get();
        if (view != null) {
            view.updatePageCount(editor);
        }
    }

    void onFirstButtonClicked() {
        dismissActions();
    }

    /** Deletes the picture whose actions are open. */
    void onRemoveClicked() {
        editor.removePicture(router.getCurrentLocation());
        editor.clearTarget();
        present();
    }

    /** -1 is the target for adding a page; onPageSelected targets an existing one. */
    void onAddClicked() {
        editor.setTargetIndex(-1);
        present();
    }

    void onNextClicked() {
        router.goBack();
    }

    void onPageClicked() {
        capture(false);
    }

    void onEmptyClicked() {
        capture(true);
    }

    void onPageSelected(int index) {
        editor.setTargetIndex(index);
        present();
    }

    void onFullscreenClicked(int index) {
        File image = editor.getFileAt(index);
        if (image != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("pictureIdx", index);
            router.pushScreen(new PhotoViewController(router, title, image), TAG_PHOTO, bundle);
        }
    }

    /**
     * Skipping equal text keeps a rebind, which sets the same text, from recording a change.
     */
    void onCommentChanged(int index, String comment) {
        if (comment.equals(editor.getComment(index))) {
            return;
        }
        editor.setComment(index, comment, router.getCurrentLocation());
        present();
    }

    private void dismissActions() {
        editor.clearTarget();
        present();
    }

    /**
     * The picture size is the dataset's (getMaxIndex is its width, getMinIndex its height).
     */
    private void capture(boolean fromGallery) {
        MediaProvider media = router.getSiteContext();
        if (media != null) {
            media.takePhoto(editor.getMaxIndex(), editor.getMinIndex(), fromGallery);
        }
    }

    private void onPictureTaken(File file) {
        // A failed gallery import arrives with no file.
        if (file == null) {
            return;
        }
        // setPicture runs while the target is still set; the target is cleared only afterwards.
        boolean added = editor.setPicture(file, router.getCurrentLocation());
        editor.clearTarget();
        present();
        PageEditorView view = viewRef.get();
        if (added && view != null) {
            view.scrollToLast();
        }
    }

    private void onPictureCancelled(Boolean fromGallery) {
        PageEditorView view = viewRef.get();
        if (view != null) {
            // The retry repeats the source that was cancelled.
            PictureCancelledWarning.show(view.getContext(), () -> capture(fromGallery));
        }
        MediaProvider.hideProgress();
    }
}
