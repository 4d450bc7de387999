/*
 * Shows one trial's details as labelled rows with a list of its attached documents, and opens a
 * tapped document in an outside viewer. onCreate reads trial_id, and onViewCreated injects a
 * TrialSyncManager with that id, observes its state, and looks up every label and value view plus
 * the document list. Each state with data goes to bindTrial, which sets the activity title, shows
 * or hides each row pair by whether its text is empty, and hands the documents to the adapter.
 * Document taps are logged, then sent as a view intent built from a provider URI and the
 * document's MIME type.
 */
package app.selection;

import app.chart.DataState;
import app.chart.TrialDetailDataModel;

import com.belvania.fieldtrials.utils.FormattingUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

import app.models.TrialDocumentModel;

import app.trial.TrialSyncManager;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;
import analytics.ScreenName;

import org.koin.core.parameter.ParametersHolder;

import org.koin.java.KoinJavaComponent;

import fragments.BaseFragment;

import androidx.lifecycle.FlowLiveDataConversions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.ListUtils;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.trial.TrialDocumentFileProvider;

import java.util.HashMap;
import java.util.List;

public class TrialDetailFragment extends BaseFragment {

    /**
     * Created in onViewCreated through Koin with this fragment's trialId as its parameter; its
     * state flow drives bindTrial.
     */
    private TrialSyncManager viewModel;
    /**
     * Stays 0 when there are no arguments, and getInt also yields 0 if the key is missing.
     */
    private int trialId;
    private RecyclerView documentList;

    /**
     * Label views, each paired with one value view below through setOptionalRow; a label is shown
     * or hidden together with its value.
     */
    private TextView objectiveLabelView;
    private TextView descriptionLabelView;
    private TextView cropNameLabelView;
    private TextView cultivationTypeLabelView;
    private TextView plantsDateLabelView;
    private TextView fieldPreparationTypeLabelView;
    private TextView spaceBetweenRowsLabelView;
    private TextView spaceInsideRowsLabelView;
    private TextView squareMetersPerPlotLabelView;
    private TextView rowsPerPlotLabelView;
    private TextView borderLabelView;
    private TextView fieldSelectionLabelView;
    private TextView plotLengthLabelView;
    private TextView plotWidthLabelView;
    private TextView irrigationTypeLabelView;
    private TextView scheduledPlantingDateLabelView;
    private TextView documentsHeaderView;

    private TextView objectiveView;
    private TextView descriptionView;
    private TextView cropNameView;
    private TextView cultivationTypeView;
    private TextView plantsDateView;
    private TextView fieldPreparationTypeView;
    private TextView spaceBetweenRowsView;
    private TextView spaceInsideRowsView;
    private TextView squareMetersPerPlotView;
    private TextView rowsPerPlotView;
    private TextView borderView;
    private TextView fieldSelectionView;
    private TextView plotLengthView;
    private TextView plotWidthView;
    private TextView irrigationTypeView;
    private TextView scheduledPlantingDateView;


    /**
     * Created with the fragment so bindTrial can always hand it documents, and attached to the
     * RecyclerView in onViewCreated.
     */
    private DocumentAdapter documentAdapter = new DocumentAdapter();

    private final AnalyticsEventSink eventLogger = KoinJavaComponent.<AnalyticsEventSink>inject(AnalyticsEventSink.class).getValue();

    public TrialDetailFragment() {
        // Required empty public constructor
    }
    
    /**
     * Wraps trialId in a one-element list for Koin to pass to the TrialSyncManager definition;
     * trialId is read when Koin calls this, so onCreate must have set the field first.
     */
    private ParametersHolder createTrialViewState() {
        List<Object> trialIds = ListUtils.singletonArrayList(trialId);
        return new ParametersHolder(trialIds, false);
    }

    public static TrialDetailFragment newInstance(Integer trialId) {
        TrialDetailFragment fragment = new TrialDetailFragment();
        Bundle args = new Bundle();
        args.putInt("trial_id", trialId);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Hides both views when text is null or empty, e.g. "" hides the row and "Maize" shows it; the
     * value is written only when shown, so a hidden row keeps its old text.
     */
    private void setOptionalRow(TextView label, TextView value, String text) {
        if (TextUtils.isEmpty(text)) {
            label.setVisibility(View.GONE);
            value.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
            value.setVisibility(View.VISIBLE);
            value.setText(text);
        }
    }

    /**
     * The state's data must be a TrialDetailDataModel, since it is cast without a check; loading,
     * error and empty states are skipped so the last bound values stay on screen.
     */
    private void bindTrial(DataState state) {
        if (state.isError() || state.isLoading()) {
            return;
        }

        TrialDetailDataModel trial = (TrialDetailDataModel)state.getDataOrNull();
        if (trial == null) {
            return;
        }

        // Null names become "", which setOptionalRow treats like a missing value, hiding the row.
        String cropName = "";
        if (trial.getCropName() != null) {
            cropName = trial.getCropName();
        }

        String cultivationTypeName = "";
        if (trial.getCultivationTypeName() != null) {
            cultivationTypeName = trial.getCultivationTypeName();
        }

        String fieldPreparationTypeName = "";
        if (trial.getFieldPreparationTypeName() != null) {
            fieldPreparationTypeName = trial.getFieldPreparationTypeName();
        }

        String irrigationTypeName = "";
        if (trial.getIrrigationTypeName() != null) {
            irrigationTypeName = trial.getIrrigationTypeName();
        }

        String objective = "";
        if (trial.getObjective() != null) {
            objective = trial.getObjective();
        }

        // The title is set only while the fragment is attached to an activity; the rows below are
        // updated either way.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(trial.getName());
        }
        
        setOptionalRow(objectiveLabelView, objectiveView, objective);
        setOptionalRow(descriptionLabelView, descriptionView, trial.getDescription());
        setOptionalRow(cropNameLabelView, cropNameView, cropName);
        setOptionalRow(cultivationTypeLabelView, cultivationTypeView, cultivationTypeName);
        // Numeric values are shown as text from FormattingUtils.formatNumber, and the row is
        // hidden whenever that text is empty.
        setOptionalRow(plantsDateLabelView, plantsDateView, FormattingUtils.formatNumber(trial.getPlants()));
        setOptionalRow(fieldPreparationTypeLabelView, fieldPreparationTypeView, fieldPreparationTypeName);
        setOptionalRow(spaceBetweenRowsLabelView, spaceBetweenRowsView, FormattingUtils.formatNumber(trial.getSpaceBetweenRows()));
        setOptionalRow(spaceInsideRowsLabelView, spaceInsideRowsView, FormattingUtils.formatNumber(trial.getSpaceInsideRows()));
        setOptionalRow(squareMetersPerPlotLabelView, squareMetersPerPlotView, FormattingUtils.formatNumber(trial.getSquareMetersPerPlot()));
        setOptionalRow(rowsPerPlotLabelView, rowsPerPlotView, FormattingUtils.formatNumber(trial.getRowsPerPlot()));
        // Border and field selection are passed as they are, so a null value also hides its row.
        setOptionalRow(borderLabelView, borderView, trial.getBorder());
        setOptionalRow(fieldSelectionLabelView, fieldSelectionView, trial.getFieldSelection());
        setOptionalRow(plotLengthLabelView, plotLengthView, FormattingUtils.formatNumber(trial.getPlotLength()));
        setOptionalRow(plotWidthLabelView, plotWidthView, FormattingUtils.formatNumber(trial.getPlotWidth()));
        setOptionalRow(irrigationTypeLabelView, irrigationTypeView, irrigationTypeName);
        // A null date leaves this row as it was; otherwise the date is shown (ISO, e.g. 2025-04-20).
        if(trial.getScheduledPlantingDate()!=null) {
            setOptionalRow(scheduledPlantingDateLabelView, scheduledPlantingDateView, trial.getScheduledPlantingDate().toString());
        }
        // The documents list must be non-null here; an empty list hides the header and leaves the
        // list with no rows.
        ViewUtils.setVisible(documentsHeaderView, !trial.getDocuments().isEmpty());
        documentAdapter.setDocuments(trial.getDocuments());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The parameters lambda builds its list from trialId, which onCreate has already set by
        // this point.
        viewModel = KoinJavaComponent.<TrialSyncManager>inject(TrialSyncManager.class, null, () -> createTrialViewState()).getValue();
        // LiveData delivers only once the view lifecycle reaches STARTED, which is after this
        // method returns, so the views found below are set before bindTrial first runs.
        FlowLiveDataConversions.asLiveData(viewModel.getState())
                .observe(getViewLifecycleOwner(), this::bindTrial);

        // With no context the method returns before any view is found or the document list is set
        // up.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Each label and value view is looked up by its id; bindTrial later toggles them in the
        // pairs it passes to setOptionalRow.
        objectiveLabelView = view.findViewById(R.id.trial_detail_title_value);
        descriptionLabelView = view.findViewById(R.id.trial_detail_sponsor_value);
        cropNameLabelView = view.findViewById(R.id.trial_detail_investigator_value);
        cultivationTypeLabelView = view.findViewById(R.id.trial_detail_location_value);
        plantsDateLabelView = view.findViewById(R.id.trial_detail_start_date_value);
        fieldPreparationTypeLabelView = view.findViewById(R.id.trial_detail_end_date_value);
        spaceBetweenRowsLabelView = view.findViewById(R.id.trial_detail_title_plan__value);
        spaceInsideRowsLabelView = view.findViewById(R.id.trial_detail_title_general__value);
        squareMetersPerPlotLabelView = view.findViewById(R.id.trial_detail_name_value);
        rowsPerPlotLabelView = view.findViewById(R.id.trial_detail_code_value);
        borderLabelView = view.findViewById(R.id.trial_detail_starsizet_date_value);
        fieldSelectionLabelView = view.findViewById(R.id.trial_detail_end_date_value_2);
        plotLengthLabelView = view.findViewById(R.id.trial_detail_status_value);
        plotWidthLabelView = view.findViewById(R.id.trial_detail_type_value);
        irrigationTypeLabelView = view.findViewById(R.id.trial_detail_description_value);
        scheduledPlantingDateLabelView = view.findViewById(R.id.trial_detail_document_count_value);
        documentsHeaderView = view.findViewById(R.id.trial_detail_documents_title);

        objectiveView = view.findViewById(R.id.trial_detail_title_value_objecttive);

        descriptionView = view.findViewById(R.id.trial_detail_investigator_value_invest);

        cropNameView = view.findViewById(R.id.trial_detail_location_value_crop);

        cultivationTypeView = view.findViewById(R.id.trial_detail_start_date_cultive_value);

        plantsDateView = view.findViewById(R.id.trial_detail_start_date_plants_value);

        fieldPreparationTypeView = view.findViewById(R.id.trial_detail_end_date_value_field);

        spaceBetweenRowsView = view.findViewById(R.id.trial_detail_title_inter__value_inter);

        spaceInsideRowsView = view.findViewById(R.id.trial_detail_name_value_space_inside);

        squareMetersPerPlotView = view.findViewById(R.id.trial_detail_code_value_square);

        rowsPerPlotView = view.findViewById(R.id.trial_detail_starsizet_date_value_rows);

        borderView = view.findViewById(R.id.trial_detail_end_date_value_border);

        fieldSelectionView = view.findViewById(R.id.trial_detail_status_value_selection);

        plotLengthView = view.findViewById(R.id.trial_detail_type_value_plots);

        plotWidthView = view.findViewById(R.id.trial_detail_description_value_plot);

        irrigationTypeView = view.findViewById(R.id.trial_detail_document_count_value_c);

        scheduledPlantingDateView = view.findViewById(R.id.trial_detail_document_count_value_schedule);

        // Vertical list with dividers between rows, backed by the adapter created with the
        // fragment.
        documentList = (RecyclerView) view.findViewById(R.id.trial_detail_document_list);
        documentList.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        documentList.setLayoutManager(new LinearLayoutManager(context));
        documentList.setAdapter(documentAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            trialId = getArguments().getInt("trial_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_trial_detail, container, false);
    }

    /**
     * Adapter for the document list; rows follow whatever list setDocuments last received.
     */
    private class DocumentAdapter extends RecyclerView.Adapter<DocumentViewHolder> {
        /**
         * Null until bindTrial first runs; getItemCount reports 0 then, so no row is bound against
         * a null list.
         */
        private List<TrialDocumentModel> documents = null;

        /**
         * Keeps the given list itself rather than a copy and redraws every row, since
         * notifyDataSetChanged does not say which items changed.
         */
        void setDocuments(List<TrialDocumentModel> documents) {
            this.documents = documents;
            notifyDataSetChanged();
        }

        @Override
        public @NonNull
        DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View itemView = mInflater.inflate(R.layout.item_document, parent, false);
            return new DocumentViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return documents == null ? 0 : documents.size();
        }

        @Override
        public void onBindViewHolder(@NonNull DocumentViewHolder holder, int position) {
            bindDocument(holder, position);
        }

        public void bindDocument(DocumentViewHolder holder, int position) {
            TrialDocumentModel doc = documents.get(position);
            holder.bind(doc);
        }
    }

    /**
     * Inner class so a row can reach the fragment's eventLogger and getActivity when tapped.
     */
    class DocumentViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView titleView;

        DocumentViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.document_container);
            titleView = itemView.findViewById(R.id.document_title_value);
        }

        /**
         * Chooses the row's icon from the MIME type: Word, Excel and PowerPoint in both older and
         * Open XML forms, PDF, any image/ type such as image/png, and otherwise the unknown icon,
         * e.g. for text/plain. The MIME type must be non-null, as it is compared directly.
         */
        void bind(TrialDocumentModel doc) {
            int iconResource;
            if (
                    doc.getMimeType().equals("application/msword") ||
                            doc.getMimeType().equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            ) {
                iconResource = R.drawable.ic_document_doc;
            } else if (
                    doc.getMimeType().equals("application/vnd.ms-excel") ||
                            doc.getMimeType().equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            ) {
                iconResource = R.drawable.ic_document_xls;
            } else if (
                    doc.getMimeType().equals("application/vnd.ms-powerpoint") ||
                            doc.getMimeType().equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")
            ) {
                iconResource = R.drawable.ic_document_ppt;
            } else if (doc.getMimeType().equals("application/pdf")) {
                iconResource = R.drawable.ic_document_pdf;
            } else if (doc.getMimeType().startsWith("image/")) {
                iconResource = R.drawable.ic_document_image;
            } else {
                iconResource = R.drawable.ic_document_unknown;
            }

            // The icon is drawn as the background of the row's container view.
            container.setBackground(ContextCompat.getDrawable(itemView.getContext(), iconResource));

            titleView.setText(doc.getUserFilename());
            // The listener is set on every bind, so a recycled row always opens the document it
            // currently shows.
            itemView.setOnClickListener(v -> { openDocumentOnClick(doc, v); });
        }
        
        /**
         * Logs the tap with the document's id before trying to open it, so the tap is counted even
         * when opening then fails.
         */
        private void openDocumentOnClick(final TrialDocumentModel doc, View v) {
            eventLogger.trackEvent(new AnalyticEvent.TapEvent(ScreenName.TRIAL_DETAIL, "open_document", new DocumentOpenEvent(this, doc)));
            openDocument(doc);
        }

        /**
         * Does nothing if the fragment is no longer attached to an activity.
         */
        private void openDocument(final TrialDocumentModel doc) {
            Context context = getActivity();
            if (context == null) {
                return;
            }

            // A null URI from TrialDocumentFileProvider stops the open: the miss is logged with
            // the file id and a long toast is shown.
            Uri docUri = TrialDocumentFileProvider.buildDocumentUri(doc);
            if (docUri == null) {
                // Document hasn't been downloaded yet.
                eventLogger.trackEvent(new AnalyticEvent.MessageEvent("document_not_downloaded_yet", new HashMap<String, Object>() {{
                    put("file_id", doc.getId());
                }}));
                Toast.makeText(context, R.string.download_not_finished_toast_text, Toast.LENGTH_LONG).show();
                return;
            }

            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setDataAndType(docUri, doc.getMimeType());
            // The read grant lets the viewer app open the provider URI, and no-history keeps the
            // viewer out of the back stack once the user leaves it.
            openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                context.startActivity(openIntent);
            } catch (ActivityNotFoundException ex) {
                eventLogger.trackEvent(new AnalyticEvent.MessageEvent("document_no_app_to_open", new HashMap<String, Object>() {{
                    put("file_id", doc.getId());
                }}));
                Toast.makeText(context, context.getString(R.string.no_app_for_mime_type_toast_text, doc.getMimeType()), Toast.LENGTH_LONG).show();
            }
        }
    }
}
