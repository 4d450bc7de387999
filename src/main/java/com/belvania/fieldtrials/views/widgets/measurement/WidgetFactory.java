/*
 * Builds the measurement form's widgets, each wrapped in a WidgetEntry: first one required spinner
 * per dimension, then one widget per field. A field's type picks the widget class. Option lists
 * come from optionsMap and entry choices from valuesMap, both keyed by field id. Spinners are
 * filled by populateChoices or populateEntityChoices, and other widgets get the list built in
 * createWidget.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import com.belvania.fieldtrials.utils.UnitUtils;

import app.models.DatasetDimensionMetaModel;
import app.models.DimensionMetaModel;
import app.models.DimensionModel;
import app.models.BrameTorModel;
import app.models.MeasurementType2;

import app.inappmessaging.storage.SelectableBrameTorOptions;

import kotlin.Triple;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import kotlin.collections.CollectionsKt;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WidgetFactory {
    private static WidgetFactory instance;

    public List createWidgets(Context context, Boolean multiPictures, List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>> dimensions, List<BrameTorModel> brameTor, Map valuesMap, Map optionsMap) {
        List<WidgetEntry> widgets = new ArrayList<>();
        // Section widgets come first, so the dimension spinners sit ahead of the field widgets in
        // the returned list.
        widgets.addAll(createSectionWidgets(context, dimensions));
        for (BrameTorModel meta : brameTor) {
            // The options list is looked up by field id; only the CHOICE and ENTITY branches read
            // it.
            MeasurementWidget widget = createWidget(context, meta, (List<SelectableBrameTorOptions>) optionsMap.get(meta.getId()), multiPictures);
            List choices = (List) valuesMap.get(meta.getId());
            // A field without a valuesMap entry gets an empty list, which WidgetEntry.hasValue
            // counts as having a value.
            if (choices == null) choices = new ArrayList();
            widgets.add(new WidgetEntry(widget, meta, choices));
        }
        return widgets;
    }

    public static WidgetFactory getInstance() {
        if (instance == null) instance = new WidgetFactory();
        return instance;
    }

    private MeasurementWidget createEntityWidget(Context context, DatasetDimensionMetaModel dm,
                                                 String label, List<DimensionModel> options) {
        SpinnerWidget spinner = new SpinnerWidget(context);
        // Dimension spinners are always required, so isValid fails while the spinner reports no
        // selected item.
        spinner.setRequired(true);
        populateEntityChoices(dm, spinner, options);
        spinner.setLabel(label);
        return spinner;
    }

    private List createSectionWidgets(Context context, List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>> dimensions) {
        List<WidgetEntry> stageWidgets = new ArrayList<>();
        for (Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>> mapping : dimensions) {
            // The dimension meta's name labels the spinner, and the dataset dimension meta decides
            // whether a create entry is added.
            MeasurementWidget countryWidget = createEntityWidget(context, mapping.getFirst(), mapping.getSecond().getName(), mapping.getThird());
            // The one-argument entry leaves the meta null.
            stageWidgets.add(new WidgetEntry(countryWidget));
        }
        return stageWidgets;
    }

    private MeasurementWidget createWidget(Context context, BrameTorModel meta, List<SelectableBrameTorOptions> options, Boolean multiPictures) {
        MeasurementWidget widget;
        List<Choice> choices = new ArrayList<>();
        // Set when the widget already holds its choices, so the final setChoices call does not
        // overwrite them.
        boolean hasChoices = false;
        if (meta.getType() == MeasurementType2.INTEGER) {
            // An integer field with no unit and a min/max pair that RangeWidget accepts gets a
            // range widget; any other integer field gets a plain integer field.
            if (meta.getUnitId() == null && RangeWidget.isValidRange(meta.getNumberMinValue(), meta.getNumberMaxValue())) {
                widget = new RangeWidget(context);
            } else {
                widget = new IntegerWidget(context);
            }
        } else if (meta.getType() == MeasurementType2.DECIMAL) {
            widget = new DecimalWidget(context);
        } else if (meta.getType() == MeasurementType2.CHOICE) {
            boolean hasIcons = false;
            for (SelectableBrameTorOptions item : options) {
                if (item.getFileName() != null) {
                    hasIcons = true;
                }
                choices.add(new Choice(item.getName(), item.getValue() + "",
                        item.getId(),
                        item.getFileName() != null
                                ? new File(item.getFileName())
                                : null));
            }
            // Choices with images, or too many to fit on screen, fall back to a spinner
            widget = hasIcons ? null : createChoiceWidget(context, choices);
            // A null result, because of images or too much width, falls back to a spinner, which
            // then gets the built choices in the final setChoices call.
            if (widget == null) {
                widget = new SpinnerWidget(context);
            } else {
                hasChoices = true;
            }
        } else if (meta.getType() == MeasurementType2.ENTITY) {
            SpinnerWidget spinner = new SpinnerWidget(context);
            // Entity choices go to the spinner here, and hasChoices keeps the later setChoices
            // from replacing them with the empty list.
            populateChoices(meta, spinner, options);
            widget = spinner;
            hasChoices = true;
        } else if (meta.getType() == MeasurementType2.DATE) {
            widget = new DateWidget(context);
        } else if (meta.getType() == MeasurementType2.GEO) {
            widget = new GeoWidget(context);
        } else if (meta.getType() == MeasurementType2.LOCATION) {
            widget = new LocationWidget(context);
        } else if (meta.getType() == MeasurementType2.TEXT) {
            widget = new TextWidget2(context);
        } else if (meta.getType() == MeasurementType2.LONG_TEXT) {
            widget = new TextWidget(context);
        } else if (meta.getType() == MeasurementType2.PICTURE) {
            PictureWidget pictureWidget = new PictureWidget(context);
            widget = pictureWidget;
            pictureWidget.setRetakeVisible(multiPictures);
        } else if (meta.getType() == MeasurementType2.SIGNATURE) {
            widget = new SignatureWidget(context);
        } else if (isFileType(meta)) {
            widget = new NullMeasurementField(context);
        } else {
            widget = new EmptyWidget(context);
        }
        widget.setLabel(meta.getName());
        // The local list stays empty except for a CHOICE field that fell back to a spinner, which
        // receives its filled list here.
        if (!hasChoices) widget.setChoices(choices);
        return widget;
    }

    public static boolean isFileType(BrameTorModel meta) {
        return meta.getType() == MeasurementType2.MULTI_PICTURES ||
                meta.getType() == MeasurementType2.BARCODE ||
                meta.getType() == MeasurementType2.FILE;
    }

    static void populateEntityChoices(DatasetDimensionMetaModel dm,
                                      SpinnerWidget widget, List<DimensionModel> entities) {
        // The list starts with a blank entry whose value and code are Choice.NO_VALUE, the marker
        // bindValue treats as not set.
        List<Choice> choices = CollectionsKt.mutableListOf(new Choice("", Choice.NO_VALUE, Choice.NO_VALUE, null));
        for (DimensionModel entity : entities) {
            choices.add(new Choice(entity.getName(), "", entity.getId(), null));
        }
        // The create entry is appended after all dimensions, only when the dataset dimension
        // allows creation.
        if (dm.getShouldAllowCreation()) {
            choices.add(Choice.create());
        }
        widget.setChoices(choices);
    }

    static void populateChoices(BrameTorModel meta, SpinnerWidget widget, List<SelectableBrameTorOptions> options) {
        List<Choice> choices = new ArrayList<>();
        for (SelectableBrameTorOptions item : options) {
            choices.add(new Choice(item.getName(), item.getValue() + "",
                    item.getId(),
                    item.getFileName() == null
                            ? null
                            : new File(item.getFileName())));
        }
        if (meta.getShouldAllowCreatingDimension())
            choices.add(Choice.create());
        widget.setChoices(choices);
    }

    private ChoiceWidget createChoiceWidget(Context context, List<Choice> choices) {
        ChoiceWidget widget = new ChoiceWidget(context);
        widget.setChoices(choices);
        DisplayMetrics metrics = new DisplayMetrics();
        // The context has to be an Activity; the cast fails for any other context.
        WindowManager windowManager = ((Activity) context).getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Measured with no width or height limit, so the measured width is the widget's natural
        // width.
        widget.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Use the inline choice widget only if it fits within the screen width
        if (widget.getMeasuredWidth() < metrics.widthPixels - UnitUtils.dpToPx(34.0F)) {
            // Example: on a 1080-pixel screen where 34 dp is 102 px, a widget narrower than 978 px
            // is returned.
            return widget;
        }
        return null;
    }
}
