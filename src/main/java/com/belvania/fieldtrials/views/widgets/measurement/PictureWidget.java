/*
 * Shows a measurement's picture and starts the camera flow to capture or retake it. bind must run
 * first: it stores the form, item and measurement that launchPictureCapture needs, and it shows
 * the bound picture if there is one. The capture and retake buttons both go through
 * launchPictureCapture. That method creates a destination file and packs the item and measurement
 * into an intent for PictureActivity. It hands both to the activity's MediaProvider along with the
 * form's selected dimensions. No result is handled here; the widget only displays what bind gives
 * it.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;

import app.media.FileManager;
import app.media.MediaProvider;

import com.belvania.fieldtrials.utils.ViewUtils;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import base.BaseActivity;

import kotlin.Pair;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.FactMeasureActivity;
import com.belvania.fieldtrials.activities.PictureActivity;

import java.io.File;
import java.util.List;

public class PictureWidget extends LinearLayout implements MeasurementWidget {
	private BrameTorModel measurement;
	private PlotEditorState form;
	private TextView label;
	private ImageView pictureView;
	private ImageButton retakeButton;
	private MeasurementItem item;

	public PictureWidget(Context c) {
		super(c);
		initViews();
	}

	@Override
	public boolean isValid() {
		// No rule is checked; a missing picture still counts as valid.
		return true;
	}

	void capturePicture() {
		launchPictureCapture(false);
	}

	void retakePicture() {
		launchPictureCapture(true);
	}

	/**
	 * Capture and retake share this path and differ only in the retake flag. Nothing happens until
	 * bind has supplied an item.
	 */
	private void launchPictureCapture(boolean isRetake) {
		if (item == null) {
			return;
		}
		BaseActivity activity = ViewUtils.getBaseActivity(this);
		// A fresh destination file is created on every launch, before the capture starts.
		File dest = FileManager.getInstance().createCameraImageFile(activity);
		MediaProvider mp = MediaProvider.getForActivity(activity);
		Intent newIntent = new Intent(getContext(), PictureActivity.class);

		// The picture screen receives the item and measurement through these extras.
		FactMeasureActivity.putFactIntentExtras(newIntent, item, measurement);
		// bind sets form together with item, so passing the null check means it is set
		// too. The casts throw ClassCastException if either entry of the pair is not an Integer.
		Pair size = form.getSelectedDimensionPair();
		// 5 is the request code of the picture result
		mp.startCapture(dest, (Integer) size.getFirst(), (Integer) size.getSecond(), isRetake, newIntent, 5);
	}

	private void initViews() {
		inflate(getContext(), R.layout.widget_measurement_picture, this);
		label = findViewById(R.id.label);
		pictureView = findViewById(R.id.picture);
		retakeButton = findViewById(R.id.retake);
		findViewById(R.id.capture).setOnClickListener(this::onCaptureClick);
		findViewById(R.id.retake).setOnClickListener(this::onRetakeClick);
	}

	private void onCaptureClick(View v) {
		capturePicture();
	}

	private void onRetakeClick(View v) {
		retakePicture();
	}

	/**
	 * A null or empty filename clears the image. Otherwise Glide loads the file from FileManager
	 * asynchronously, with the disk cache turned off for the request. The load is tied to the
	 * application context rather than to this view.
	 */
	private void loadImage(String filename) {
		if (TextUtils.isEmpty(filename)) {
			pictureView.setImageDrawable(null);
			return;
		}
		File file = FileManager.getInstance().pictureFile(filename);
		((RequestBuilder) com.bumptech.glide.Glide.with(FieldTrialsApplication.getAppContext()).load(file).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)).into(pictureView);
	}

	@Override
	public void setOptions(List unitTypes, UnitModel defaultUnit) {

	}

	@Override
	public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {
		bind(form, item, measurement, (FactMeasurementValue.PictureValueModel)value);
	}

	public void bind(final PlotEditorState form, final MeasurementItem item, final BrameTorModel measurement, final FactMeasurementValue.PictureValueModel value) {
		// Stored so that later button taps can launch a capture for this row.
		this.form = form;
		this.item = item;
		this.measurement = measurement;

		// A null value leaves whatever image is already shown.
		if (value != null) {
			loadImage(value.getPicture().getName());
		}
	}

	/**
	 * Only the retake button can be hidden; capture stays available.
	 */
	public void setRetakeVisible(boolean isVisible) {
		ViewUtils.setVisible(retakeButton, isVisible);
	}


	@Override
	public void setChoices(List<Choice> choices) {

	}

	@Override
	public void setLabel(String label) {
		this.label.setText(label);
	}

	@Override
	public void setOnFocusNextListener(FocusNextListener listener) {

	}

	@Override
	public void setOnSelectionChangedListener(SelectionChangedListener listener) {

	}

	@Override
	public void setOnUnitChangedListener(UnitChangedListener listener) {

	}
}
