/*
 * Drives the create-plot screen by building a CreatePlotView and holding it only weakly. After
 * each user action it updates PlotCreationDataProvider, revalidates, and re-renders the view from
 * the provider and PlotCreator. The view calls back into onSetName, onSelectDimension,
 * onSetDimensionName and save. save persists newly typed dimension values, links each to the plot,
 * then starts plot creation asynchronously and leaves the screen only on success.
 */
package com.belvania.fieldtrials.overview.plotslayout;

import android.content.Context;
import android.view.View;

import com.elberix.evrivel.quicktrialscore.models.interfaces.GenericFieldRepresentation;
import com.elberix.evrivel.quicktrialscore.plot.PlotCreationDataProvider;
import com.elberix.evrivel.quicktrialscore.utils.EditableField;
import com.elberix.evrivel.quicktrialscore.utils.EditableFieldType;
import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.createplot.DefaultField;
import com.belvania.fieldtrials.createplot.DimensionCreator;
import com.belvania.fieldtrials.createplot.PlotCreator;
import com.belvania.fieldtrials.createplot.PlotDimensionLinkCreator;
import com.belvania.fieldtrials.router.Router;
import com.belvania.fieldtrials.router.RouterPresenter;

import java.lang.ref.WeakReference;
import java.util.List;

public class CreatePlotPresenter implements RouterPresenter, AppBarPresenter {

	public static final String NAME = CreatePlotPresenter.class.getSimpleName();

	private final Router router;
	private final PlotCreationDataProvider dataProvider;
	private final PlotCreator plotCreator;
	private final DimensionCreator dimensionCreator;
	private final DimensionCreator cropVarietyDimensionCreator;

	private final PlotDimensionLinkCreator plotDimensionLinkCreator;

	/**
	 * Weak so the presenter does not keep the view alive; present does nothing once the view has
	 * been collected.
	 */
	private WeakReference<CreatePlotView> viewRef;

	public CreatePlotPresenter(Router router, PlotCreationDataProvider dataProvider, PlotCreator plotCreator, DimensionCreator dimensionCreator,
			DimensionCreator cropVarietyDimensionCreator, PlotDimensionLinkCreator plotDimensionLinkCreator) {
		this.router = router;
		this.dataProvider = dataProvider;
		this.plotCreator = plotCreator;
		this.dimensionCreator = dimensionCreator;
		this.cropVarietyDimensionCreator = cropVarietyDimensionCreator;
		this.plotDimensionLinkCreator = plotDimensionLinkCreator;
	}

	@Override
	public void onBack() {
		router.back();
	}

	@Override public View openView(Context context) {
		CreatePlotView view = new CreatePlotView(context, null);
		this.viewRef = new WeakReference<>(view);
		view.attach(this);
		present();
		return view;
	}

	private void present() {
		CreatePlotView view = viewRef.get();
		if (view != null) {
			view.update(dataProvider, plotCreator);
		}
	}

	void onSetName(String s) {

		// Skipping an unchanged name ends the echo from the view, whose setText in update fires
		// its TextWatcher and calls back here.
		if (s.equals(dataProvider.getName())) {
			return;
		}

		dataProvider.setName(s);
		dataProvider.validateName();
		present();
	}

	void onSelectDimension(int dmIdx, int i) {

		List<GenericFieldRepresentation> options = dataProvider.dimensionOptions(dmIdx);

		// Spinner position 0 is the Select placeholder and the create entry follows the options,
		// so with 3 options position 0 gives -1 (clear), 1..3 pick options 0..2, and 4 gives 3 ==
		// size (create an empty value).
		i -= 1;

		if (i == -1) {
			dataProvider.removeSelectedValue(dmIdx);
		}
		else if (i == options.size()) {
			dataProvider.createValue(dmIdx, "");
		}
		else {
			dataProvider.selectValue(dmIdx, options.get(i));
		}

		dataProvider.validateDimensions();
		present();
	}

	void onSetDimensionName(int dmIdx, String name) {

		EditableField editableField = dataProvider.getInputValue(dmIdx);

		GenericFieldRepresentation value = editableField.getValue();
		// Echoes of the current value's name and blank input are ignored, so clearing the text
		// keeps the previous value.
		if (value != null && name.equals(value.getNameValue())) {
			return;
		}

		if (name.isBlank()) {
			return;
		}

		dataProvider.createValue(dmIdx, name);
		present();
	}

	void save() {

		dataProvider.validateName();
		dataProvider.validateDimensions();

		// On any validation error nothing is written; re-rendering shows the messages.
		if (dataProvider.hasError()) {
			present();
			return;
		}

		for (int i = 0; i < dataProvider.numberOfFields(); i++) {

			EditableField input = dataProvider.getInputValue(i);
			String name = input.getNewName() != null ? input.getNewName() : "";

			if (input.getFieldType() == EditableFieldType.CREATE) {

				// Relies on the visible metas being in the same order as the fields, so index i
				// gives field i's meta.
				DatasetDimensionMeta ddm = (DatasetDimensionMeta) dataProvider.getVisibleDatasetDimensionMetas().get(i);

				Dimension d;
				if (ddm.dimensionMeta.isCropVariety()) {
					d = cropVarietyDimensionCreator.create(name, ddm.dimensionMeta.id);
				}
				else {
					d = dimensionCreator.create(name, ddm.dimensionMeta.id);
				}

				// Replaces the typed name with the persisted dimension's id and name.
				input.save(new DefaultField(d.id, d.name));

				plotDimensionLinkCreator.create(d);
			}
		}

		// The callback re-renders on failure and navigates back on success.
		plotCreator.create(success -> {
			if (!success) {
				present();
			}
			else {
				onBack();
			}
		});
		// Re-render right away so the save button reflects plotCreator.getSaving() while creation
		// runs.
		present();
	}
}
