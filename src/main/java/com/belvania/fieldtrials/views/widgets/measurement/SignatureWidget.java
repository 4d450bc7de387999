/*
 * Shows a stored signature image and opens SignatureActivity to capture a new one when the
 * signature control is tapped. bind stores the form, item and measurement that the launch needs,
 * and shows the bound signature file if a value is given. At launch the item is looked up again in
 * the form before it is packed into the intent. The activity is started for a result that is
 * handled outside this view.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;

import app.media.FileManager;

import com.belvania.fieldtrials.utils.ViewUtils;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.FactMeasureActivity;
import com.belvania.fieldtrials.activities.SignatureActivity;

import java.io.File;
import java.util.List;

public class SignatureWidget extends LinearLayout implements MeasurementWidget {
	private BrameTorModel measurement;
	private PlotEditorState form;
	TextView label;
	ImageView imageView;
	private MeasurementItem item;

	public SignatureWidget(Context c) {
		super(c);
		initViews();
	}

	@Override
	public boolean isValid() {
		// No rule is checked; an unsigned row still counts as valid.
		return true;
	}

	private void initViews() {
		inflate(getContext(), R.layout.widget_measurement_signature, this);
		label = findViewById(R.id.label);
		imageView = (ImageView)findViewById(R.id.picture);
		// The signature control, not the image, starts the capture.
		findViewById(R.id.signature).setOnClickListener(this::onSignClick);
	}

	private void onSignClick(View v) {
		launchSignature();
	}

	/**
	 * A null or empty filename clears the image. Otherwise Glide loads the file from FileManager
	 * asynchronously, using the application context and no disk caching for this request.
	 */
	private void loadImage(String filename) {
		if (TextUtils.isEmpty(filename)) {
			imageView.setImageDrawable(null);
			return;
		}
		File f = FileManager.getInstance().pictureFile(filename);
		((RequestBuilder) com.bumptech.glide.Glide.with(FieldTrialsApplication.getAppContext()).load(f).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)).into(imageView);
	}

	/**
	 * Nothing happens until bind has supplied an item. startActivityForResult needs an
	 * Activity, so a view not hosted in one does nothing.
	 */
	private void launchSignature() {
		if (item == null) {
			return;
		}
		Intent newIntent = new Intent(getContext(), SignatureActivity.class);
		// The row keeps the item it was bound to; the screen opens with the item's current copy, which
		// holds the signature saved since.
		FactMeasureActivity.putFactIntentExtras(newIntent, form.itemAt(form.indexOf(item)), measurement);
		Activity activity = ViewUtils.getActivity(this);
		if (activity != null) {
			// 6 is the request code of the signature result
			activity.startActivityForResult(newIntent, 6);
		}
	}

	@Override
	public void setOptions(List unitTypes, UnitModel defaultUnit) {

	}

	@Override
	public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {
		bind(form, item, measurement, (FactMeasurementValue.SignatureValueModel)value);
	}

	public void bind(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue.SignatureValueModel value) {
		// Stored so that a later tap can launch the signature screen for this row; the form is
		// needed to look the item up at launch.
		this.form = form;
		this.item = item;
		this.measurement = measurement;
		// A null value keeps the image already shown.
		if (value != null) {
			loadImage(value.getFilename());
		}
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
