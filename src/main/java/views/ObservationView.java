/*
 * Declares the contract between the overview presenter and the view that draws a trial's data, in
 * grid or list form alike. Through the getters the presenter reaches the view's context, app bar,
 * sync check views and accuracy dialog. It pushes data, selection and location in through the
 * show, bind and update methods, and asks the view to scroll, show progress and open dialogs. As a
 * Toolbar menu item click listener, the view also receives the toolbar's menu clicks.
 */
package views;

import android.content.Context;
import android.view.View;

import androidx.core.util.Consumer;

import analytics.AnalyticsEventSink;

import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogResData;

import app.changereason.ChangeReasonOption;
import app.picture.MeasurementEditor;
import app.trial.TrialDataController;

import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.synccheck.SyncCheckView;

import observation.ChangeReasonCallback;
import observation.ObservationPresenter;

import androidx.appcompat.widget.Toolbar;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The overview content that OverviewContainerView holds, grid (ValuesOverviewView) or list
 * (LinearOverviewView). ObservationPresenter drives it; OverviewActions holds the behaviour both
 * forms share.
 */
public interface ObservationView extends Toolbar.OnMenuItemClickListener {

    Context getContext();

    void setId(int id);

    ObservationPresenter getPresenter();

    /**
     * The presenter is set from outside and read back, so view and presenter each hold a reference
     * to the other.
     */
    void setPresenter(ObservationPresenter presenter);

    AppBarView getAppBar();

    SyncCheckView getSyncCheckView();

    SyncCheckView getSecondarySyncCheck();

    AccuracyStatusHelper getAccuracyDialog();

    /**
     * The full redraw takes data, header mode, expanded keys, editor and location in one call;
     * setData, bindSelection and the update methods below each take only part of that.
     */
    void showObservation(TrialDataController data, int headerMode, Set<String> expanded, MeasurementEditor editor, GeoJSONPoint location);

    void setData(TrialDataController data);

    void bindSelection(TrialDataController data, MeasurementEditor selection, GeoJSONPoint location);

    void updateMenu(TrialDataController data, MeasurementEditor selection, GeoJSONPoint location);

    /**
     * This method and the two below take the AppBarView as a parameter instead of reading
     * getAppBar, so the caller decides which bar is updated.
     */
    void updateAppBar(AppBarView appBar, TrialDataController data, MeasurementEditor selection, GeoJSONPoint location);

    void updateNavigation(AppBarView appBar, TrialDataController data, MeasurementEditor selection, GeoJSONPoint location);

    void updateAppBarEnabled(AppBarView appBar, MeasurementEditor selection);

    /**
     * Consumer is raw-typed here, as in ActionListener, so the type of what it receives is not
     * checked at compile time.
     */
    void runOnAppBar(Consumer consumer);

    void setEditorListener(Consumer consumer);

    void setSelectedLocation(MeasurementEditor editor);

    void setEditPoint(GeoJSONPoint location);

    void setDate(Date date);

    void setProgressVisible(boolean visible);

    void updatePopupMenu(boolean hasPrevious, boolean hasNext);

    void scrollToItem(TrialDataController data, int section);

    /**
     * Unlike scrollToItem, which takes a section, this addresses a single cell by group, row and
     * column.
     */
    void scrollToEntry(TrialDataController data, int group, int row, int column);

    int getAdapterPosition(TrialDataController data, int position);

    void onMenuClick(View view);

    void onViewClick(View view);

    void showAlertDialog(AlertDialogResData alert);

    void showNoteDialog(String name, ChangeReasonOption option);

    void showRangeDialog(int row, int column, int count);

    void showChangeReasonDialog(int index, Object value, AnalyticsEventSink analytics, List<ChangeReasonOption> options, ChangeReasonCallback callback, Consumer onDone);
}
