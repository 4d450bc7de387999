/*
 * Shows the add-plot form in a full-height scroll view and forwards user actions to the attached
 * presenter: name edits, spinner picks and save clicks. The presenter redraws the view by calling
 * update with the current AddPlot, which refills every widget from that state. Events that arrive
 * before attach are dropped, because each forwarder checks for a presenter.
 */
package com.belvania.fieldtrials.overview.addplot;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.databinding.ViewAddPlotBinding;
import com.belvania.fieldtrials.utils.ViewUtils;

public class AddPlotView extends ScrollView implements AdapterView.OnItemSelectedListener {
    private final ViewAddPlotBinding binding;
    private final SpinnerPlaceholderAdapter adapter;
    private AddPlotPresenter presenter;

    public AddPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFillViewport(true);
        binding = ViewAddPlotBinding.inflate(LayoutInflater.from(context), this, true);
        setBackgroundResource(R.color.grey_100);
        binding.name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change reaches the presenter, including one made by setText inside update;
                // the presenter then redraws through update.
                onNameChanged();
            }
        });
        binding.save.setOnClickListener(v -> onSaveClick());
        binding.appBar.setTitle(R.string.add_new_plot);

        adapter = new SpinnerPlaceholderAdapter(context);
        binding.spinner.setAdapter(adapter);
        binding.spinner.setOnItemSelectedListener(this);
    }

    void attach(AddPlotPresenter presenter) {
        this.presenter = presenter;
    }

    void update(AddPlot data) {
        Context ctx = getContext();
        binding.plotName.setText(data.name());
        String dimensionName = data.dimensionName();
        // Setting the same text again would fire the watcher, call the presenter and come back
        // into update; skipping equal text breaks that loop.
        if (!binding.name.getText().toString().equals(dimensionName)) {
            binding.name.setText(data.dimensionName());
        }
        ViewUtils.setVisible(binding.name, data.showEditDimensionName());
        // Runs only while the name field is hidden, so focus is left alone while the user can type
        // in it.
        if (!data.showEditDimensionName()) {
            ViewUtils.blurWithKeyboard(binding.name);
        }
        binding.name.setHint(ctx.getString(R.string.enter_s_name, data.dmName()));
        binding.error.setText(data.error());
        // The placeholder text, built from the dataset name, is passed separately from the real
        // options.
        adapter.setOptions(
                ctx.getString(R.string.select_s, data.dmName()),
                data.selectionOptions()
        );
        // The selection is reapplied from the state on each redraw; a null selectedOption means
        // nothing has been picked yet.
        adapter.selectOption(binding.spinner, data.selectedOption());
    }

    private void onNameChanged() {
        if (presenter != null) {
            presenter.updateDimensionName(binding.name.getText().toString());
        }
    }

    void focusEditName() {
        ViewUtils.focusWithKeyboard(binding.name);
    }

    void onSaveClick() {
        if (presenter != null) {
            presenter.savePlot();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Position 0 is ignored, so landing on the placeholder row never counts as a choice. Other
        // positions are mapped by the adapter to an index into selectionOptions before reaching
        // the presenter.
        if (presenter != null && position > 0) {
            presenter.updateDimensionSelection(adapter.positionToOptionIndex(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Exposed so the presenter can attach its navigation listener to the bar.
     */
    public AppBarView getAppBar() {
        return binding.appBar;
    }
}
