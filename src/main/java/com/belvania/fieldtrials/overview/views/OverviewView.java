/*
 * Defines the overview screen's view contract, with default methods that set up the app bars, send
 * toolbar and popup-menu clicks to the attached presenter, and build the dialogs the presenter
 * asks for. A non-null ObservationEdit switches the bars to edit mode, and a null one to browse
 * mode. Bar updates go to appBar() and also to whatever bar withWidgetAppBar passes to its
 * consumer, so both show the same state. Each click callback reads presenter() again when it fires
 * and skips the presenter call if it is null, so clicks that arrive after detach are dropped.
 */
package com.belvania.fieldtrials.overview.views;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Consumer;

import com.google.android.gms.maps.MapView;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogResData;
import com.belvania.fieldtrials.overview.ChangeReason;
import com.belvania.fieldtrials.overview.ChangeReasonResultHandler;
import com.belvania.fieldtrials.overview.OverviewPresenter;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.synccheck.SyncCheckView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public interface OverviewView extends Toolbar.OnMenuItemClickListener {

    float LANDSCAPE_SIDE_WIDGET_SIZE = 0.55f;

    void setId(int viewId);

    Context getContext();

    OverviewPresenter presenter();

    void attach(OverviewPresenter presenter);

    AppBarView appBar();

    void withWidgetAppBar(Consumer<AppBarView> consumer);

    LocationAccuracyWarning locationAccuracyWarning();

    void update(final OverviewData data, final int pendingUploads, final Set<Integer> expandedColumnIndices,
                final ObservationEdit edit, GeoJSONPoint geoJSONPoint);

    /**
     * Applies the same mode, title and menu to the main bar and the widget bar, so they never
     * disagree about edit mode.
     */
    default void updateAppBar(final OverviewData data, final ObservationEdit edit, GeoJSONPoint geoJSONPoint) {
        updateAppBar(appBar(), data, edit, geoJSONPoint);
        withWidgetAppBar(widgetAppBar -> updateAppBar(widgetAppBar, data, edit, geoJSONPoint));
    }

    void updateEdit(OverviewData data, ObservationEdit edit, GeoJSONPoint geoJSONPoint);

    void updateValues(OverviewData data);

    /**
     * The bar indicators change only while editing, because updateAppBarLocationAccuracy returns
     * early on a null edit. The warning is refreshed in every case with the current accuracy, the
     * required accuracy and the accuracy type.
     */
    default void updateLocationAccuracy(OverviewData overviewData, ObservationEdit edit, GeoJSONPoint geoJSONPoint) {
        updateAppBarLocationAccuracy(appBar(), overviewData, edit, geoJSONPoint);
        withWidgetAppBar(widgetAppBar -> updateAppBarLocationAccuracy(widgetAppBar, overviewData, edit, geoJSONPoint));
        locationAccuracyWarning().update(
                overviewData.getLocationAccuracy(geoJSONPoint),
                overviewData.requiredLocationAccuracy(),
                overviewData.getLocationAccuracyType(geoJSONPoint)
        );
    }

    /**
     * Browse mode (edit is null) shows back navigation, the trial name as subtitle, the filter
     * count and the view-mode icon. Edit mode shows close navigation, the edit's title, the edit
     * menu and the accuracy indicator.
     */
    default void updateAppBar(final AppBarView appBar, final OverviewData data, final ObservationEdit edit, GeoJSONPoint geoJSONPoint) {
        if (edit == null) {
            appBar.setNavigationType(AppBarView.NavigationType.BACK);
            appBar.setTitle(R.string.overview);
            appBar.setSubtitle(data.trial.name);
            appBar.setMenu(R.menu.menu_overview, this);

            // Takes the action view at index 0 to be the filters view from menu_overview; the null
            // check skips the filter count and click wiring when there is no view at that index.
            OverviewFiltersActionView actionView = (OverviewFiltersActionView) appBar.getActionView(0);
            if (actionView != null) {
                actionView.update(data.countFilters());
                actionView.setOnClickListener(this::onFiltersAction);
            }

            // A viewType of 0 shows the grid-off icon, and any other value shows the grid-on icon.
            if (data.filters.viewType == 0) {
                appBar.setIcon(R.id.toggle_view_mode, R.drawable.ic_grid_off_white_24dp);
            } else {
                appBar.setIcon(R.id.toggle_view_mode, R.drawable.ic_grid_on_white_24dp);
            }
        } else {
            appBar.setNavigationType(AppBarView.NavigationType.CLOSE);
            appBar.setTitle(edit.title());
            appBar.setMenu(R.menu.menu_overview_edit, this);
            // Runs right after the edit menu is set, so the new indicator gets its click listener
            // and its accuracy values without waiting for a separate accuracy update.
            updateAppBarLocationAccuracy(appBar, data, edit, geoJSONPoint);
        }
    }

    /**
     * Does nothing outside edit mode, and the instanceof check skips any bar whose first action
     * view is some other type, such as the filters view.
     */
    default void updateAppBarLocationAccuracy(final AppBarView appBar, final OverviewData data, final ObservationEdit edit, GeoJSONPoint geoJSONPoint) {
        if (edit == null) {
            return;
        }

        View actionView = appBar.getActionView(0);
        if (actionView instanceof OverviewLocationAccuracyIndicatorView) {
            actionView.setOnClickListener(this::onLocationAccuracy);
            ((OverviewLocationAccuracyIndicatorView) actionView).update(
                    data.getLocationAccuracy(geoJSONPoint),
                    data.getLocationAccuracyType(geoJSONPoint)
            );
        }
    }

    /**
     * Returns true in every case, including a null presenter or an unknown id, so the toolbar
     * treats each click as handled.
     */
    default boolean onMenuItemClick(final MenuItem item) {
        final OverviewPresenter presenter = presenter();
        if (presenter == null) return true;

        switch (item.getItemId()) {
            case R.id.action_next:
                presenter.focusNext();
                break;
            case R.id.toggle_view_mode:
                presenter.toggleViewMode();
                break;
            case R.id.more:
                presenter.onOpenGlobalMenu();
                break;
        }

        return true;
    }

    /**
     * The popup is anchored to the app bar with END gravity. When there is nothing to calculate,
     * the derived-traits item is hidden; when uploading is not allowed, the upload item stays
     * visible but is disabled.
     */
    default void openGlobalMenu(boolean shouldShowActionUploadObservations, boolean hasDerivedTraitsToCalculate) {
        final PopupMenu menu = new PopupMenu(getContext(), appBar(), Gravity.END);
        menu.inflate(R.menu.menu_overview_more);

        menu.getMenu().findItem(R.id.calculate_derived_traits).setVisible(hasDerivedTraitsToCalculate);
        menu.getMenu().findItem(R.id.action_upload_observations).setEnabled(shouldShowActionUploadObservations);

        menu.setOnMenuItemClickListener(item -> {
            final OverviewPresenter presenter = presenter();
            if (presenter == null) return false;

            switch (item.getItemId()) {
                case R.id.action_plots_overview:
                    presenter.onOpenPlotsOverview();
                    break;
                case R.id.action_read_qr:
                    presenter.onReadQR();
                    break;
                case R.id.action_upload_observations:
                    presenter.onUploadObservations();
                    break;
                case R.id.calculate_derived_traits:
                    presenter.calculateDerivedTraits();
                    break;
            }

            // Returns false for every item, including the ones it has just forwarded to the
            // presenter.
            return false;
        });

        menu.show();
    }

    SyncCheckView syncNewTrialsView();

    SyncCheckView syncOldUploadView();

    void showSelectDate(final Date date);

    void showLoading(final boolean loading);

    default void onFiltersAction(View view) {
        final OverviewPresenter presenter = presenter();
        if (presenter != null) {
            presenter.onOpenFilters();
        }
    }

    default void onLocationAccuracy(View view) {
        final OverviewPresenter presenter = presenter();
        if (presenter != null) {
            presenter.onLocationAccuracyClicked();
        }
    }

    void scrollToColumn(OverviewData data, int colIdx, int hIdx, int focusedRow);

    void scrollToRow(OverviewData data, int row);

    void focusEdit(GeoJSONPoint geoJSONPoint);

    int nextEmptyValueIdx(OverviewData data, int currentIdx);

    /**
     * Both the OK button and the dismiss listener call onDismissErrorDialog. Pressing OK also
     * dismisses the dialog, so one tap on OK reaches the presenter through both paths.
     */
    default void showErrorDialog(final String title, final String text) {
        final OverviewView view = this;
        new AlertDialog.Builder(getContext())
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(R.string.ok, (dialog, which) -> {
                final OverviewPresenter presenter = view.presenter();
                if (presenter != null) {
                    presenter.onDismissErrorDialog();
                }
            })
            .setOnDismissListener(dialog -> {
                final OverviewPresenter presenter = view.presenter();
                if (presenter != null) {
                    presenter.onDismissErrorDialog();
                }
            })
            .show();
    }

    void showAlertDialog(AlertDialogResData alert);

    void dispatchToMapViews(final Consumer<MapView> consumer);

    /**
     * Each call creates its own player, and the completion listener releases it once playback
     * ends.
     */
    default void playSound(final @SuppressWarnings("SameParameterValue") int resource) {
        MediaPlayer mp = MediaPlayer.create(getContext(), resource);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    /**
     * Fills the description with the formatted name. Paste sends the checkbox state to
     * confirmCopyAndFill and then closes the dialog, while Cancel only closes it.
     */
    default void showConfirmCopyAndFillDialog(String formattedBrameTorName) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // The parent is null because the dialog attaches this layout itself through setView.
        final View dialogLayout = inflater.inflate(R.layout.view_confirm_copy_and_fill_dialog, null);
        final TextView descriptionTextView = dialogLayout.findViewById(R.id.description_text_view);
        final CheckBox checkBox = dialogLayout.findViewById(R.id.checkbox);

        descriptionTextView.setText(getContext().getString(R.string.copy_and_fill_dialog_description, formattedBrameTorName));

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setView(dialogLayout);
        builder.setPositiveButton(getContext().getText(R.string.paste), (dialogInterface, i) -> {
            final OverviewPresenter presenter = presenter();
            if (presenter != null) {
                presenter.confirmCopyAndFill(checkBox.isChecked());
            }
            dialogInterface.cancel();
        });

        builder.setNegativeButton(getContext().getText(R.string.cancel), (dialogInterface, i) -> dialogInterface.cancel());
        builder.show();
    }

    /**
     * Lists the reasons in the order given. Save with a reason selected passes that reason and
     * onChangeApproved to the handler. Cancel and back or outside touch both call onChangeCanceled
     * with idx and originalValue, so the caller can restore the earlier value. Each outcome, and
     * the showing of the dialog, is logged as its own analytics event.
     */
    default void askForChangeReason(final int idx, final Object originalValue, final EvriVelAnalyticsInterface analyticsInterface,
                                    final List<ChangeReason> changeReasons, final ChangeReasonResultHandler handler, final Consumer<Void> onChangeApproved) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.select_the_reason_of_the_value_change));


        final String[] reasons = new String[changeReasons.size()];
        for (int i = 0; i < changeReasons.size(); i++) {
            reasons[i] = changeReasons.get(i).getLocalizedText();
        }

        // Passing -1 leaves nothing checked at first. The null listener means a tap only marks the
        // reason and does not close the dialog.
        builder.setSingleChoiceItems(reasons, -1, null);
        builder.setPositiveButton(getContext().getText(R.string.save), (dialog, which) -> {
            // getCheckedItemPosition returns -1 when nothing was picked, and for example 1 when
            // the second reason was picked; that index is logged either way.
            int selectedIdx = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            analyticsInterface.logEvent(new AnalyticEvents.TaskEvent("change_reason_alert_save", new HashMap<String, Object>() {{
                put("selected_index", selectedIdx);
            }}));
            // Saving with no reason selected closes the dialog without calling either handler
            // method.
            if (selectedIdx > -1) {
                final ChangeReason changeReason = changeReasons.get(selectedIdx);
                handler.onChangeApproved(changeReason, onChangeApproved);
            }
        });

        builder.setNegativeButton(getContext().getText(R.string.cancel), (dialog, which) -> {
            analyticsInterface.logEvent(new AnalyticEvents.TaskEvent("change_reason_alert_canceled"));
            handler.onChangeCanceled(idx, originalValue, onChangeApproved);
        });

        // Fires on back or an outside touch. The negative button dismisses rather than cancels the
        // dialog, so for a single close this listener and the Cancel handler never both run.
        builder.setOnCancelListener(dialog -> {
            analyticsInterface.logEvent(new AnalyticEvents.TaskEvent("change_reason_alert_touch_outside"));
            handler.onChangeCanceled(idx, originalValue, onChangeApproved);
        });

        analyticsInterface.logEvent(new AnalyticEvents.TaskEvent("change_reason_alert_show"));
        builder.show();
    }

    /**
     * The message joins three strings, with nDeleted filled into the first. Delete passes valueIdx
     * and headerIdx to confirmDelete, and Cancel only closes the dialog.
     */
    default void showDeleteConfirm(final int valueIdx, final int headerIdx, final int nDeleted) {
        final OverviewView view = this;
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.confirm_deletion_title)
                .setMessage(String.format(Locale.getDefault(), "%s\n%s\n\n%s",
                        getContext().getString(R.string.observation_delete_message_1, nDeleted),
                        getContext().getString(R.string.observation_delete_message_2),
                        getContext().getString(R.string.observation_delete_message_3)
                ))
                .setPositiveButton(R.string.delete_lowercase, (dialog, which) -> {
                    if (view.presenter() != null) {
                        view.presenter().confirmDelete(valueIdx, headerIdx);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
