/*
 * Static helpers, which are never instantiated, that build dialogs, popup menus and app bar state
 * for an ObservationView. Each method takes that view as its first argument and either calls back
 * into it or routes a user action to its presenter. App bar binding runs in two passes: first on
 * the view's main app bar, then through runOnAppBar on the edit panel's own app bar, with
 * applyNavigation and applyAppBarState adapting the calls to that consumer. configureAppBar
 * switches between an overview layout when no editor is given and an edit layout when one is. The
 * dialogs log analytics events when they are shown and when a choice is made.
 */
package views;

import androidx.core.util.Consumer;
import app.trial.TrialDataController;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;

import app.changereason.ChangeReasonOption;
import app.picture.MeasurementEditor;
import app.plot.filter.ViewType;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.overview.views.OverviewFiltersActionView;
import com.belvania.fieldtrials.overview.views.OverviewLocationAccuracyIndicatorView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import observation.ChangeReasonCallback;
import observation.ObservationPresenter;

public abstract class OverviewActions {

    public static void showChangeReason(ObservationView observationView, int index, Object value, AnalyticsEventSink analytics,
                                        List<ChangeReasonOption> options, ChangeReasonCallback callback,
                                        Consumer onDone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(observationView.getContext());
        builder.setTitle(observationView.getContext().getString(R.string.change_reason_simple_question));
        // Titles are copied in list order, so a checked row's index is also its index in options.
        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            items[i] = options.get(i).getTitle();
        }
        // Checked index -1 starts the list with nothing chosen. A null listener means tapping a
        // row only marks it, and the dialog stays open until Save.
        builder.setSingleChoiceItems(items, -1, null);
        builder.setPositiveButton(observationView.getContext().getText(R.string.save), (dialog, which) -> onChangeReasonSaved(observationView, analytics, callback, index, options, onDone, dialog, which));
        // The Cancel button dismisses rather than cancels, so onReasonCanceled runs once on either
        // path. Only the analytics event tells a button press apart from back or an outside touch.
        builder.setNegativeButton(observationView.getContext().getText(R.string.cancel), (dialog, which) -> {
            analytics.trackEvent(new AnalyticEvent.TaskEvent("change_reason_alert_canceled"));
            callback.onReasonCanceled(index, value, onDone);
        });
        builder.setOnCancelListener((dialogInterface) -> {
            analytics.trackEvent(new AnalyticEvent.TaskEvent("change_reason_alert_touch_outside"));
            callback.onReasonCanceled(index, value, onDone);
        });
        analytics.trackEvent(new AnalyticEvent.TaskEvent("change_reason_alert_show"));
        builder.show();
    }

    /**
     * Reached when the filter action view set up in configureAppBar is clicked, through the view's
     * onViewClick.
     */
    public static void onNextClick(ObservationView observationView, View view) {
        ObservationPresenter presenter = observationView.getPresenter();
        if (presenter != null) {
            presenter.openFilters();
        }
    }

    /**
     * Reached when the accuracy indicator bound in bindLocationAccuracy is clicked, through the
     * view's onMenuClick.
     */
    public static void onPreviousClick(ObservationView observationView, View view) {
        ObservationPresenter presenter = observationView.getPresenter();
        if (presenter != null) {
            presenter.showLocationWarning();
        }
    }

    /**
     * Returns true even when there is no presenter or the id is unknown, so every toolbar click
     * counts as handled.
     */
    public static boolean handleToolbarAction(ObservationView observationView, MenuItem item) {
        ObservationPresenter presenter = observationView.getPresenter();
        if (presenter == null) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_back:
                presenter.onBackPressed();
                break;
            case R.id.action_danger:
                presenter.openGlobalMenu();
                break;
            case R.id.action_overflow:
                presenter.toggleViewMode();
                break;
        }
        return true;
    }

    /**
     * enable sets whether the notes item is enabled, and pictures sets whether the pictures item
     * is visible. The popup is anchored to the view's app bar and aligned to its end edge.
     */
    public static void showOverflowMenu(ObservationView observationView, boolean enable, boolean pictures) {
        PopupMenu popupMenu = new PopupMenu(observationView.getContext(), observationView.getAppBar(), Gravity.END);
        popupMenu.inflate(R.menu.overview_overflow);
        popupMenu.getMenu().findItem(R.id.action_pictures).setVisible(pictures);
        popupMenu.getMenu().findItem(R.id.action_notes).setEnabled(enable);
        popupMenu.setOnMenuItemClickListener(item -> onPopupMenuItemClick(observationView, item));
        popupMenu.show();
    }

    public static void showNoteDialog(ObservationView observationView, String key, ChangeReasonOption option) {
        // Inflated with no parent, because the dialog provides the container through setView.
        View dialog = LayoutInflater.from(observationView.getContext()).inflate(R.layout.widget_note, null);
        TextView message = dialog.findViewById(R.id.message);
        CheckBox checkbox = dialog.findViewById(R.id.checkbox);
        message.setText(observationView.getContext().getString(R.string.show_note_message, key));
        AlertDialog.Builder builder = new AlertDialog.Builder(observationView.getContext());
        builder.setView(dialog);
        // Done passes the checkbox state and the option on through onNoteSaved. Cancel only closes
        // the dialog.
        builder.setPositiveButton(observationView.getContext().getText(R.string.done), (d, i) -> onNoteSaved(observationView, checkbox, option, d, i));
        builder.setNegativeButton(observationView.getContext().getText(R.string.cancel), (d, i) -> d.cancel());
        builder.show();
    }

    /**
     * row and column are handed on to the presenter's confirmDelete. count fills the count
     * placeholder. The message is the count line, the session line, a blank line, then
     * the permanence line.
     */
    public static void showDeleteDialog(ObservationView observationView, int row, int column, int count) {
        // Cancel has no listener and only closes the dialog, so confirmDelete runs only through
        // Delete.
        new AlertDialog.Builder(observationView.getContext()).setTitle(R.string.dialog_delete_title)
                .setMessage(String.format(Locale.getDefault(), "%s\n%s\n\n%s",
                        observationView.getContext().getString(R.string.dialog_delete_count_message, count),
                        observationView.getContext().getString(R.string.dialog_delete_session_message),
                        observationView.getContext().getString(R.string.dialog_delete_permanently_message)))
                .setPositiveButton(R.string.delete, (dialog, which) -> onDeleteConfirmed(observationView, row, column, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Tapping Close also dismisses the dialog, so resetData can run twice: once from the
     * button and once from the dismiss listener.
     */
    public static void showAlert(ObservationView observationView, String title, String content) {
        new AlertDialog.Builder(observationView.getContext())
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(R.string.action_close, (d, i) -> onAlertPositive(observationView, d, i))
                .setOnDismissListener(d -> onAlertDismissed(observationView, d))
                .show();
    }

    /**
     * updateNavigation sets up the main app bar, then the same update is applied to the edit
     * panel's app bar if it has one.
     */
    public static void bindAppBar(ObservationView observationView, TrialDataController controller, MeasurementEditor editor, GeoJSONPoint point) {
        observationView.updateNavigation(observationView.getAppBar(), controller, editor, point);
        observationView.runOnAppBar((header) -> applyNavigation(observationView, controller, editor, point, (AppBarView) header));
    }

    public static void configureAppBar(ObservationView observationView, AppBarView appBar, TrialDataController controller, MeasurementEditor editor, GeoJSONPoint point) {
        // No editor means overview mode: a back arrow, the overview title, the controller's
        // subtitle and the overview menu.
        if (editor == null) {
            appBar.setNavigationType(AppBarView.NavigationType.BACK);
            appBar.setTitle(R.string.title_overview);
            appBar.setSubtitle(controller.getSubtitle());
            appBar.inflateMenu(R.menu.overview, observationView);
            // Action view 0 of the overview menu is used as the filter button, which shows the
            // number of filters.
            OverviewFiltersActionView actionView = (OverviewFiltersActionView) appBar.getActionViewAt(0);
            if (actionView != null) {
                actionView.setCount(controller.getFilterCount());
                actionView.setOnClickListener(view -> observationView.onViewClick(view));
            }
            // The overflow icon depends on the view type: GRID gets the first icon, and any other
            // type gets the second.
            if (controller.getViewType() == ViewType.GRID) {
                appBar.setMenuItemIcon(R.id.action_overflow, R.drawable.menu_linear_divider_orientation_2);
            } else {
                appBar.setMenuItemIcon(R.id.action_overflow, R.drawable.menu_linear_divider_orientation_1);
            }
        } else {
            // Edit mode shows a close icon titled with the editor's label, then fills in the
            // accuracy and back-enabled state.
            appBar.setNavigationType(AppBarView.NavigationType.CLOSE);
            appBar.setTitle(editor.getLabel());
            appBar.inflateMenu(R.menu.observation, observationView);
            observationView.updateAppBar(appBar, controller, editor, point);
            observationView.updateAppBarEnabled(appBar, editor);
        }
    }

    public static void bindLocationAccuracy(ObservationView observationView, AppBarView appBar, TrialDataController controller, MeasurementEditor editor, GeoJSONPoint point) {
        // Acts only in edit mode and only when action view 0 is the accuracy indicator.
        if (editor != null) {
            View actionView = appBar.getActionViewAt(0);
            if (actionView instanceof OverviewLocationAccuracyIndicatorView) {
                actionView.setOnClickListener(view -> observationView.onMenuClick(view));
                OverviewLocationAccuracyIndicatorView indicatorView = (OverviewLocationAccuracyIndicatorView) actionView;
                // A missing point gives a null accuracy, and the controller receives that null for
                // both the shown value and the status.
                Double accuracy = point != null ? point.horizontal_accuracy : null;
                indicatorView.setAccuracy(controller.toInt(accuracy), controller.getCellStatus(accuracy));
            }
        }
    }

    public static void updateBackEnabled(ObservationView observationView, AppBarView appBar, MeasurementEditor editor) {
        View actionView = appBar.findViewById(R.id.action_back);
        if (actionView != null) {
            // The editor must not be null. configureAppBar calls this only in its editor branch.
            // Back is enabled exactly when the editor reports no error.
            boolean valid = editor.getError() == null;
            actionView.setEnabled(valid);
        }
    }

    public static void bindSelection(ObservationView observationView, TrialDataController controller, MeasurementEditor editor, GeoJSONPoint point) {
        observationView.updateAppBar(observationView.getAppBar(), controller, editor, point);
        observationView.runOnAppBar((header) -> applyAppBarState(observationView, controller, editor, point, (AppBarView) header));
        Double accuracy = point != null ? point.horizontal_accuracy : null;
        // Besides both app bars, the accuracy dialog helper is updated with the same accuracy,
        // plus the controller's decimal places.
        observationView.getAccuracyDialog().update(controller.toInt(accuracy), controller.getDecimalPlaces(), controller.getCellStatus(accuracy));
    }

    public static void onChangeReasonSaved(ObservationView observationView, AnalyticsEventSink sink,
                                           ChangeReasonCallback callback,
                                           int index, List<ChangeReasonOption> options,
                                           Consumer onDone,
                                           DialogInterface d, int i) {
        // d is the dialog built by showChangeReason, which holds the single-choice list.
        AlertDialog dialog = (AlertDialog) d;
        ListView listView = dialog.getListView();
        // Returns -1 when no row is checked.
        int position = listView.getCheckedItemPosition();
        // The save event is logged with the index even when it is -1. In that case the dialog
        // closes and neither onReasonSelected nor onReasonCanceled runs.
        sink.trackEvent(new AnalyticEvent.TaskEvent("change_reason_alert_save", new HashMap<String, Object>() {
            {
                this.put("selected_index", position);
            }
        }));
        if (position > -1) {
            callback.onReasonSelected(index, options.get(position), onDone);
        }
    }

    /**
     * Returns false in every case, including after dispatching an action.
     */
    public static boolean onPopupMenuItemClick(ObservationView observationView, MenuItem item) {
        ObservationPresenter presenter = observationView.getPresenter();
        if (presenter == null) {
            return false;
        }
        switch (item.getItemId()) {
            // The items showOverflowMenu enables and shows as the Gen-A global menu did: upload (enabled while data
            // waits for the sync) and calculate derived traits (shown while the grid has any).
            case R.id.action_notes:
                presenter.uploadObservations();
                break;
            case R.id.action_pictures:
                presenter.startSaving();
                break;
            case R.id.action_new_instance:
                presenter.openPlotsOverview();
                break;
            case R.id.action_change_reason:
                presenter.readQrCode();
                break;
        }
        return false;
    }

    public static void onNoteSaved(ObservationView observationView, CheckBox checkBox, ChangeReasonOption option, DialogInterface d, int i) {
        // The checkbox state and the option chosen for this note go to the presenter, and then the
        // dialog is cancelled.
        observationView.getPresenter().applyReasonChange(checkBox.isChecked(), option);
        d.cancel();
    }

    public static void onDeleteConfirmed(ObservationView observationView, int row, int column, DialogInterface dialog, int i) {
        if (observationView.getPresenter() != null) {
            observationView.getPresenter().confirmDelete(row, column);
        }
    }

    public static void onAlertPositive(ObservationView observationView, DialogInterface dialog, int i) {
        // Close and the dismiss that follows both end here or in onAlertDismissed, and each calls
        // resetData.
        ObservationPresenter presenter = observationView.getPresenter();
        if (presenter != null) {
            presenter.resetData();
        }
    }

    public static void onAlertDismissed(ObservationView observationView, DialogInterface dialog) {
        ObservationPresenter presenter = observationView.getPresenter();
        if (presenter != null) {
            presenter.resetData();
        }
    }

    /**
     * Adapts the runOnAppBar consumer, which receives the edit panel's app bar, to
     * updateNavigation.
     */
    public static void applyNavigation(ObservationView observationView, TrialDataController controller, MeasurementEditor editor, GeoJSONPoint point, AppBarView appBar) {
        observationView.updateNavigation(appBar, controller, editor, point);
    }

    /**
     * Adapts the runOnAppBar consumer to updateAppBar for the edit panel's app bar.
     */
    public static void applyAppBarState(ObservationView observationView, TrialDataController controller, MeasurementEditor editor, GeoJSONPoint point, AppBarView appBar) {
        observationView.updateAppBar(appBar, controller, editor, point);
    }


}
