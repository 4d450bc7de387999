/*
 * Hosts the plot measurement editor. It loads a PlotEditorState through loader 1101 from its
 * arguments, binds that state to a MeasurementPagerAdapter on a ViewPager, and routes user actions
 * and activity results back into the state. Edits are saved when focus leaves a
 * MeasurementCollectionView and whenever runWhenModelReady runs, each time with the last tracked
 * location; most changes then refresh or reload the pager adapter. A local broadcast listened for
 * between onResume and onPause refreshes sync state. The nested ApplyDialogFragment previews the
 * items and calls applyToAll to set one value across all of them. The model field is null until
 * the first load finishes, and many public methods expect it to be set.
 */
package app.photos;

import app.chart.FactLocationModel;

import kotlin.Pair;
import kotlin.Unit;

import app.models.DatasetDimensionMetaModel;
import app.models.DimensionMetaModel;
import app.models.DimensionModel;
import app.models.EntryDimensionModel;
import app.models.DimensionAttributeValueModel;
import app.models.BrameTorModel;
import app.models.PlotModel;
import app.models.SyncState;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BaseBundle;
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
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.measurement.items.MeasurementItem;
import app.measurement.items.MeasurementItemsBuilder;
import app.measurement.items.PlotEditorState;

import com.belvania.fieldtrials.utils.Callback;
import app.messages.android.Logger;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.CreateDimensionActivity;
import com.belvania.fieldtrials.activities.MMHelpActivity;
import com.belvania.fieldtrials.activities.MeasurementActivity;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.createplot.CreatePlotActivity;
import com.belvania.fieldtrials.router.ScreenRouter;
import com.belvania.fieldtrials.views.widgets.measurement.MeasurementCollectionView;

import base.BaseActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlinx.datetime.Clock;

import org.koin.java.KoinJavaComponent;

import fragments.BaseFragment;

import com.belvania.fieldtrials.views.adapters.RecyclerArrayAdapter;

import loaders.LoaderBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MeasurementFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, MeasurementAdapter.ItemListener, DeletePhotoDialog.DeleteListener {
    /**
     * Request code that onActivityResult handles itself; every other request code goes to the
     * superclass.
     */
    private static final int CAPTURE_PHOTO_RESULT = 1000;
    private String factId;
    private int datasetId;
    /**
     * Read back from the "dimension_ids" argument, so it is null when newInstance was given null.
     */
    private ArrayList dimensionIds;
    private String referenceDimId;
    ViewPager viewPager;
    private PlotEditorState model;
    private boolean canAdd;
    /**
     * Mirrors model after each load. Because the instance is retained, it lives across view
     * recreation and is dropped in onDestroy only when the activity is finishing.
     */
    private PlotEditorState cachedModel;
    private RefreshReceiver refreshReceiver = new RefreshReceiver();
    /**
     * The collection view that last held focus. Its item is saved when focus moves to another
     * collection view or out of all of them.
     */
    private MeasurementCollectionView attachedCollectionView = null;
    /**
     * Kept in a field so that onDestroyView removes the same listener instance it registered.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener focusListener;

    /**
     * Walks up the parent chain until it meets a MeasurementCollectionView. It returns null for a
     * null view, or when a parent is not a View before one is found, so focus outside any item
     * yields null.
     */
    private MeasurementCollectionView findCollectionView(View view) {
        while (view != null && !(view instanceof MeasurementCollectionView)) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent: null;
        }
        return (MeasurementCollectionView) view;
    }

    /**
     * Null when the location tracker has no last location, so saves may run without a location.
     */
    private FactLocationModel getFactLocation() {
        GeoJSONPoint point = getPlotPoint();
        return point != null ? point.toFactLocationModel(): null;
    }

    private GeoJSONPoint getPlotPoint() {
        // Casts the host to BaseActivity, so the fragment must live in one.
        return ((BaseActivity) getActivity()).getLocationTracker().getLastLocation();
    }

    /**
     * Receives the sync-updated broadcast. refreshItemState itself ignores it while no model is
     * loaded.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshItemState();
        }
    }

    /**
     * Packs the arguments that onCreate reads back. "dimension_ids" is left out when null, and
     * setRetainInstance keeps model and cachedModel alive across configuration changes.
     */
    public static MeasurementFragment newInstance(int datasetId, ArrayList dimensionIds, String referenceDimId, String factId, boolean canAdd) {
        MeasurementFragment fragment = new MeasurementFragment();

        Bundle args = new Bundle();

        args.putInt("dataset_id", datasetId);
        
        if(dimensionIds != null) {
            args.putStringArrayList("dimension_ids", dimensionIds);
        }

        args.putString("reference_dim_id", referenceDimId);

        args.putString("fact_id", factId);

        args.putBoolean("can_add", canAdd);
        
        fragment.setArguments(args);
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        MeasurementFragment fragment = this;
        // Routes every focus change in the fragment's view tree to onGlobalFocusChanged, which
        // drives saving.
        focusListener = (oldFocus, newFocus) -> {
            fragment.onGlobalFocusChanged(oldFocus, newFocus);
        };
        view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        // getView can already be null here, so removal is guarded; clearing the field afterwards
        // lets a later onViewCreated register a new listener.
        if(view != null && focusListener != null) {
            view.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        }
        focusListener = null;
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            this.datasetId = getArguments().getInt("dataset_id");

            this.dimensionIds = getArguments().getStringArrayList("dimension_ids");

            this.factId = getArguments().getString("fact_id");

            this.referenceDimId = getArguments().getString("reference_dim_id");

            this.canAdd = getArguments().getBoolean("can_add");
        }

        Logger.info("Measurement", "Creating measurement fragment. Selected dimension ids: " + dimensionIds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu, where the search view is expanded again if a filter is
        // active.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.measurement_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Three cases: a cached state is rebound without loading, a fresh fragment starts loader
        // 1101, and a retained model is rebound to the new view.
        if(model == null && cachedModel != null) {
            loadModel(null, cachedModel);
        } else if(model == null) {
            // initLoader reuses an existing loader with this id and redelivers its data; otherwise
            // it asks onCreateLoader for a new one.
            LoaderManager.getInstance(this).initLoader(1101, null, this);
        } else {
            loadModel(null, model);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cached state is dropped only when getActivity() reports it is finishing; otherwise it is kept
        // so onActivityCreated can rebind without reloading.
        if(getActivity() != null && getActivity().isFinishing())
            cachedModel = null;
    }

    /**
     * The previous model's visibility map is copied into the new result first, so filters survive
     * a reload. firstLoad is true only when a different state instance arrives. A new view has no
     * adapter yet, so one is built and tabs are set up when there is more than one page. An
     * existing adapter gets setModel only for a new instance; rebinding the same state leaves it
     * alone.
     */
    public void loadModel(Loader loader, PlotEditorState result) {
        if(model != null) {
            result.setVisibility((Map) model.getVisibilityFlow().getValue());
        }
        boolean firstLoad = model != result;
        
        cachedModel = result;
        model = result;

        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
        if(adapter == null) {
            adapter = new MeasurementPagerAdapter(this.model, this);
            viewPager.setAdapter(adapter);

            if(adapter.getCount() > 1) {
                ((MeasurementActivity) getActivity()).setupTabs(viewPager);
            }
        } else if(firstLoad) {
            adapter.setModel(result);
        }

        Logger.info("Measurement", "loaded measurements data");
    }

    public boolean hasModel() {
        return model != null;
    }

    /**
     * Reads the loading flag from the state, so the model must be loaded before this is called.
     */
    public boolean isBusy() {
        return model.getLoadingFlow().getValue();
    }

    @Override
    public void onDeleteConfirmed(String extraId) {
        deletePhoto(extraId);
    }

    /**
     * Deletes the extra, then refreshItems saves all items and afterwards refreshes the pager
     * adapter.
     */
    public void deletePhoto(String path) {
        Logger.info("Measurement", "deleting photo for: " + path);
        MeasurementFragment fragment = this;
        model.deleteExtra(path, () -> fragment.refreshItems());
    }

    private Unit refreshItems() {
        MeasurementFragment fragment = this;
        model.saveAll(getFactLocation(), () -> fragment.reloadAdapter());
        return Unit.INSTANCE;
    }

    /**
     * toMap returns a snapshot of the visibility map, so the caller's copy does not follow later
     * filter changes; it is null when the flow holds no value.
     */
    public Map getValueMap() {
        return model.getVisibilityFlow().getValue() != null ? MapsKt.toMap((Map) model.getVisibilityFlow().getValue()) : null;
    }

    /**
     * Returns early when the result intent or its plot_id is missing; otherwise it scrolls within
     * the page currently shown.
     */
    public void onPlotSelected(Intent data) {
        if(data == null) {
            Logger.warn("Measurement", "plot selected, but intent is empty");
            return;
        }

        String plotId = data.getStringExtra("plot_id");
        if(plotId == null) {
            Logger.warn("Measurement", "plot selected, but missing plot id");
            return;
        }
        
        int pos = viewPager.getCurrentItem();

        Logger.info("Measurement", "plot selected: " + plotId);
        ((MeasurementPagerAdapter) viewPager.getAdapter()).scrollToItem(pos, plotId);
    }

    /**
     * Completion callback for addPlot. It pushes the model back into the adapter so the new plot
     * is included, then scrolls to it on page 0.
     */
    private Unit showPlot(String plotId) {
        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
        if(adapter != null) {
            adapter.setModel(model);
            adapter.scrollToItem(0, plotId);
        }

        return Unit.INSTANCE;
    }

    /**
     * A null intent means the user cancelled, so the pages are only refreshed. An id of 0 marks a
     * part as absent, and item_position defaults to the first item. If both ids are set, both
     * branches run and dimMetaId ends up with the measurement's meta id. A failed lookup returns
     * before the adapter is touched.
     */
    public void onDimensionCreated(Intent data) {
        if(data == null) {
            Logger.info("Measurement", "create dimension cancelled by user");
            ((MeasurementPagerAdapter) viewPager.getAdapter()).refreshAll();
            return;
        }

        int ddmId = data.getIntExtra("ddm_id_extra", 0);
        int mmId = data.getIntExtra("mm_id_extra", 0);
        String dimId = data.getStringExtra("dim_id_extra");
        String dimName = data.getStringExtra("dim_name_extra");
        int itemPos = data.getIntExtra("item_position_extra", 0);
        int dimMetaId = 0;

        MeasurementItem item = model.itemAt(itemPos);

        if(ddmId != 0) {
            DatasetDimensionMetaModel ddm = model.findDimensionMeta(ddmId);
            if(ddm == null) {
                return;
            }

            // Builds a new draft dimension stamped with the current time and no attribute values,
            // linked to the ddm's dimension meta.
            DimensionModel dimension = new DimensionModel(dimId, dimName, "", SyncState.DRAFT, Clock.System.INSTANCE.now(), ddm.getDimensionMetaId(), new ArrayList<DimensionAttributeValueModel>());
            dimMetaId = dimension.getDimensionMetaId();

            model.replaceDimension(item, ddm, dimension);
        }

        if(mmId != 0) {
            BrameTorModel mm = model.findBrameTor(mmId);
            if(mm == null) {
                return;
            }

            DimensionModel dimension = new DimensionModel(dimId, dimName, "", SyncState.DRAFT, Clock.System.INSTANCE.now(), mm.getDimensionMetaId(), new ArrayList<DimensionAttributeValueModel>());

            dimMetaId = dimension.getDimensionMetaId();
            model.addDimensionValue(item, mm, dimension);
        }

        Logger.info("Measurement", "added created dimension to UI: " + dimId);
        MeasurementPagerAdapter currentAdapter = (MeasurementPagerAdapter) viewPager.getAdapter();
        // Marks items for the created dimension's meta id before the adapter is cleared. dimMetaId
        // stays 0 when neither id was present.
        currentAdapter.markAllAt(dimMetaId);
        currentAdapter.clearAll();
    }

    /**
     * Does nothing for items without a plot. Otherwise it opens plot creation from this plot as a
     * template under the primary dimension meta, with request code 7 started on the activity, so
     * the result goes to the activity.
     */
    @Override
    public void onCancelRequested(MeasurementItem item) {
        DatasetDimensionMetaModel ddm = model.getPrimaryDimensionMeta();
        PlotModel plot = item.getPlot();
        if(plot == null) {
            return;
        }

        Intent intent = new Intent(getContext(), CreatePlotActivity.class);
        intent.putExtra("plot_template_id_extra", plot.getId());
        intent.putExtra("ddm_id_extra", ddm.getId());

        getActivity().startActivityForResult(intent, 7);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader always delivers a PlotEditorState, which is handed to loadModel.
        loadModel(loader, (PlotEditorState) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Confirms the deletion in a dialog; the callback runs only when the positive button is
     * pressed.
     */
    @Override
    public void onItemAction(Callback callback) {
        new AlertDialog.Builder(getContext())
        .setTitle(R.string.delete_extra_title)
        .setMessage(String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.are_you_sure_you_want_to_delete_this_photo), getString(R.string.this_step_is_irreversible)))
        .setPositiveButton(R.string.delete, (dialog, which) -> callback.call())
        .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Captures the fragment's arguments when it is created, so a changed argument needs
     * restartLoader. loadData resolves MeasurementItemsBuilder through Koin on each load.
     */
    private static class MeasurementLoader extends LoaderBase {
        private final int datasetId;
        private final List dimensionIds;
        private final String referenceDimId;
        private final String factId;
        private final Boolean canAdd;

        MeasurementLoader(BaseActivity activity, int datasetId, List dimensionIds, String referenceDimId, String factId, Boolean canAdd) {
            super(activity);
            this.datasetId = datasetId;
            this.dimensionIds = dimensionIds;
            this.referenceDimId = referenceDimId;
            this.factId = factId;
            this.canAdd = canAdd;
            
        }

        @Override
        protected PlotEditorState loadData() {
            return ((MeasurementItemsBuilder)KoinJavaComponent.inject(MeasurementItemsBuilder.class).getValue()).load(datasetId, dimensionIds, referenceDimId, factId, canAdd);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new MeasurementLoader(requireBaseActivity(), datasetId, dimensionIds, referenceDimId, factId, canAdd);
    }

    /**
     * Saves all items first, so the overview opened by launchRouter sees the saved values.
     */
    @Override
    public void onFormClosed(MeasurementItem item) {
        MeasurementFragment fragment = this;
        runWhenModelReady(() -> {
            fragment.launchRouter(item);
        });
    }

    /**
     * For each dimension meta pair, takes the fact's first dimension with a matching meta id. The
     * id of a site meta becomes sid, where the last site pair wins and it may stay null. Found ids
     * are collected in pair order, and the reference dimension is appended last. Example: metas
     * [site, variety] with fact dimensions S1 and V2 and reference R give sid S1 and dimIds [S1,
     * V2, R]. Request code 8 is used.
     */
    private void launchRouter(MeasurementItem item) {
        ArrayList<String> dimIds = new ArrayList<>();
        String sid = null;
        for(Pair<?, DimensionMetaModel> dimensionPair : model.getDimensionMetaPairs()) {
            String dimensionId = null;
            for(EntryDimensionModel dimension : item.getFact().getDimensions()) {
                if(dimension.getDimensionMetaId() == dimensionPair.getSecond().getId()) {
                    dimensionId = dimension.getDimensionId();
                    break;
                }
            }

            if(dimensionPair.getSecond().isSite()) {
                sid = dimensionId;
            }

            if(dimensionId != null) {
                dimIds.add(dimensionId);
            }
        }

        if(item.getFact().getReferenceDimensionId() != null) {
            dimIds.add(item.getFact().getReferenceDimensionId());
        }

        ScreenRouter.openOverviewWithDimensions(getActivity(), model.getTrialId(), sid, dimIds, 8);
    }

    /**
     * Opens the apply dialog for a measurement value. The target fragment lets the dialog call
     * applyToAll back here.
     */
    @Override
    public void onFieldChanged(BrameTorModel measurement, String text) {
        ApplyDialogFragment dialog = ApplyDialogFragment.newInstance(null, measurement, text, model);
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), "apply-dialog");
    }

    /**
     * Same flow as onFieldChanged, but for a dimension choice, so only the ddm is passed.
     */
    @Override
    public void onChoiceSelected(DatasetDimensionMetaModel ddm, String text) {
        ApplyDialogFragment dialog = ApplyDialogFragment.newInstance(ddm, null, text, model);
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), "apply-dialog");
    }

    // Moves focus to the next input, scrolling to the next item when the current one has none left
    @Override
    public boolean onFocusNext(MeasurementCollectionView view) {
        // True means the current item still had another input to focus.
        if(view.focusNextWidget()) {
            return true;
        }

        // -1 means there is no following item; returning false leaves the key handling to the
        // caller.
        int nextPos = model.nextIndexOf(view.getAttachedItem());
        if(nextPos == -1) {
            return false;
        }

        // Assumes the collection view sits directly in a RecyclerView with a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) ((RecyclerView) view.getParent()).getLayoutManager();
        layoutManager.scrollToPositionWithOffset(nextPos, 0);
        // Right after scrolling, the target row may not be laid out yet, so the view can be null.
        // In that case the model marks the position with highlightAt instead of focusing a widget
        // directly.
        View nextView = layoutManager.findViewByPosition(nextPos);
        if(nextView == null) {
            model.highlightAt(nextPos);
        } else if(nextView instanceof MeasurementCollectionView) {
            ((MeasurementCollectionView) nextView).focusNextWidget();
        }

        return true;
    }

    @Override
    public void onLocationSelected(double latitude, double longitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("geo:" + latitude + "," + longitude));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    private Unit reloadAdapter() {
        ((MeasurementPagerAdapter) viewPager.getAdapter()).refreshAll();
        return Unit.INSTANCE;
    }

    @Override
    public void onCreateValue(DatasetDimensionMetaModel ddm, BrameTorModel measurement, DimensionMetaModel dm, MeasurementItem item) {
        int itemPos = model.indexOf(item);
        Intent intent = new Intent(getContext(), CreateDimensionActivity.class);
        intent.putExtra("trial_id_extra", model.getTrialId());

        if(ddm != null) {
            Logger.info("Measurement", "starting create dimension for ddm: " + ddm.getId());
            intent.putExtra("ddm_id_extra", ddm.getId());
            intent.putExtra("dm_id_extra", ddm.getDimensionMetaId());
            intent.putExtra("dm_name_extra", dm.getName());
        }
        if(measurement != null) {
            Logger.info("Measurement", "starting create dimension for mm: " + measurement.getId());
            intent.putExtra("mm_id_extra", measurement.getId());
            intent.putExtra("dm_id_extra", measurement.getDimensionMetaId());
            intent.putExtra("dm_name_extra", dm.getName());
        }
        intent.putExtra("item_position_extra", itemPos);

        getActivity().startActivityForResult(intent, 2);
    }

    /**
     * restartLoader drops the current loader and builds a new one, so the fresh state reaches
     * loadModel as a new instance and replaces the adapter's model.
     */
    public void reloadData() {
        LoaderManager.getInstance(this).restartLoader(1101, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only photo capture results are handled here.
        if(requestCode != CAPTURE_PHOTO_RESULT) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if(resultCode == Activity.RESULT_OK) {
            // On success the intent is read directly, so it must carry extra_output_path. The
            // current page then scrolls to that photo.
            String photoPath = data.getStringExtra("extra_output_path");
            Logger.info("Measurement", "Successfully captured photo: " + photoPath);
            MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
            if(adapter != null) {
                adapter.scrollToPhoto(viewPager.getCurrentItem(), photoPath);
            }
        } else {
            Logger.warn("Measurement", "Unable to capture photo");

            // A plain cancel is only logged; any other failure code also shows a toast.
            if(resultCode != Activity.RESULT_CANCELED) {
                showToast(R.string.unable_to_capture_photo_please_try_again);
            }
        }
    }

    /**
     * Looks up each id that is given. When both lookups succeed, the dimension meta wins. When
     * neither succeeds, an error is logged and the pages are not refreshed.
     */
    void applyToAll(Integer ddmId, Integer mmId, String text) {
        Logger.info("Measurement", "apply measurement ddmId = " + ddmId + ", mmId = " + mmId + " to all: " + text);
        DatasetDimensionMetaModel ddm = null;
        BrameTorModel mm = null;
        if (ddmId != null) {
            ddm = model.findDimensionMeta(ddmId);
        }

        if (mmId != null) {
            mm = model.findBrameTor(mmId);
        }

        if(ddm == null && mm == null) {
            Logger.error("Measurement", "missing descriptor", new IllegalArgumentException());
            return;
        }

        if (ddm != null) {
            model.setDimensionForAll(ddm, text);
        } else {
            model.setMeasurementValueForAll(mm, text);
        }

        ((MeasurementPagerAdapter) viewPager.getAdapter()).refreshAll();
    }

    /**
     * Takes the model through its constructor. The no-arg constructor, used when the framework
     * recreates the dialog, leaves it null, and onActivityCreated then falls back to the target
     * fragment's model.
     */
    public static class ApplyDialogFragment extends DialogFragment {
        RecyclerView dimensionList;
        TextView countView;
        AlertDialog dialog;
        DimensionListAdapter dimensionAdapter;
        private final PlotEditorState model;

        public ApplyDialogFragment(PlotEditorState model) {
            this.model = model;
        }

        public ApplyDialogFragment() {
            this(null);
        }

        /**
         * Stores whichever ids are present. At least one of ddm or mm is required, otherwise it
         * throws before setting the arguments.
         */
        public static ApplyDialogFragment newInstance(DatasetDimensionMetaModel ddm, BrameTorModel mm, String text, PlotEditorState model) {
            ApplyDialogFragment fragment = new ApplyDialogFragment(model);
            Bundle args = new Bundle();

            if (ddm != null) {
                args.putInt("ddm_id", ddm.getId());
            }

            if (mm != null) {
                args.putInt("mm_id", mm.getId());
            }
            
            if (ddm == null && mm == null) {
                throw new IllegalArgumentException("Either ddm or mm must be not-null");
            }
    
            args.putString("value", text);

            fragment.setArguments(args);
            
            return fragment;
        }

        private void onPositiveClick(DialogInterface dialog, int which) {
            applyFromArguments();
        }

        /**
         * getInt yields 0 for an absent key, so ddmId or mmId arrive as 0 rather than null; they
         * are null only when there are no arguments at all.
         */
        private void applyFromArguments() {
            BaseBundle args = getArguments();

            Integer ddmId = args == null ? null: args.getInt("ddm_id");
            Integer mmId = args == null ? null: args.getInt("mm_id");
            String text = args != null ? args.getString("value"): null;
            
            ((MeasurementFragment) getTargetFragment()).applyToAll(ddmId, mmId, text);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Inflates the preview layout that holds the plot count and the item list.
            View view = View.inflate(getContext(), R.layout.dialog_dimension_name_preview, null);

            countView = (TextView) view.findViewById(R.id.item_count);
            dimensionList = (RecyclerView) view.findViewById(R.id.dimension_list);

            // The count starts at 0 and is replaced in onActivityCreated once the items are known.
            String text = getString(R.string.measurement_will_be_set_across_n_plots, 0);
            // The count starts at 0 and is replaced in onActivityCreated once the items are known.
            countView.setText(text);

            ApplyDialogFragment fragment = this;
            // The positive button runs applyFromArguments through onPositiveClick; cancel just
            // dismisses.
            dialog = new AlertDialog.Builder(getContext())
            .setTitle(R.string.apply_measurement_value_title)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.apply, (dialogInterface, i) -> fragment.onPositiveClick(dialogInterface, i))
            .setView(view)
            .create();

            return dialog;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            // The preview's titles and labels come from the constructor model, or from the target
            // fragment's model after recreation.
            dimensionAdapter = new DimensionListAdapter((MeasurementActivity) getActivity(), model != null ? model : ((MeasurementFragment) getTargetFragment()).model);
            
            dimensionList.setAdapter(dimensionAdapter);

            MeasurementFragment fragment = (MeasurementFragment) getTargetFragment();
            // The item list and count are filled from the target fragment's model. If that model
            // is missing or empty, the list stays empty and the count keeps showing 0.
            if(fragment.model != null && !fragment.model.getItems().isEmpty()) {
                List items = fragment.model.getItems();
                dimensionAdapter.setItems(items);
                countView.setText(getString(R.string.measurement_will_be_set_across_n_plots, items.size()));
            }
        }

        static class DimensionListAdapter extends RecyclerArrayAdapter {

            PlotEditorState model;

            DimensionListAdapter(Activity context, PlotEditorState model) {
                super(context, R.layout.row_dimension_preview);

                this.model = model;
            }

            @Override
            protected void populateView(RecyclerArrayAdapter.ViewHolder holder, Object item, List payload) {
                bindItem((DimensionViewHolder) holder, (MeasurementItem) item, payload);
            }

            @Override
            protected DimensionViewHolder createHolder(View view, int viewType) {
                return new DimensionViewHolder(view);
            }

            /**
             * Shows the item's title, with its dimension labels joined by ", ". Example: ["A",
             * "B", "C"] becomes "A, B, C", and an empty list gives an empty string.
             */
            protected void bindItem(DimensionViewHolder holder, MeasurementItem item, List payload) {

                holder.nameView.setText(model.getTitle(item));
                List<String> refList = model.getDimensionLabels(item);
                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < refList.size(); i++) {
                    builder.append(refList.get(i));

                    if (i < refList.size() - 1)
                        builder.append(", ");
                }

                holder.detailView.setText(builder.toString());
            }

        }

        /**
         * Caches the name and description views of one preview row.
         */
        static class DimensionViewHolder extends RecyclerArrayAdapter.ViewHolder {
            TextView nameView;
            TextView detailView;

            DimensionViewHolder(View view) {
                super(view);

                this.nameView = (TextView) view.findViewById(R.id.dim_name);

                this.detailView = (TextView) view.findViewById(R.id.dim_description);
            }
        }

    }

    /**
     * When focus leaves the attached collection view, its item is saved with the current location.
     * The header is refreshed only if the view still shows the same item, since a recycled view
     * may be bound to another item before the save completes. The newly focused view, or null,
     * becomes the attached one.
     */
    private void onGlobalFocusChanged(View oldFocus, View newFocus) {
        MeasurementCollectionView newView = findCollectionView(newFocus);
        MeasurementCollectionView attached = attachedCollectionView;
        if(newView != attached && attached != null) {
            MeasurementItem item = attached.getAttachedItem();
            MeasurementCollectionView attachedView = attachedCollectionView;
            model.save(item, getFactLocation(), () -> {
                if(attachedView.getAttachedItem() == item)
                    attachedView.refreshHeader();
                return Unit.INSTANCE;
            });
        }

        attachedCollectionView = newView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so sync broadcasts are ignored in the background.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(this.refreshReceiver, new IntentFilter("com.belvania.fieldtrials.broadcasts.sync_updated_records_state"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(this.refreshReceiver);

        // Saves every item on pause, with no callback to run afterwards.
        runWhenModelReady(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(model != null) {
            MeasurementFragment fragment = this;
            // A delay of 0 still posts to the end of the main queue, so the search view is
            // expanded after the menu has been built.
            new Handler(Looper.getMainLooper()).postDelayed(() -> fragment.expandSearchView(), 0);
        }
    }

    /**
     * Finds the item by fact_ephemeral_id and the measurement by mm_id, which defaults to 0. The
     * value is set only when the item is found, and the measurement may be null when no id
     * matches. The page scrolls to the fact id in every case, and then all items are saved before
     * the sync state is refreshed.
     */
    private void handleIntentResult(Intent data, StringTransform stringTransform) {
        String factId = data.getStringExtra("fact_ephemeral_id");
        int brameTorId = data.getIntExtra("mm_id", 0);

        String result = data.getStringExtra("result");
        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();

        MeasurementItem item = CollectionsKt.firstOrNull(model.getItems(), candidate -> factId != null && factId.equals(candidate.getFact().getId()));
        BrameTorModel mm = CollectionsKt.firstOrNull(model.getBrameTorList(), candidate -> candidate.getId() == brameTorId);

        if (item != null) {
            model.setMeasurementRawValue(item, mm, stringTransform.transform(result));
            adapter.clearAll();
        }

        adapter.scrollToItemId(viewPager.getCurrentItem(), factId);
        runWhenModelReady(this::refreshItemState);
    }

    public void onApplyResult(Intent data) {
        handleIntentResult(data, s -> s);
    }

    public void onValueEntered(Intent data) {
        handleIntentResult(data, s -> s);
    }

    public void onValueCaptured(Intent data) {
        handleIntentResult(data, s -> s);
    }

    /**
     * Applied to the returned result before it is stored. The three current callers all pass it
     * through unchanged.
     */
    private interface StringTransform {
        String transform(String s);
    }

    /**
     * Ignored until a model is loaded. After the state refresh, notifyAdapterChanged calls hideAll
     * on the pager adapter.
     */
    public void refreshItemState() {
        if(model == null) {
            Logger.warn("Measurement", "not refreshing item state, not loaded yet");
            return;
        }

        Logger.info("Measurement", "refreshing item state");
        MeasurementFragment fragment = this;
        model.refreshSyncState(() -> fragment.notifyAdapterChanged());
    }

    /**
     * Returns when no plot id was returned. Otherwise the plot is added under the fragment's
     * dimension ids and reference dimension, and showPlot scrolls to it once the add completes.
     */
    public void onPlotSelectedForDimension(Intent data) {
        String plotId = data.getStringExtra("plot_id");
        String dimId = data.getStringExtra("dim_id");

        if(plotId == null) {
            return;
        }

        MeasurementFragment fragment = this;
        model.addPlot(dimensionIds, referenceDimId, dimId, plotId, () -> fragment.showPlot(plotId));
    }

    private Unit notifyAdapterChanged() {
        MeasurementPagerAdapter adapter = (MeasurementPagerAdapter) viewPager.getAdapter();
        if(adapter != null) {
            adapter.hideAll();
        }

        return Unit.INSTANCE;
    }

    /**
     * A no-op when no model is loaded, in which case the callback is dropped. Otherwise all items
     * are saved with the current location and the callback runs when the save completes.
     */
    public void runWhenModelReady(Callback callback) {
        if(model == null) {
            return;
        }

        model.saveAll(getFactLocation(), () -> {
            if(callback != null) {
                callback.call();
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Stores the visibility map and busy flag in the state, then reloads every page so the filter
     * takes effect.
     */
    public void applyFilters(Map visibility, boolean isBusy) {
        model.setVisibility(visibility);
        model.setLoading(isBusy);
        refreshAdapter();
    }

    /**
     * Uses reloadAll, unlike the refreshAll calls after edits, because filter and search changes
     * alter which items appear.
     */
    private void refreshAdapter() {
        ((MeasurementPagerAdapter) viewPager.getAdapter()).reloadAll();
    }

    public void applySearch(String text) {
        model.setFilterText(text);
        refreshAdapter();
    }

    /**
     * Acts only when a filter text is stored. The query listener is detached while expanding,
     * because expanding the SearchView resets its text, which would otherwise reach the activity
     * and clear the filter. The stored text is then set again without submitting, and focus is
     * cleared.
     */
    private void expandSearchView() {
        MeasurementActivity activity = (MeasurementActivity) getActivity();
        MenuItem item = activity.getSearchMenuItem();
        if(item != null && model != null && !TextUtils.isEmpty((CharSequence) model.getFilterTextFlow().getValue())) {
            SearchView view = (SearchView) item.getActionView();
            view.setOnQueryTextListener(null);
            item.expandActionView();
            view.setOnQueryTextListener(activity);
            view.setQuery((CharSequence) model.getFilterTextFlow().getValue(), false);
            view.clearFocus();
        }
    }

    @Override
    public void onUnitsRequested(BrameTorModel measurement, List items) {
        MMHelpActivity.start(getContext(), measurement, items);
    }
}
