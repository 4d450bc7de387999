/*
 * Drop-down field that lists Choice entries and reports taps as entity values. setChoices replaces
 * both the stored list and the adapter, and it has to come before bindValue or any tap, since both
 * index into that list by position. bindValue selects the first choice whose code equals the
 * value, and setRequired installs the validator that isValid runs.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;

import com.belvania.fieldtrials.utils.FormattingUtils;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import com.belvania.fieldtrials.views.adapters.HolderArrayAdapter;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.MaterialBestSpinner;

import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.List;
import java.util.Objects;

public class SpinnerWidget extends RelativeLayout implements MeasurementWidget {
    private MaterialBestSpinner spinner;
    private ChoiceAdapter adapter;
    /**
     * Raw list set by setChoices; its positions match the adapter's rows, and it is null until
     * then.
     */
    private List choices;
    /**
     * Only one listener is kept: setting a new one replaces the old, and null stops reports.
     */
    private SelectionChangedListener selectionListener;

    public SpinnerWidget(Context context) {
        super(context);
        initView();
    }

    /**
     * Constructor used when the widget is inflated from an XML layout.
     */
    public SpinnerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflates widget_spinner as this layout's first child, which the lookup below searches.
        inflate(getContext(), R.layout.widget_spinner, this);

        // Looked up in the inflated content: the widget itself may carry the id "spinner" (the
        // dimension selection's row).
        spinner = getChildAt(0).findViewById(R.id.spinner);
        spinner.setOnItemClickListener((parent, view, position, id) -> onItemSelected(parent, view, position, id));
        // An empty adapter until setChoices swaps in one holding the list.
        adapter = new ChoiceAdapter(getContext());
        spinner.setAdapter(adapter);
    }

    private void onItemSelected(AdapterView parent, View view, int position, long id) {
        // With no listener the tap is ignored. Example: a tapped choice with code "d12" is
        // reported as an EntityValueModel of "d12".
        if (selectionListener != null) {
            // The "all" choice has no code: it is reported as no value.
            String code = ((Choice)choices.get(position)).getCode();
            selectionListener.onSelectionChanged(code == null ? null : new FactMeasurementValue.EntityValueModel(code));
        }
    }

    @Override
    public void setOptions(List options, UnitModel unit) {

    }

    @Override
    public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {
        // No value (or the "not set" marker) clears the selection
        if (value == null || Objects.equals(Choice.NO_VALUE, value.getValue())) {
            spinner.setPosition(-1);
        } else {
            // The match uses choice.getCode(), what a tap reports (an option's or a dimension's id),
            // and the first equal entry wins. If nothing matches, the current selection is left
            // unchanged. This loop requires setChoices to have been called.
            for (int i = 0; i < choices.size(); i++) {
                Choice choice = (Choice) choices.get(i);
                if (Objects.equals(value.getValue(), choice.getCode())) {
                    spinner.setPosition(i);
                    return;
                }
            }
        }
    }

    @Override
    public boolean isValid() {
        // Runs the validators installed by setRequired against the spinner.
        return spinner.validate();
    }

    @Override
    public void setChoices(List choices) {
        // Keeps the same list the adapter shows, so the positions used by onItemSelected and
        // bindValue line up with the rows.
        this.choices = choices;
        adapter = new ChoiceAdapter(getContext(), choices);
        spinner.setAdapter(adapter);
    }

    @Override
    public void setLabel(String label) {
        // The label floats above the spinner and also fills the choice_hint format used as the
        // hint.
        spinner.setFloatingLabelText(label);
        spinner.setHint(getContext().getString(R.string.choice_hint, label));
    }

    @Override
    public void setOnFocusNextListener(FocusNextListener listener) {

    }

    @Override
    public void setOnSelectionChangedListener(SelectionChangedListener listener) {
        selectionListener = listener;
    }

    @Override
    public void setOnUnitChangedListener(UnitChangedListener listener) {

    }

    public void setRequired(boolean required) {
        // Existing validators are cleared first, so repeated calls never stack them and passing
        // false leaves none.
        spinner.clearValidators();
        if (required) {
            String error = getContext().getString(R.string.error_required);
            spinner.addValidator(new METValidator(error) {
                @Override
                public boolean isValid(CharSequence text, boolean isEmpty) {
                    // Ignores the text and isEmpty arguments: the field is valid once the spinner
                    // reports a selected item.
                    return spinner.getSelectedItem() != null;
                }
            });
            spinner.setValidateOnFocusLost(true);
        }
    }

    /**
     * Renders each Choice row with its name, a create marker, an optional image and a taken/total
     * count.
     */
    private static class ChoiceAdapter extends HolderArrayAdapter {
        ChoiceAdapter(Context context) {
            super(context, R.layout.choice_item);
        }

        ChoiceAdapter(Context context, List choices) {
            this(context);
            setItems(choices);
        }

        @Override
        protected void populateView(HolderArrayAdapter.ViewHolder holder, Object item) {
            bindItem((ChoiceViewHolder) holder, (Choice) item);
        }

        @Override
        protected ChoiceViewHolder createHolder(View v) {
            return new ChoiceViewHolder(v);
        }

        protected void bindItem(ChoiceViewHolder holder, Choice choice) {
            holder.titleView.setText(choice.name);
            // Both branches set the icon and the typeface, so a row's look depends only on the
            // choice bound to it.
            if (Choice.CREATE_VALUE.equals(choice.value)) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.titleView.setTypeface(null, Typeface.ITALIC);
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.titleView.setTypeface(null, Typeface.NORMAL);
            }
            // A null image or a file that does not exist on disk hides the thumbnail.
            if (choice.image == null || !choice.image.exists()) {
                holder.thumbnail.setVisibility(View.GONE);
            } else {
                // The image is loaded through the application context with Glide's disk caching
                // turned off.
                holder.thumbnail.setVisibility(View.VISIBLE);
                ((RequestBuilder) com.bumptech.glide.Glide.with(FieldTrialsApplication.getInstance()).load(choice.image)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE))
                        .into(holder.thumbnail);
            }
            // A total of 0 means no subtitle. Otherwise the subtitle shows taken/total.
            if (choice.countTotal == 0) holder.subtitleView.setVisibility(View.GONE);
            else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(FormattingUtils.formatFraction(choice.countTaken, choice.countTotal));
            }
        }
    }

    /**
     * Holds the four views of one choice_item row, looked up once when the holder is made.
     */
    static class ChoiceViewHolder extends HolderArrayAdapter.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView icon;
        ImageView thumbnail;

        ChoiceViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.name);
            subtitleView = itemView.findViewById(R.id.subtitle);
            thumbnail = itemView.findViewById(R.id.icon_thumb);
        }
    }
}
