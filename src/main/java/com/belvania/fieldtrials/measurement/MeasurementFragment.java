/*
 * Shows a dataset's measurement items in a ViewPager and saves them as the user edits. A loader
 * builds a MeasurementAndPlotData object, and onLoadFinished hands it to a
 * MeasurementPagerAdapter. The loaded object is also kept in a static field with the arguments it
 * was loaded for, so a later instance with equal arguments can reuse it without reloading. When
 * focus leaves a card, that card's item is saved, and onStop saves every item. Results from other
 * screens (dimension or plot creation, overview, plot selection, geo, picture and signature
 * capture) arrive through public methods that change the shared data object and then refresh the
 * adapter. A nested dialog confirms applying one value to all non-ranking items and then calls
 * back into the fragment.
 */
package com.belvania.fieldtrials.measurement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.CreateDimensionActivity;
import com.belvania.fieldtrials.activities.MMHelpActivity;
import com.belvania.fieldtrials.activities.MeasurementActivity;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.backend.db.dao.PlotDao;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.GeoJSONShape;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.UnitSystem;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;
import com.belvania.fieldtrials.createplot.CreatePlotActivity;
import com.belvania.fieldtrials.fragments.base.BaseFragment;
import com.belvania.fieldtrials.router.ScreenRouter;
import com.belvania.fieldtrials.utils.Callback;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.views.adapters.RecyclerArrayAdapter;
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;
import com.belvania.fieldtrials.views.widgets.measurement.MeasurementCollectionView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MeasurementFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<MeasurementAndPlotData>, MeasurementItemAdapter.Listener {

    /**
     * Bundle keys that newInstance writes and onCreate reads back, so both sides must use these
     * same constants.
     */
    private static final String ARG_DATASET_ID = "dataset_id";
    private static final String ARG_DIMENSION_IDS = "dimension_ids";
    private static final String ARG_REFERENCE_DIM_ID = "reference_dim_id";
    private static final String ARG_FACT_ID = "fact_id";
    private static final String ARG_CAN_ADD = "can_add";
    public static final String TAG = "Measurement";

    /**
     * The same id is used by initLoader and restartLoader, so a restart replaces the loader that
     * initLoader created.
     */
    private static final int LOADER_ID = 1101;
    ViewPager viewPager;

    /**
     * One receiver per instance. It is registered in onStart and unregistered in onStop, so it
     * only fires while the fragment is started.
     */
    private SyncUpdatedRecordsStateReceiver updatedRecordsStateReceiver = new SyncUpdatedRecordsStateReceiver();

    private String datasetId;
    private ArrayList<IdOrDate> dimensionIds;
    private String factId;
    private String referenceDimId;
    private boolean canAdd;

    /**
     * Null until the first onLoadFinished. Several public getters and setters below dereference it
     * without a check, so callers must wait until ready() returns true.
     */
    private MeasurementAndPlotData data;
    /**
     * Static, so it outlives this instance. lastDataArgs holds the dataArgs() it was loaded for,
     * and onActivityCreated reuses lastData only when those match with Arrays.equals.
     */
    private static MeasurementAndPlotData lastData;
    private static Object[] lastDataArgs;

    // When the focus transitions between two cards, we need to make sure to
    // save the last focused card
    private MeasurementCollectionView lastFocusedCard = null;

    /**
     * The framework re-creates fragments through this no-arg constructor, so all inputs travel in
     * the arguments Bundle set by newInstance.
     */
    public MeasurementFragment() {

    }

    public static MeasurementFragment newInstance(
            String datasetId,
            ArrayList<IdOrDate> dimensionIds,
            String referenceDimId,
            String factId,
            boolean canAdd
    ) {
        // dimensionIds is stored only when non-null, so onCreate reads back null for it. With
        // setRetainInstance(true) the same object, including its data field, survives
        // configuration changes.
        MeasurementFragment fragment = new MeasurementFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATASET_ID, datasetId);
        if (dimensionIds != null) {
            args.putParcelableArrayList(ARG_DIMENSION_IDS, dimensionIds);
        }
        args.putString(ARG_REFERENCE_DIM_ID, referenceDimId);
        args.putString(ARG_FACT_ID, factId);
        args.putBoolean(ARG_CAN_ADD, canAdd);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null only when the fragment was built without newInstance. In that case
        // the fields keep their defaults of null and false.
        if (getArguments() != null) {
            datasetId = getArguments().getString(ARG_DATASET_ID);
            dimensionIds = getArguments().getParcelableArrayList(ARG_DIMENSION_IDS);
            factId = getArguments().getString(ARG_FACT_ID);
            referenceDimId = getArguments().getString(ARG_REFERENCE_DIM_ID);
            canAdd = getArguments().getBoolean(ARG_CAN_ADD);
        }

        LogUtils.i(TAG, "Creating measurement fragment. Selected dimension ids: " + dimensionIds);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu would not be invoked, and the search restore would
        // not run.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_measurement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onLoadFinished needs viewPager. This is safe because onActivityCreated, where loading
        // starts, runs after onViewCreated.
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // The listener sees every focus move in this view tree, including moves between fields
        // inside a single card.
        view.getViewTreeObserver().addOnGlobalFocusChangeListener(this::onGlobalFocusChange);
    }

    /**
     * findCard maps any focused descendant to its enclosing card. Example: moving from field 1 to
     * field 2 of card A gives newCard == A, so nothing is saved. Moving on to card B saves A's
     * item. Moving to a view outside any card gives null and saves B's item.
     */
    private void onGlobalFocusChange(View oldFocus, View newFocus) {
        // Save the previously focused card once the focus leaves it
        MeasurementCollectionView newCard = findCard(newFocus);
        if (newCard != lastFocusedCard && lastFocusedCard != null) {
            // The item and card are captured now because the save finishes later. By then the card
            // may be showing another item, which the identity check in the callback detects.
            MeasurementItem item = lastFocusedCard.getAttachedItem();
            MeasurementCollectionView targetCard = lastFocusedCard;
            data.saveItem(item, getLastLocation(), () -> {
                // Only refresh the status indicators if the items
                // haven't been changed
                if (targetCard.getAttachedItem() == item) {
                    targetCard.refreshPersistenceState();
                }
            });
        }

        // Null when focus is outside every card, so the next move into a card triggers no save.
        lastFocusedCard = newCard;
    }

    @Override
    public boolean onFocusNext(MeasurementCollectionView card) {
        // The card first tries to move focus within itself. Only when it has no next field does
        // the fragment look for the next item.
        if (card.focusNext()) {
            return true;
        } else {
            // NO_POSITION means there is no further item, and returning false tells the caller
            // that focus was not moved.
            int nextPosition = data.nextNonRankingItem(card.getAttachedItem());
            if (nextPosition == RecyclerView.NO_POSITION) {
                return false;
            }

            // We need to scroll to the next position, then mark it
            // as the next focus. This is necessary because otherwise
            // the fancy recycler view will replace our right focused
            // view with another view because the old view went off the screen
            LinearLayoutManager manager = (LinearLayoutManager) ((RecyclerView) card.getParent()).getLayoutManager();
            // Offset 0 places the next item at the top. The layout may not have run yet, so
            // findViewByPosition can still return null right after scrolling.
            manager.scrollToPositionWithOffset(nextPosition, 0);
            View nextView = manager.findViewByPosition(nextPosition);
            if (nextView == null) {
                // With no view to focus yet, the position is recorded through data.markFocusNext
                // instead.
                data.markFocusNext(nextPosition);
            } else if (nextView instanceof MeasurementCollectionView) {
                ((MeasurementCollectionView) nextView).focusNext();
            }

            // True is returned even when the view at that position is not a card, because the
            // scroll has already happened.
            return true;
        }
    }

    private MeasurementCollectionView findCard(@Nullable View view) {
        // Walks up parent links until a card is found. The walk stops when a parent is not a View,
        // as at the root of the hierarchy, and then returns null. Null input also returns null.
        while (view != null && !(view instanceof MeasurementCollectionView)) {
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                view = (View) parent;
            } else {
                view = null;
            }
        }
        return (MeasurementCollectionView) view;
    }

    /**
     * The element order matters to Arrays.equals in onActivityCreated. canAdd is autoboxed, so its
     * equality check is by value.
     */
    private Object[] dataArgs() {
        return new Object[]{datasetId, dimensionIds, referenceDimId, factId, canAdd};
    }

    private GeoJSONPoint getLastLocation() {
        // Casts the host to BaseActivity, which throws if the fragment sits in any other activity.
        return ((BaseActivity) getActivity()).getLocationTracker().getLastLocation();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new instance has no data of its own, so it takes the static copy when that was loaded
        // for the same arguments. The return skips initLoader, which means no reload happens on
        // this path.
        if (data == null && lastData != null && Arrays.equals(lastDataArgs, dataArgs())) {
            // Reuse the data kept from a previous instance instead of reloading it
            onLoadFinished(null, lastData);
            return;
        }


        if (data == null) {
            // If a loader with this id already exists, initLoader reuses it rather than building a
            // new one through onCreateLoader.
            getLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            // Replays the retained data. Because the object is the same, changed is false in
            // onLoadFinished. A freshly created ViewPager has no adapter yet, so a new adapter is
            // still built.
            onLoadFinished(null, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The static copy is kept when the destroy comes from a configuration change, so the next
        // instance can reuse it. It is dropped only when the activity is finishing.
        if (getActivity() != null && getActivity().isFinishing()) {
            lastData = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter statusFilter = new IntentFilter("com.belvania.fieldtrials.broadcasts.sync_updated_records_state");
        localBroadcastManager.registerReceiver(updatedRecordsStateReceiver, statusFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(updatedRecordsStateReceiver);

        // Saving on stop covers whatever the focus-change save has not yet caught, such as the
        // card that still has focus.
        saveAll(null);
    }

    /**
     * Does nothing before the first load, and in that case onSaved is never called. onOpenOverview
     * depends on that callback to navigate.
     */
    public void saveAll(Callback onSaved) {
        if (data != null) {
            data.saveAllItems(getLastLocation(), onSaved);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parameter named data shadows the field here. Only request code 1000 is handled;
        // every other code goes to the superclass.
        switch (requestCode) {
            case 1000: {
                // The photo goes to whichever pager page is current. A cancel is only logged,
                // while any other non-OK result also shows an error toast.
                if (resultCode == Activity.RESULT_OK) {
                    String photoName = data.getStringExtra("extra_output_path");
                    LogUtils.i(TAG, "Successfully captured photo: " + photoName);

                    MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
                    if (adapter != null) {
                        adapter.onPhotoCaptured(viewPager.getCurrentItem(), photoName);
                    }
                } else {
                    LogUtils.d(TAG, "Unable to capture photo");
                    if (resultCode != Activity.RESULT_CANCELED) {
                        showToast(R.string.photo_capture_error_general);
                    }
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Loader<MeasurementAndPlotData> onCreateLoader(int id, Bundle args) {
        // The loader gets the current user plus every argument read in onCreate, the same values
        // that dataArgs() compares.
        User user = FieldTrialsApplication.getCurrentUser();
        return new MeasurementAndPlotLoader(getBaseActivity(), user, datasetId, dimensionIds, referenceDimId, factId, canAdd);
    }

    @Override
    public void onLoadFinished(Loader<MeasurementAndPlotData> loader, MeasurementAndPlotData data) {
        // Keep current view settings
        if (this.data != null) {
            data.measurementsVisibility = this.data.measurementsVisibility;
            data.preferredUnitSystem = this.data.preferredUnitSystem;
        }
        // Computed before the field is replaced. A replay of the same object gives false.
        boolean changed = this.data != data;
        // Updated on every delivery, including replays, so the static copy always matches the
        // latest arguments.
        lastData = data;
        lastDataArgs = dataArgs();
        this.data = data;

        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
        // A null adapter means this is the first delivery for the current view. The pager is
        // attached to the activity only when there is more than one page.
        if (adapter == null) {
            adapter = new MeasurementPagerAdapter(this.data, this);
            viewPager.setAdapter(adapter);
            if (adapter.getCount() > 1) {
                ((MeasurementActivity) getActivity()).attachPager(viewPager);
            }
        } else if (changed) {
            // Reattach the existing adapter to the new data
            adapter.setData(data);
        }

        LogUtils.i(TAG, "loaded measurements data");
    }

    /**
     * Nothing is released, so data keeps pointing at the last delivered result.
     */
    @Override
    public void onLoaderReset(Loader<MeasurementAndPlotData> loader) {

    }

    /**
     * Restores the plot name search in the menu, posted so that it runs
     * after the menu has been set up.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Nothing is posted before data exists, since the filter lives on the data object. A
        // posted delay of 0 still runs after the current main-thread message.
        if (data != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::restoreSearchQuery, 0);
        }
    }

    private void restoreSearchQuery() {
        MeasurementActivity activity = (MeasurementActivity) getActivity();
        MenuItem itemSearch = activity.getSearchMenuItem();
        // The menu item may not exist yet, and in that case the restore is skipped.
        if (itemSearch == null) {
            return;
        }

        if (data != null && !TextUtils.isEmpty(data.getPlotNameFilter())) {
            SearchView searchMenuItem = ((SearchView) itemSearch.getActionView());
            // The activity's listener is detached only while the action view expands. It is
            // attached again before setQuery, so the restored text reaches the activity. The false
            // argument means the query is not submitted.
            searchMenuItem.setOnQueryTextListener(null);
            itemSearch.expandActionView();
            searchMenuItem.setOnQueryTextListener(activity);
            searchMenuItem.setQuery(data.getPlotNameFilter(), false);
            // Keeps focus, and with it the keyboard, off the restored search field.
            searchMenuItem.clearFocus();
        }
    }

    public boolean ready() {
        return data != null;
    }

    /**
     * @return a copy of the values in measurementsVisibility.
     * null if no visibility map is set
     */
    public Map<BrameTor, Boolean> getFilteredMeasurements() {
        if (data.measurementsVisibility != null) {
            // Maps.newLinkedHashMap keeps the source's iteration order, and later changes to the
            // returned map do not touch data.
            return Maps.newLinkedHashMap(data.measurementsVisibility);
        } else {
            return null;
        }
    }

    public boolean getShowCompleted() {
        return data.showCompleted;
    }

    /**
     * Stores the caller's map itself, not a copy, then applies the completed flag before
     * refreshing.
     */
    public void setFilteredMeasurements(Map<BrameTor, Boolean> mmMap, boolean showCompleted) {
        this.data.measurementsVisibility = mmMap;
        if (showCompleted) {
            data.showCompleted();
        } else {
            data.hideCompleted();
        }
        refreshVisibility();
    }

    public void setPlotNameFilter(String name) {
        data.setPlotNameFilter(name);
        refreshVisibility();
    }

    private void refreshVisibility() {
        // This assumes the adapter is set, so it is only valid after the first load.
        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
        adapter.refreshVisibility();
    }

    public UnitSystem getPreferredUnitSystem() {
        return data.preferredUnitSystem;
    }

    public void setPreferredUnitSystem(UnitSystem system) {
        // refreshAll follows because every displayed value may need converting to the new unit
        // system.
        data.preferredUnitSystem = system;
        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
        adapter.refreshAll();
    }

    /**
     * Called by the sync broadcast receiver and after results are saved. The adapter update runs
     * in the callback once data.refreshState finishes, and the adapter is checked for null again
     * there.
     */
    public void refreshItemsState() {
        if (data == null) {
            LogUtils.d(TAG, "not refreshing item state, not loaded yet");
            return;
        }

        LogUtils.i(TAG, "refreshing item state");
        data.refreshState(() -> {
            MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                adapter.refreshItemsState();
            }
        });
    }

    @Override
    public void confirmDelete(Callback callback) {
        // The callback runs only on the positive button. Cancel closes the dialog with no action.
        // The message joins two strings with a blank line between them.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.confirm_deletion_title)
                .setMessage(String.format(Locale.getDefault(),
                        "%s\n\n%s",
                        getString(R.string.measurement_delete_message_1),
                        getString(R.string.measurement_delete_message_2)))
                .setPositiveButton(R.string.delete_lowercase, (di, i) -> callback.call())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void openExternalMap(double latitude, double longitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds the URI from the doubles' string forms. Example: 52.5 and 13.4 give
        // "geo:52.5,13.4". If no app handles it, the exception is caught and nothing happens.
        intent.setData(Uri.parse("geo:" + latitude + "," + longitude));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    public void onShowInfoClicked(BrameTor measurement) {
        MMHelpActivity.start(getContext(), measurement);
    }

    @Override
    public void onApplyMeasurementToAllPlots(BrameTor mm, Object objectValue) {
        // Exactly one of the descriptor arguments is non-null. The target fragment is set so the
        // dialog can reach onApplyMeasurementToAllPlotsConfirmed later.
        ApplyToAllPlotsDialog dialog = ApplyToAllPlotsDialog.newInstance(null, mm, objectValue);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "apply-dialog");
    }

    @Override
    public void onApplyMeasurementToAllPlots(DatasetDimensionMeta ddm, Object objectValue) {
        ApplyToAllPlotsDialog dialog = ApplyToAllPlotsDialog.newInstance(ddm, null, objectValue);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "apply-dialog");
    }

    @Override
    public void onCreateDimension(DatasetDimensionMeta ddm, BrameTor mm, MeasurementItem item) {
        // The position is -1 when the item is not in the list. It travels through the intent and
        // is read back in onDimensionCreated.
        int itemPosition = data.nonRankingItems.indexOf(item);
        Intent intent = new Intent(getContext(), CreateDimensionActivity.class);
        intent.putExtra("trial_id_extra", data.dataset.trial.getId());

        if (ddm != null) {
            LogUtils.i(TAG, "starting create dimension for ddm: " + ddm.getId());
            intent.putExtra("ddm_id_extra", ddm.getId());
            intent.putExtra("dm_id_extra", ddm.getDimensionMeta().getId());
            intent.putExtra("dm_name_extra", ddm.getName());
        }
        // If both ddm and mm are given, mm's dimension meta id and name overwrite the ones put for
        // ddm.
        if (mm != null) {
            LogUtils.i(TAG, "starting create dimension for mm: " + mm.getId());
            intent.putExtra("mm_id_extra", mm.getId());
            intent.putExtra("dm_id_extra", mm.dimensionMeta.getId());
            intent.putExtra("dm_name_extra", mm.dimensionMeta.name);
        }

        intent.putExtra("item_position_extra", itemPosition);

        // Started on the activity with request code 2, so the result goes to the activity's
        // onActivityResult rather than this fragment's.
        getActivity().startActivityForResult(intent, 2);
    }

    @Override
    public void onCreatePlot(Dataset dataset, MeasurementItem item) {
        // The new plot is tied to the dataset's first test subject, and the item's plot serves as
        // the template. Items without a plot do nothing.
        DatasetDimensionMeta testSubjectDDM = data.dataset.getFirstTestSubject();
        Plot template = item.plot;
        if (template == null) {
            return;
        }

        Intent intent = new Intent(getContext(), CreatePlotActivity.class);
        intent.putExtra("plot_template_id_extra", template.id);
        intent.putExtra("ddm_id_extra", testSubjectDDM.id);

        // Like the dimension flow, the result goes to the activity with request code 7 and returns
        // here through onPlotCreated.
        getActivity().startActivityForResult(intent, 7);
    }

    public void onDimensionCreated(@Nullable Intent intent) {
        // A null intent means the user cancelled. refreshAll redraws the items so the UI no longer
        // reflects the dimension that was never created.
        if (intent == null) {
            LogUtils.i(TAG, "create dimension cancelled by user");
            MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
            adapter.refreshAll();
            return;
        }

        String ddmId = intent.getStringExtra("ddm_id_extra");
        String mmId = intent.getStringExtra("mm_id_extra");
        String dimensionId = intent.getStringExtra("dim_id_extra");
        String dimensionName = intent.getStringExtra("dim_name_extra");
        // A missing position extra defaults to 0. The Dimension is rebuilt from the extras and
        // given the current time instead of being read from the database.
        int itemPosition = intent.getIntExtra("item_position_extra", 0);
        MeasurementItem item = data.nonRankingItems.get(itemPosition);
        Dimension dimension = new Dimension();
        dimension.id = dimensionId;
        dimension.name = dimensionName;
        dimension.createdTimestamp = new Date();

        if (ddmId != null) {
            DatasetDimensionMeta ddm = data.findDDM(ddmId);
            // If the ddm or mm id is unknown, the method returns early and the adapter is not
            // refreshed.
            if (ddm == null) return;

            dimension.dimensionMeta = ddm.getDimensionMeta();
            ddm.addDimensionToCache(dimension);
            item.setFreeDimension(ddm, dimensionId);
        }
        if (mmId != null) {
            BrameTor mm = data.findMM(mmId);
            if (mm == null) return;

            dimension.dimensionMeta = mm.dimensionMeta;
            // The new dimension is added to the cache of every entity-type meta that shares the
            // same dimension meta, so those other choice lists also offer it.
            for (BrameTor otherMm : data.dataset.getMeasurementMetas()) {
                if (BrameTorType.Companion.isEntityType(otherMm.type) && otherMm.dimensionMeta.equals(dimension.dimensionMeta)) {
                    otherMm.addDimensionToCache(dimension);
                }
            }
            item.setMeasurement(mm, dimensionId);
        }
        LogUtils.i(TAG, "added created dimension to UI: " + dimensionId);

        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
        // If both ids were present, the mm branch set dimensionMeta last, so its id decides which
        // choices are refreshed.
        adapter.refreshChoices(dimension.dimensionMeta.getId());
        adapter.refreshAutoFillDates();
    }

    public void onPlotCreated(Intent intent) {
        String plotId = intent.getStringExtra("plot_id");
        String dimensionId = intent.getStringExtra("dim_id");

        PlotDao plotDao;
        try {
            // A failure to obtain the DAO is rethrown unchecked, since this callback cannot
            // declare SQLException.
            plotDao = (PlotDao) getDao(Plot.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // Reload the plots in the background, then insert the new plot and update plot positions
        plotDao.inTransactionAsync(
                () -> new RefreshAfterNewPlot(dimensionId),
                result -> {
                    // The new plot is inserted only if the reloaded list contains its id.
                    // Positions are refreshed from the full list in either case.
                    Optional<Plot> plot = Iterables.tryFind(result.plots, p -> p.id.equals(plotId));
                    if (plot.isPresent()) {
                        data.insertPlot(plot.get());
                    }
                    data.refreshPlotPositions(result.plots);
                    if (result.dimension != null) {
                        data.addToDimensionCache(result.dimension);
                    }

                    MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
                    if (adapter != null) {
                        // After the data has been replaced, the adapter scrolls page 0 to the new
                        // plot.
                        adapter.setData(data);
                        adapter.scrollToPlot(0, plotId);
                    }
                });
    }

    @Override
    public void onOpenOverview(MeasurementItem item) {
        // Saves everything first so the overview reads current values. The navigation happens only
        // in the save callback, which never runs before data has loaded.
        saveAll(() -> {
            ArrayList<String> dimensionIds = new ArrayList<>();
            String ddmSite = null;
            for (DatasetDimensionMeta ddm : data.dataset.getDatasetDimensionMetas()) {
                // Collects each dimension id of the item's fact. Null ids are skipped. If more
                // than one ddm is a site, the last one wins for ddmSite.
                String did = (String) item.fact.getDimension(ddm);
                if (ddm.dimensionMeta.isSite()) {
                    ddmSite = did;
                }
                if (did != null) {
                    dimensionIds.add(did);
                }
            }
            // Include reference dim so we can open overview for consent plots.
            if (item.fact.referenceDimId != null) {
                dimensionIds.add(item.fact.referenceDimId);
            }

            // Request code 8; onReturnedFromOverview handles the return.
            ScreenRouter.openOverviewWithDimensions(getActivity(), Integer.valueOf(data.dataset.trial.id), ddmSite, dimensionIds, 8);
        });

    }

    public void onReturnedFromOverview() {
        // restartLoader drops the old loader and loads fresh. onLoadFinished then carries the
        // current visibility and unit settings over.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    public void onPlotSelected(Intent intent) {
        if (intent == null) {
            LogUtils.d(TAG, "plot selected, but intent is empty");
            return;
        }

        String plotId = intent.getStringExtra("plot_id");
        if (plotId == null) {
            LogUtils.d(TAG, "plot selected, but missing plot id");
            return;
        }

        int pagerPosition = viewPager.getCurrentItem();
        LogUtils.i(TAG, "plot selected: " + plotId);

        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
        // Scrolls to the selected plot on the currently visible page only.
        adapter.scrollToPlot(pagerPosition, plotId);
    }

    public void onGeoResult(Intent data) {
        // Geo results are parsed into a GeoJSONShape. Picture and signature results below are
        // stored as the raw string.
        onResult(data, GeoJSONShape::parse);
    }

    public void onPictureResult(Intent data) {
        onResult(data, s -> s);
    }


    public void onSignatureResult(Intent data) {
        onResult(data, s -> s);
    }

    /**
     * Extras identify the fact by ephemeral UUID and the meta by id. The target is null when no
     * item matches, and then only the adapter notification and the save happen.
     */
    private void onResult(Intent data, ParseResult parser) {
        String eid = data.getStringExtra("fact_ephemeral_id");
        String mmId = data.getStringExtra("mm_id");
        String result = data.getStringExtra("result");

        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();

        // UUID.fromString throws on a malformed id, and the meta lookup throws
        // NoSuchElementException when nothing matches.
        UUID ephemeralId = UUID.fromString(eid);
        MeasurementItem target = Iterables.find(this.data.nonRankingItems, item -> ephemeralId.equals(item.fact.getEphemeralID()), null);
        BrameTor meta = Iterables.find(this.data.nonRankingMeasurementMetas, mm -> mm.id.equals(mmId));

        if (target != null) {
            target.setMeasurement(meta, parser.parse(result));
            adapter.refreshAutoFillDates();
        }

        adapter.onResult(viewPager.getCurrentItem(), ephemeralId);

        // The item state is refreshed only after the save completes, so the indicators reflect the
        // persisted values.
        saveAll(this::refreshItemsState);
    }

    /**
     * If both ids are given, mm wins because it is looked up last. stringToObject reverses the
     * objectToString done in ApplyToAllPlotsDialog.newInstance, where the value was kept as a
     * string in the Bundle.
     */
    void onApplyMeasurementToAllPlotsConfirmed(@Nullable String ddmId, @Nullable String mmId, String unparsedValue) {
        LogUtils.i(TAG, "apply measurement ddmId = " + ddmId + ", mmId = " + mmId + " to all: " + unparsedValue);
        DynamicValuesHelper.Descriptor descriptor = null;
        if (ddmId != null) {
            descriptor = data.findDDM(ddmId);
        }
        if (mmId != null) {
            descriptor = data.findMM(mmId);
        }
        if (descriptor == null) {
            LogUtils.e(TAG, "missing descriptor", new IllegalArgumentException());
            return;
        }

        Object parsedValue = DynamicValuesHelper.stringToObject(descriptor.getType(), unparsedValue);
        data.setAllNonRankingItems(descriptor, parsedValue);
        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
        adapter.refreshAll();
    }

    public void deletePhoto(String photoName) {
        LogUtils.i(TAG, "deleting photo for: " + photoName);
        boolean deleted = false;
        // The break check runs at the top of the loop, so the first item whose deleteExtra returns
        // true ends the search. That item is saved from the deleteExtra callback.
        for (MeasurementItem item : this.data.nonRankingItems) {
            if (deleted) {
                break;
            }

            deleted = item.deleteExtra(
                    getDatabaseHelper(),
                    photoName,
                    extra -> {
                        data.saveItem(item, getLastLocation(), null);
                    });
        }

        // The adapter refreshes even when no item held the photo.
        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
        adapter.refreshAll();
    }

    private class SyncUpdatedRecordsStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast matching the filter from onStart triggers a refresh, which skips
            // itself while data is null.
            refreshItemsState();
        }
    }


    /**
     * Its arguments hold only ids and the value as a string. The ids are resolved to metas by the
     * target fragment when the user confirms.
     */
    public static class ApplyToAllPlotsDialog extends DialogFragment {
        private static final String DDM_ID_ARG = "ddm_id";
        private static final String MM_ID_ARG = "mm_id";
        private static final String VALUE_ARG = "value";

        TextView descriptionLabel;
        RecyclerView itemList;
        ItemsAdapter itemListAdapter;

        AlertDialog dialog;

        public static ApplyToAllPlotsDialog newInstance(DatasetDimensionMeta ddm,
                                                        BrameTor mm,
                                                        Object value) {
            // If both ddm and mm are given, mm becomes the descriptor, and its type decides how
            // the value is turned into a string. If neither is given, newInstance throws.
            DynamicValuesHelper.Descriptor descriptor = null;
            ApplyToAllPlotsDialog dialog = new ApplyToAllPlotsDialog();
            Bundle args = new Bundle();
            if (ddm != null) {
                descriptor = ddm;
                args.putString(DDM_ID_ARG, ddm.getId());
            }
            if (mm != null) {
                descriptor = mm;
                args.putString(MM_ID_ARG, mm.getId());
            }
            if (descriptor == null) {
                throw new IllegalArgumentException("Either ddm or mm must be not-null");
            }
            String value_string = DynamicValuesHelper.objectToString(descriptor.getType(), value);
            args.putString(VALUE_ARG, value_string);
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = View.inflate(getContext(), R.layout.fragment_measurement_apply_to_all_plots, null);
            descriptionLabel = view.findViewById(R.id.description);
            itemList = view.findViewById(R.id.item_list);

            // A count of 0 is shown until onActivityCreated, which runs after this method, knows
            // the real item count.
            String description = getString(R.string.apply_to_all_plots_description, 0);
            descriptionLabel.setText(description);

            dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.apply_to_all_plots_title)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (di, i) -> onPositiveButtonClicked())
                    .setView(view)
                    .create();

            return dialog;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            MeasurementActivity activity = (MeasurementActivity) getActivity();
            itemListAdapter = new ItemsAdapter(activity);
            itemList.setAdapter(itemListAdapter);

            // Reads the target fragment's private data directly. The list shown is the same
            // nonRankingItems list that the apply action changes.
            MeasurementFragment targetFragment = (MeasurementFragment) getTargetFragment();
            if (targetFragment.data != null && !targetFragment.data.nonRankingItems.isEmpty()) {
                List<MeasurementItem> allItems = targetFragment.data.nonRankingItems;
                itemListAdapter.setItems(allItems);

                String description = getString(R.string.apply_to_all_plots_description, allItems.size());
                descriptionLabel.setText(description);
            }
        }

        private void onPositiveButtonClicked() {
            // The ids and value are read at click time from the arguments, so they survive dialog
            // re-creation.
            Bundle args = getArguments();
            String ddmId = args.getString(DDM_ID_ARG);
            String mmId = args.getString(MM_ID_ARG);
            String unparsedValue = args.getString(VALUE_ARG);

            MeasurementFragment target = (MeasurementFragment) getTargetFragment();
            target.onApplyMeasurementToAllPlotsConfirmed(ddmId, mmId, unparsedValue);
        }

        static class ItemHolder extends RecyclerArrayAdapter.ViewHolder {

            TextView titleView;
            TextView subtitleView;

            ItemHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.title);
                subtitleView = view.findViewById(R.id.subtitle);
            }
        }

        /**
         * Each row shows the item's title, resolved with the adapter's context, and its subtitle.
         */
        static class ItemsAdapter extends RecyclerArrayAdapter<MeasurementItem, ApplyToAllPlotsDialog.ItemHolder> {
            ItemsAdapter(Activity context) {
                super(context, R.layout.list_item_measurement_plot);
            }

            @Override
            protected ApplyToAllPlotsDialog.ItemHolder createHolder(View view, int viewType) {
                return new ApplyToAllPlotsDialog.ItemHolder(view);
            }

            @Override
            protected void populateView(ApplyToAllPlotsDialog.ItemHolder holder, MeasurementItem item, List<Object> payloads) {
                holder.titleView.setText(item.getTitle(context));
                holder.subtitleView.setText(item.getSubtitle());
            }
        }
    }

    /**
     * Turns the "result" string extra into the value stored on the item.
     */
    private interface ParseResult {
        Object parse(String result);
    }

    /**
     * An inner class, so it reads the fragment's data, dimensionIds and referenceDimId. Its
     * constructor does the database work inside inTransactionAsync. dimension stays null when no
     * id is given, and onPlotCreated checks for that.
     */
    private class RefreshAfterNewPlot {
        Dimension dimension;
        List<Plot> plots;

        RefreshAfterNewPlot(String dimensionId) throws SQLException {
            this.plots = MeasurementAndPlotLoader.searchPlots(data.dataset, dimensionIds, referenceDimId);
            if (dimensionId != null) {
                this.dimension = Dao.dimension.queryForId(dimensionId);
            }
        }
    }
}
