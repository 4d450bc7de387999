/*
 * Hosts one ObservationView, either the grid or the linear list, chosen by setLayoutMode. It wires
 * the presenter and its listeners into that view. It also gathers typed key input into a text
 * buffer and passes each finished line to the presenter. setPresenter must run before
 * setLayoutMode, which dereferences the presenter.
 */
package views;

import decor.DecorHost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.plot.filter.ViewType;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.views.ValuesOverviewView;

import observation.ObservationPresenter;

public class OverviewContainerView extends FrameLayout {

    public ObservationView contentView;
    private ObservationPresenter presenter;
    private String typedText = "";

    public OverviewContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPresenter(ObservationPresenter presenter) {
        // Made focusable so the container can receive the key events handled in onKeyDown.
        this.setFocusable(true);
        this.presenter = presenter;
    }

    public boolean isNewLineChar(char character) {
        return character == '\n' || character == '\r';
    }

    public void setLayoutMode(ViewType viewType) {
        // When the current view already matches the requested type, it is kept with its state, and
        // nothing is rebuilt or rewired.
        if (this.contentView != null
                && ((viewType == ViewType.GRID && this.contentView instanceof ValuesOverviewView) || (viewType == ViewType.LINEAR && this.contentView instanceof LinearOverviewView))) {
            return;
        }
        // Any previous view is removed before the new one is added, so only one view is hosted at
        // a time.
        this.removeAllViews();
        if (viewType == ViewType.GRID) {
            contentView = new ValuesOverviewView(this.getContext(), null);
            this.contentView.setId(R.id.overview_overview);
        } else {
            this.contentView = new LinearOverviewView(this.getContext(), null);
            this.contentView.setId(R.id.overview_overview_linear);
        }
        this.addView((View) this.contentView);
        // Each new view gets the presenter's header and edit listeners on its two sync-check views
        // before the presenter itself is attached.
        this.contentView.getSyncCheckView().setListener(this.presenter.headerListener);
        this.contentView.getSecondarySyncCheck().setListener(this.presenter.editListener);
        this.contentView.setPresenter(this.presenter);
        DecorHost.refresh(this);
    }

    // Collects typed characters and hands the text to the presenter on a line break.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        char character = (char) event.getUnicodeChar();
        if (isNewLineChar(character)) {
            // For example, typing A12 then Enter passes "A12" and empties the buffer. Enter alone
            // passes an empty string.
            presenter.setFactLocation(this.typedText);
            this.typedText = "";
        } else if (character != 0) {
            // Keys with no Unicode character (such as shift) yield 0, which is skipped.
            this.typedText += character;
        }
        // The key is still passed to the superclass afterwards, so the default handling runs as
        // well.
        return super.onKeyDown(keyCode, event);
    }
}
