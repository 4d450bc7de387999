/*
 * Hosts exactly one overview view, grid or linear, chosen by the filters' viewType, and collects
 * scanner keystrokes into a barcode string. update swaps in a new child only when the type
 * changes, then wires the sync views and presenter into it; attach must run first, because update
 * reads presenter fields. onKeyDown buffers characters until newline or carriage return, then
 * hands the buffer to the presenter.
 */
package com.belvania.fieldtrials.overview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.OverviewPresenter;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;

public class OverviewSwitchView extends FrameLayout {

    public OverviewView view;
    private OverviewPresenter presenter;
    private String barcode = "";


    public OverviewSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attach(OverviewPresenter presenter) {
        // Being focusable lets this view receive the key events that onKeyDown turns into
        // barcodes.
        this.setFocusable(true);
        this.presenter = presenter;
    }

    public void update(PersistentFilters persistentFilters) {
        // Returns early when the current child already matches the requested type, so its state is
        // not rebuilt.
        if (view != null &&
                (
                        (
                                persistentFilters.viewType == 0 &&
                                        view instanceof OverviewGridView
                        ) || (
                                persistentFilters.viewType == 1 &&
                                        view instanceof OverviewLinearView
                        )
                )
        ) {
            return;
        }
        this.removeAllViews();
        if (persistentFilters.viewType == 0) {
            this.view = new OverviewGridView(getContext(), null);
            this.view.setId(R.id.overview_grid_view);
        } else {
            this.view = new OverviewLinearView(getContext(), null);
            this.view.setId(R.id.overview_linear_view);
        }
        this.addView((View) this.view);
        this.view.syncOldUploadView().attach(this.presenter.oldUploadPresenter);
        this.view.syncNewTrialsView().attach(this.presenter.newTrialsPresenter);
        this.view.attach(this.presenter);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getUnicodeChar gives 0 for keys with no character, such as modifiers; those are neither
        // appended nor treated as an end.
        char ch = (char) event.getUnicodeChar();
        if (isEndCharacter(ch)) {
            // The buffer is sent and then cleared, so an end character with nothing typed before
            // it sends an empty string.
            presenter.onBarcodeRead(barcode);
            this.barcode = "";
        } else if (ch != 0) {
            this.barcode = this.barcode + ch;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean isEndCharacter(char ch) {
        // Scanner input ends with a newline or carriage return
        return ch == '\n' || ch == '\r';
    }

}
