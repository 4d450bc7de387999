/*
 * Edits one observation at a time by showing the input widget that fits its value type and the
 * controls around it. setObservation asks createWidget for a widget, which maps the value type to
 * a ValueKind and reuses one cached FieldView per kind. A choice list becomes SEGMENT when
 * hasAnyCode is true or it passes a width check. setWidget swaps the widget in, then the widget is
 * bound and the error title, buttons and picture preview are updated. Widgets receive the
 * presenter only when first built, so setCallback must come before the first setObservation.
 */
package com.belvania.fieldtrials.overview.edit;

import decor.DecorHost;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import app.valdalor.DateField;
import app.valdalor.DrawingField;
import app.valdalor.NumericInputRow;
import app.valdalor.ObservationEditFileView;
import app.valdalor.ObservationEditPresenter;
import app.valdalor.ObservationEditVideoView;
import app.valdalor.PictureSelectorView;
import app.valdalor.SearchableListField;
import app.valdalor.FieldView;
import app.valdalor.SpacerView;
import app.valdalor.TextInputRow;
import com.belvania.fieldtrials.utils.ViewUtils;
import app.picture.MeasurementEditor;
import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;
import analytics.ScreenName;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import androidx.core.util.Consumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObservationEditView extends LinearLayout {
    /**
     * Holds only the current widget; setWidget clears it before adding one.
     */
    private final ViewGroup widgetContainer;
    private final View actionView;
    private final TextView titleText;
    private final ExtraPreviewView extraPreview;
    private final ImageButton copyButton;
    /**
     * One widget per ValueKind, made on first use and kept for the view's lifetime. INTEGER,
     * DECIMAL and TEXT each get their own NumericInputRow, because the key is the kind, not the
     * class.
     */
    private final Map<MeasurementEditor.ValueKind, FieldView> widgetCache;
    /**
     * Resolved from Koin only when first used, on a copy tap.
     */
    private final Lazy<AnalyticsEventSink> tracker;
    /**
     * Null until setCallback; each widget keeps the value it saw when it was built.
     */
    private ObservationEditPresenter callback;
    /**
     * The widget now shown, or null when no observation is set.
     */
    private FieldView widget;

    public ObservationEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.widgetCache = new HashMap();
        this.tracker = KoinJavaComponent.inject(AnalyticsEventSink.class);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackground(ContextCompat.getDrawable(context, R.drawable.rally_transparent_bottom_divider));
        inflate(context, R.layout.trials_edit_observation, this);
        this.widgetContainer = this.findViewById(R.id.widget_container);
        this.actionView = this.findViewById(R.id.action_bar);
        this.titleText = this.findViewById(R.id.title_text);
        this.extraPreview = this.findViewById(R.id.extra_preview);
        this.copyButton = this.findViewById(R.id.copy_button);
        // Copy taps log an analytics event before asking the presenter to submit.
        this.copyButton.setOnClickListener(this::onCopyTap);
    }

    /**
     * Returns the choice list only for CHOICE values and null for every other type, which
     * isSegmented reads as not a choice.
     */
    private List choicesOf(MeasurementEditor o) {
        switch (o.getValueType()) {
            case CHOICE:
                return o.getChoices();
            default:
                return null;
        }
    }

    private void onCopyTap(View view) {
        this.tracker.getValue().trackEvent(new AnalyticEvent.TapEvent(ScreenName.OVERVIEW, "copy_and_fill_tap"));
        this.callback.submitEdit();
    }

    /**
     * Wired to each widget's action button in setObservation.
     */
    private void onActionTap(View view) {
        if (this.callback != null) {
            this.callback.showHelpForCurrentEdit();
        }

    }

    /**
     * Passing the widget already shown does nothing, so rebinding the same kind keeps the view in
     * place. The outgoing widget is reset first because the cache hands that same instance out
     * again for the next observation of its kind.
     */
    private void setWidget(FieldView newWidget) {
        if (newWidget != this.widget) {
            if (this.widget != null) {
                this.widget.reset();
            }

            this.widget = newWidget;
            this.widgetContainer.removeAllViews();
            if (this.widget != null) {
                this.widgetContainer.addView((View) this.widget);
                DecorHost.refresh(this);
            }

        }
    }

    /**
     * A choice list is segmented when hasAnyCode is true; otherwise isNarrowerThan decides with a
     * ratio of 4. Non-choice values are never segmented.
     */
    private boolean isSegmented(MeasurementEditor input) {
        List<String> options = this.choicesOf(input);
        if (options == null) {
            return false;
        } else {
            return input.hasAnyCode() ? true : this.isNarrowerThan(input, 4);
        }
    }

    /**
     * Looks the kind up first and builds a widget only on a cache miss, so each kind is built
     * once. A kind without a case, such as UNKNOWN, gets a SpacerView.
     */
    private FieldView createWidget(MeasurementEditor input) {
        MeasurementEditor.ValueKind type = this.widgetTypeOf(input);
        if (!this.widgetCache.containsKey(type)) {
            FieldView newWidget = null;
            int resId;
            switch (type) {
                case INTEGER:
                case DECIMAL:
                case TEXT:
                    NumericInputRow integerInput = new NumericInputRow(this.getContext(), null);
                    newWidget = integerInput;
                    resId = R.id.edit_number;
                    break;
                case LONG_TEXT:
                    TextInputRow textInput = new TextInputRow(this.getContext(), null);
                    newWidget = textInput;
                    resId = R.id.edit_text;
                    break;
                case DATE:
                    DateField dateField = new DateField(this.getContext(), null);
                    newWidget = dateField;
                    resId = R.id.date_field;
                    break;
                case SIGNATURE:
                    DrawingField drawingField = new DrawingField(this.getContext(), null);
                    newWidget = drawingField;
                    resId = R.id.signature_field;
                    break;
                case MAP:
                    ObservationEditMapView mapView = new ObservationEditMapView(this.getContext(), null);
                    newWidget = mapView;
                    resId = R.id.map_view;
                    break;
                case PICTURE:
                    ObservationEditPictureView pictureView = new ObservationEditPictureView(this.getContext(), null);
                    newWidget = pictureView;
                    resId = R.id.picture_view;
                    break;
                case MULTI_PICTURES:
                    PictureSelectorView selectorView = new PictureSelectorView(this.getContext(), null);
                    newWidget = selectorView;
                    resId = R.id.pictures_view;
                    break;
                case CHOICE:
                    SearchableListField dialogSelectView = new SearchableListField(this.getContext(), null);
                    newWidget = dialogSelectView;
                    resId = R.id.choice_dialog_view;
                    break;
                case BARCODE:
                    ObservationEditBarcodeView barcodeView = new ObservationEditBarcodeView(this.getContext(), null);
                    newWidget = barcodeView;
                    resId = R.id.scan_view;
                    break;
                case SEGMENT:
                    ObservationEditSegmentedView segmentView = new ObservationEditSegmentedView(this.getContext());
                    newWidget = segmentView;
                    resId = R.id.segment_view;
                    break;
                case FILE:
                    ObservationEditFileView fileView = new ObservationEditFileView(this.getContext(), null);
                    newWidget = fileView;
                    resId = R.id.file_view;
                    break;
                case VIDEO:
                    ObservationEditVideoView editVideoView = new ObservationEditVideoView(this.getContext());
                    newWidget = editVideoView;
                    resId = R.id.video_view;
                    break;
                default:
                    SpacerView spacerView = new SpacerView(this.getContext(), null);
                    newWidget = spacerView;
                    resId = R.id.spacer_view;
            }

            ((View) newWidget).setId(resId);
            // The callback is handed over only here, so a widget built before setCallback keeps a
            // null callback, and a later setCallback does not reach cached widgets.
            newWidget.setCallback(this.callback);
            this.widgetCache.put(type, newWidget);
        }

        return this.widgetCache.get(type);
    }

    /**
     * SEGMENT is tested before the type switch, so a segmented choice never maps to CHOICE; value
     * types with no case become UNKNOWN.
     */
    private MeasurementEditor.ValueKind widgetTypeOf(MeasurementEditor input) {
        if (this.isSegmented(input)) {
            return MeasurementEditor.ValueKind.SEGMENT;
        } else {
            switch (input.getValueType()) {
                case CHOICE:
                    return MeasurementEditor.ValueKind.CHOICE;
                case INTEGER:
                    return MeasurementEditor.ValueKind.INTEGER;
                case DECIMAL:
                    return MeasurementEditor.ValueKind.DECIMAL;
                case TEXT:
                    return MeasurementEditor.ValueKind.TEXT;
                case LONG_TEXT:
                    return MeasurementEditor.ValueKind.LONG_TEXT;
                case DATE:
                    return MeasurementEditor.ValueKind.DATE;
                case SIGNATURE:
                    return MeasurementEditor.ValueKind.SIGNATURE;
                case MAP:
                    return MeasurementEditor.ValueKind.MAP;
                case PICTURE:
                    return MeasurementEditor.ValueKind.PICTURE;
                case VIDEO:
                    return MeasurementEditor.ValueKind.VIDEO;
                case MULTI_PICTURES:
                    return MeasurementEditor.ValueKind.MULTI_PICTURES;
                case BARCODE:
                    return MeasurementEditor.ValueKind.BARCODE;
                case FILE:
                    return MeasurementEditor.ValueKind.FILE;
                default:
                    return MeasurementEditor.ValueKind.UNKNOWN;
            }
        }
    }

    /**
     * Compares the measured answer width with the screen width in pixels times scaledDensity,
     * times the ratio. Example: 1080 pixels at scaledDensity 3 gives 3240, and a ratio of 4 makes
     * the limit 12960, so a measured width of 900 returns true.
     */
    private boolean isNarrowerThan(MeasurementEditor o, int ratioToScreen) {
        int answerWidth = (int) o.measureWidth(this.getContext());
        DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
        int targetWidth = (int) (metrics.widthPixels * metrics.scaledDensity);
        return answerWidth < targetWidth * ratioToScreen;
    }

    /**
     * Also passes the presenter to the picture preview; widgets already in the cache keep the
     * callback they were built with.
     */
    public void setCallback(ObservationEditPresenter callback) {
        this.callback = callback;
        this.extraPreview.setListener(callback);
    }

    /**
     * Only widgets already in the cache receive the consumer; a kind built after this call does
     * not, since createWidget never passes it on.
     */
    public void setAnswers(Consumer onEdit) {
        Iterator iterator = this.widgetCache.values().iterator();

        while (iterator.hasNext()) {
            FieldView widget = (FieldView) iterator.next();
            widget.useMap(onEdit);
        }

    }

    /**
     * Only the widget on screen gets the point; with no widget, the location is dropped.
     */
    public void setLocation(GeoJSONPoint location) {
        if (this.widget != null) {
            this.widget.showPoint(location);
        }

    }

    /**
     * Null when no widget is shown.
     */
    public AppBarView getWidgetAppBar() {
        return this.widget == null ? null : this.widget.getAppBar();
    }

    /**
     * A null observation clears the container and resets the old widget; nothing else is updated,
     * so the copy button and preview keep their last state.
     */
    public void setObservation(MeasurementEditor observation) {
        if (observation == null) {
            this.setWidget(null);
        } else {
            this.setWidget(this.createWidget(observation));
            // 2 is Configuration.ORIENTATION_LANDSCAPE.
            boolean isWidgetLarge = this.getResources().getConfiguration().orientation == 2;
            LayoutParams parameters;
            // In landscape, or for the map, the widget takes the remaining height
            if (!(this.widget instanceof ObservationEditMapView) && !isWidgetLarge) {
                parameters = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            } else {
                // A height of 0 with weight 1 lets this vertical LinearLayout give the container
                // the leftover space.
                parameters = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F);
            }

            this.widgetContainer.setLayoutParams(parameters);
            // Bound after the swap and the layout change, so the widget filled is the one on
            // screen.
            this.widget.bind(observation);
            String error = observation.getError();
            // A null or empty error hides both the action bar and the title; any text shows both.
            ViewUtils.setVisible(this.actionView, !TextUtils.isEmpty(error));
            ViewUtils.setVisible(this.titleText, !TextUtils.isEmpty(error));
            this.titleText.setText(error);
            // Widgets without a secondary button return null and are skipped; otherwise the icon
            // follows isNewlyEmpty.
            ImageView secondaryButton = this.widget.getSecondaryButton();
            if (secondaryButton != null) {
                if (observation.isNewlyEmpty()) {
                    secondaryButton.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.trials_ic_password_edit_24dp));
                } else {
                    secondaryButton.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.trials_ic_menu_24dp));
                }
            }

            View actionButton = this.widget.getActionButton();
            if (actionButton != null) {
                // The action button (the observation help) shows only for a trait with help, and its
                // listener is set again on every bind.
                ViewUtils.setVisible(actionButton, observation.isOptional());
                // onActionTap checks the callback, so a tap before setCallback does nothing.
                actionButton.setOnClickListener(this::onActionTap);
            }

            // Shown for required observations. It is enabled and tinted black only when there is a
            // value and is gray otherwise, so the tint tracks the enabled state.
            ViewUtils.setVisible(this.copyButton, observation.isRequired());
            this.copyButton.setEnabled(observation.hasValue());
            int buttonId = observation.hasValue() ? R.color.field_categorical_black : R.color.field_categorical_gray;
            ImageViewCompat.setImageTintList(this.copyButton, ColorStateList.valueOf(ContextCompat.getColor(this.getContext(), buttonId)));
            // Runs last for every non-null observation; a null picture editor leaves the preview
            // unchanged.
            this.extraPreview.bind(observation.getPictureEditor());
        }
    }
}
