/*
 * Shows one trial's fields and its attached documents, read from the local database through a
 * loader. newInstance puts the trial id into the arguments and onCreate reads it back.
 * onViewCreated binds every title/label pair and the document list, and onActivityCreated starts
 * the loader, whose load method fetches the trial and its documents in one Data object.
 * onLoadFinished stores that object and refreshUI fills each row, hiding rows that have no text.
 * Tapping a document logs an analytics event and hands the file's URI to another app, or shows a
 * toast when there is no URI or no app that can open it.
 */
package com.belvania.fieldtrials.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.analytics.ScreenName;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.TrialDocument;
import com.belvania.fieldtrials.fragments.base.BaseFragment;
import com.belvania.fieldtrials.trials.TrialDocumentFileProvider;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.DateUtils;
import com.belvania.fieldtrials.utils.FormattingUtils;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.belvania.fieldtrials.views.loaders.DatabaseLoader;

import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Implements the loader callbacks so LoaderManager delivers each Data result straight back to this
 * fragment.
 */
public class TrialDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<TrialDetailFragment.Data> {

	/**
	 * Identifies the only loader this fragment registers with initLoader.
	 */
	private static final int LOADER_ID = 1000;
	/**
	 * Key under which newInstance stores the trial id and onCreate reads it back.
	 */
	private static final String ARG_TRIAL_ID = "trial_id";

	/**
	 * Latest loader result: null before the first load and after a reset, and refreshUI does
	 * nothing while it is null.
	 */
	private Data data;
	private String trialId;
	/**
	 * Created along with the fragment so onViewCreated can attach it at once; it receives its
	 * documents in refreshUI.
	 */
	private DocumentAdapter documentAdapter = new DocumentAdapter();

	/**
	 * Each title has a matching label below, and setLabel shows or hides the two together.
	 */
	private TextView stageTitle;
	private TextView descriptionTitle;
	private TextView cropTitle;
	private TextView cultivationTypeTitle;
	private TextView plantsNumberTitle;
	private TextView fieldPreparationTypeTitle;
	private TextView spaceBetweenRowsTitle;
	private TextView spaceInsideRowsTitle;
	private TextView areaPerPlotTitle;
	private TextView rowsPerPlotTitle;
	private TextView borderTitle;
	private TextView fieldSelectionTitle;
	private TextView plotLengthTitle;
	private TextView plotWidthTitle;
	private TextView irrigationTypeTitle;
	private TextView scheduledPlantingDateTitle;
	private TextView documentsTitle;
	private TextView stageLabel;
	private TextView descriptionLabel;
	private TextView cropLabel;
	private TextView cultivationTypeLabel;
	private TextView plantsNumberLabel;
	private TextView fieldPreparationTypeLabel;
	private TextView spaceBetweenRowsLabel;
	private TextView spaceInsideRowsLabel;
	private TextView areaPerPlotLabel;
	private TextView rowsPerPlotLabel;
	private TextView borderLabel;
	private TextView fieldSelectionLabel;
	private TextView plotLengthLabel;
	private TextView plotWidthLabel;
	private TextView irrigationTypeLabel;
	private TextView scheduledPlantingDateLabel;
	private RecyclerView trialDocuments;
	/**
	 * Resolved from Koin when the fragment object is constructed, then shared by the view holders
	 * for tap and error events.
	 */
	private final EvriVelAnalyticsInterface analytics = (EvriVelAnalyticsInterface) KoinJavaComponent.inject(EvriVelAnalyticsInterface.class).getValue();

	public TrialDetailFragment() {}

	/**
	 * Passing the id through arguments rather than a field lets it survive, because Android
	 * restores a fragment's arguments when it recreates the fragment.
	 */
	public static TrialDetailFragment newInstance(String trialId) {
		TrialDetailFragment fragment = new TrialDetailFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TRIAL_ID, trialId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments trialId stays null, and that null is what DataLoader is given.
		if (getArguments() != null) {
			trialId = getArguments().getString(ARG_TRIAL_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_trial_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Context context = getContext();
		// Returns before any view is looked up, so the view fields stay unset in that case.
		if (context == null) {
			return;
		}
		stageTitle = (TextView) view.findViewById(R.id.stage_title);
		descriptionTitle = (TextView) view.findViewById(R.id.description_title);
		cropTitle = (TextView) view.findViewById(R.id.crop_title);
		cultivationTypeTitle = (TextView) view.findViewById(R.id.cultivation_type_title);
		plantsNumberTitle = (TextView) view.findViewById(R.id.plants_number_title);
		fieldPreparationTypeTitle = (TextView) view.findViewById(R.id.field_preparation_type_title);
		spaceBetweenRowsTitle = (TextView) view.findViewById(R.id.space_between_rows_title);
		spaceInsideRowsTitle = (TextView) view.findViewById(R.id.space_inside_rows_title);
		areaPerPlotTitle = (TextView) view.findViewById(R.id.area_per_plot_title);
		rowsPerPlotTitle = (TextView) view.findViewById(R.id.rows_per_plot_title);
		borderTitle = (TextView) view.findViewById(R.id.border_title);
		fieldSelectionTitle = (TextView) view.findViewById(R.id.field_selection_title);
		plotLengthTitle = (TextView) view.findViewById(R.id.plot_length_title);
		plotWidthTitle = (TextView) view.findViewById(R.id.plot_width_title);
		irrigationTypeTitle = (TextView) view.findViewById(R.id.irrigation_type_title);
		scheduledPlantingDateTitle = (TextView) view.findViewById(R.id.scheduled_planting_date_title);
		documentsTitle = (TextView) view.findViewById(R.id.documents_title);

		stageLabel = (TextView) view.findViewById(R.id.stage_label);
		descriptionLabel = (TextView) view.findViewById(R.id.description_label);
		cropLabel = (TextView) view.findViewById(R.id.crop_label);
		cultivationTypeLabel = (TextView) view.findViewById(R.id.cultivation_type_label);
		plantsNumberLabel = (TextView) view.findViewById(R.id.plants_number_label);
		fieldPreparationTypeLabel = (TextView) view.findViewById(R.id.field_preparation_type_label);
		spaceBetweenRowsLabel = (TextView) view.findViewById(R.id.space_between_rows_label);
		spaceInsideRowsLabel = (TextView) view.findViewById(R.id.space_inside_rows_label);
		areaPerPlotLabel = (TextView) view.findViewById(R.id.area_per_plot_label);
		rowsPerPlotLabel = (TextView) view.findViewById(R.id.rows_per_plot_label);
		borderLabel = (TextView) view.findViewById(R.id.border_label);
		fieldSelectionLabel = (TextView) view.findViewById(R.id.field_selection_label);
		plotLengthLabel = (TextView) view.findViewById(R.id.plot_length_label);
		plotWidthLabel = (TextView) view.findViewById(R.id.plot_width_label);
		irrigationTypeLabel = (TextView) view.findViewById(R.id.irrigation_type_label);
		scheduledPlantingDateLabel = (TextView) view.findViewById(R.id.scheduled_planting_date_label);
		trialDocuments = (RecyclerView) view.findViewById(R.id.trial_documents);
		// The divider and linear layout manager make a vertical list; the adapter holds no
		// documents yet, so it reports zero rows until the first load.
		trialDocuments.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
		trialDocuments.setLayoutManager(new LinearLayoutManager(context));
		trialDocuments.setAdapter(documentAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses a loader already registered under this id, for example after a
		// configuration change, and redelivers its last result; otherwise it calls onCreateLoader.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	protected void refreshUI() {
		// A null trial is treated as nothing to show, and the views keep whatever they displayed
		// before.
		if (data == null || data.trial == null) {
			return;
		}

		Trial trial = data.trial;

		// Related entities may be absent; an empty string makes setLabel hide that row instead of
		// showing a blank value.
		String cropName = trial.crop != null ?
				trial.crop.name : "";
		String cultivationName = trial.cultivationType != null ?
				trial.cultivationType.name : "";
		String fieldPreparationTypeName = trial.fieldPreparationType != null ?
				trial.fieldPreparationType.name : "";
		String irrigationTypeName = trial.irrigationType != null ?
				trial.irrigationType.name : "";
		String stageName = trial.stageDim != null ? trial.stageDim.name : "";
		Activity activity = getActivity();

		if (activity != null) {
			// The screen title becomes the trial name, set only while the fragment is attached to
			// an activity.
			activity.setTitle(trial.name);
		}

		setLabel(stageTitle, stageLabel, stageName);
		setLabel(descriptionTitle, descriptionLabel, trial.description);
		setLabel(cropTitle, cropLabel, cropName);
		setLabel(cultivationTypeTitle, cultivationTypeLabel, cultivationName);
		// Numeric fields pass through FormattingUtils.formatNumber, and whatever text it returns
		// decides through setLabel whether the row is shown.
		setLabel(plantsNumberTitle, plantsNumberLabel, FormattingUtils.formatNumber(trial.plants));
		setLabel(fieldPreparationTypeTitle, fieldPreparationTypeLabel, fieldPreparationTypeName);
		setLabel(spaceBetweenRowsTitle, spaceBetweenRowsLabel, FormattingUtils.formatNumber(trial.spaceBetweenRows));
		setLabel(spaceInsideRowsTitle, spaceInsideRowsLabel, FormattingUtils.formatNumber(trial.spaceInsideRows));
		setLabel(areaPerPlotTitle, areaPerPlotLabel, FormattingUtils.formatNumber(trial.squareMetersPerPlot));
		setLabel(rowsPerPlotTitle, rowsPerPlotLabel, FormattingUtils.formatNumber(trial.rowsPerPlot));
		setLabel(borderTitle, borderLabel, trial.border);
		setLabel(fieldSelectionTitle, fieldSelectionLabel, trial.fieldSelection);
		setLabel(plotLengthTitle, plotLengthLabel, FormattingUtils.formatNumber(trial.plotLength));
		setLabel(plotWidthTitle, plotWidthLabel, FormattingUtils.formatNumber(trial.plotWidth));
		setLabel(irrigationTypeTitle, irrigationTypeLabel, irrigationTypeName);
		// The date is formatted by DateUtils; its text is shown or hidden by setLabel in the same
		// way.
		setLabel(scheduledPlantingDateTitle, scheduledPlantingDateLabel, DateUtils.formatDate(trial.scheduledPlantingDate));

		// The documents heading appears only when at least one document exists, and the adapter
		// receives the same list.
		ViewUtils.setVisible(documentsTitle, data.documents.size() > 0);
		documentAdapter.setDocuments(data.documents);
	}

	/**
	 * TextUtils.isEmpty is true for both null and "". A null description hides both views, while
	 * "Row trial" shows both with that text. A hidden label keeps its old text, but it is not
	 * visible.
	 */
	private void setLabel(TextView title, TextView label, String text) {
		if (TextUtils.isEmpty(text)) {
			title.setVisibility(View.GONE);
			label.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			label.setVisibility(View.VISIBLE);
			label.setText(text);
		}
	}

	@Override
	public Loader<Data> onCreateLoader(int id, Bundle args) {
		// Called by initLoader only when no loader exists for LOADER_ID; the trial id read in
		// onCreate is what gets queried.
		return new DataLoader(getBaseActivity(), trialId);
	}

	@Override
	public void onLoadFinished(Loader<Data> loader, Data data) {
		// Stores the result first because refreshUI reads the field rather than taking a
		// parameter.
		this.data = data;
		refreshUI();
	}

	@Override
	public void onLoaderReset(Loader<Data> loader) {
		// With data null, refreshUI returns at once, so the screen keeps the values last shown.
		data = null;
		refreshUI();
	}

	/**
	 * Being static, the loader holds no reference to the fragment, so it keeps its own copy of the
	 * trial id.
	 */
	private static class DataLoader extends DatabaseLoader<Data> {

		private String trialId;

		public DataLoader(BaseActivity context, String trialId) {
			super(context);
			this.trialId = trialId;
		}

		@Override
		protected Data load() throws Exception {
			Data result = new Data();
			result.trial = Dao.trial.queryForId(trialId);
			result.documents = Dao.trialDocument
					.queryBuilder()
					.orderBy("userFileName", true)
					.where()
					.eq("trial_id", trialId)
					.query();
			return result;
		}
	}

	/**
	 * Holder that lets the loader return the trial and its documents together as one result.
	 */
	static class Data {
		Trial trial;
		List<TrialDocument> documents;
	}

	/**
	 * An inner class rather than a static one, so it can reach the fragment's analytics and
	 * getActivity.
	 */
	private class DocumentViewHolder extends RecyclerView.ViewHolder {

		private View fileType;
		private TextView userFileName;

		DocumentViewHolder(View itemView) {
			super(itemView);
			fileType = itemView.findViewById(R.id.file_type);
			userFileName = (TextView) itemView.findViewById(R.id.user_file_name);
		}

		void bind(final TrialDocument doc) {
			int fileTypeIcon;
			// Picks the icon from the exact MIME string; the comparison is case-sensitive. For
			// example, "application/pdf" gets the PDF icon and "image/png" gets the picture icon
			// by its "image/" prefix. Anything unmatched, such as "text/plain", gets the generic
			// icon. Word, Excel and PowerPoint each match both their older type and their Open XML
			// type.
			if (doc.mimeType.equals("application/msword") || doc.mimeType.equals(
					"application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
				fileTypeIcon = R.drawable.file_type_word;
			} else if (doc.mimeType.equals("application/vnd.ms-excel") ||
					doc.mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				fileTypeIcon = R.drawable.file_type_excel;
			} else if (doc.mimeType.equals("application/vnd.ms-powerpoint") ||
					doc.mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
				fileTypeIcon = R.drawable.file_type_powerpoint;
			} else if (doc.mimeType.equals("application/pdf")) {
				fileTypeIcon = R.drawable.file_type_pdf;
			} else if (doc.mimeType.startsWith("image/")) {
				fileTypeIcon = R.drawable.file_type_pic;
			} else {
				fileTypeIcon = R.drawable.file_type_other;
			}
			Context context = itemView.getContext();
			Drawable fileTypeDrawable = ContextCompat.getDrawable(context, fileTypeIcon);
			// The icon is drawn as the background of the file_type view, not as image content.
			fileType.setBackground(fileTypeDrawable);
			userFileName.setText(doc.userFileName);
			// The click listener is replaced on every bind, so a recycled row opens the document
			// it currently shows.
			itemView.setOnClickListener(view -> {
				// The anonymous HashMap subclass carries only the document id as event data.
				analytics.logEvent(new AnalyticEvents.TapEvent(ScreenName.TRIAL_DETAIL, "open_document", new HashMap<String, Object>() {{
					put("file_id", doc.id);
				}}));

				openDocument(doc);
			});
		}

		private void openDocument(final TrialDocument doc) {
			// getActivity is null once the fragment is detached, and the tap is then ignored.
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			Uri uri = TrialDocumentFileProvider.getUriForDocument(doc);
			// A null URI is treated as the file not being on the device yet: an event is logged,
			// the user gets a toast, and no intent is sent.
			if (uri == null) {
				analytics.logEvent(new AnalyticEvents.UserMessageEvent("document_not_downloaded_yet", new HashMap<String, Object>() {{
					put("file_id", doc.id);
				}}));
				Toast.makeText(activity, R.string.error_doc_missing, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, doc.mimeType);
			// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI, and
			// NO_HISTORY keeps that viewer out of the back stack once the user leaves it. setFlags
			// replaces any earlier flags.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
			try {
				// startActivity throws ActivityNotFoundException when no installed app handles
				// this URI and MIME type; the toast then names the type.
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				analytics.logEvent(new AnalyticEvents.UserMessageEvent("document_no_app_to_open", new HashMap<String, Object>() {{
					put("file_id", doc.id);
				}}));

				Toast.makeText(activity, activity.getString(R.string.error_open_doc_no_app, doc.mimeType), Toast.LENGTH_LONG).show();
			}
		}
	}

	private class DocumentAdapter extends RecyclerView.Adapter<DocumentViewHolder> {

		/**
		 * Stays null until refreshUI first calls setDocuments; getItemCount reports zero for null.
		 */
		private List<TrialDocument> documents = null;

		void setDocuments(List<TrialDocument> documents) {
			this.documents = documents;
			// notifyDataSetChanged rebinds every visible row, because the old and new lists are
			// not compared.
			notifyDataSetChanged();
		}

		@Override
		public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because RecyclerView adds the row view to itself.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_trial_document, parent, false);
			return new DocumentViewHolder(view);
		}

		@Override
		public void onBindViewHolder(DocumentViewHolder holder, int position) {
			// position always lies in 0 to getItemCount() minus 1, so the list is non-null
			// whenever this runs.
			holder.bind(documents.get(position));
		}

		@Override
		public int getItemCount() {
			return documents == null ? 0 : documents.size();
		}
	}
}
