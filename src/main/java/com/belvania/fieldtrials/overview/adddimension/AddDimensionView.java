/*
 * Scrollable form with a name field, error text, save button and app bar. It forwards every edit
 * and save tap to its presenter and redraws from the AddDimension state it is given. Edits flow
 * from view to presenter to model and back into update, so update must not rewrite text the field
 * already holds.
 */
package com.belvania.fieldtrials.overview.adddimension;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.databinding.ViewAddDimensionBinding;

public class AddDimensionView extends ScrollView {
    private final ViewAddDimensionBinding binding;
    private AddDimensionPresenter presenter;

    public AddDimensionView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setFillViewport(true);

        binding = ViewAddDimensionBinding.inflate(LayoutInflater.from(ctx), this, true);
        setBackgroundResource(R.color.grey_100);

        // Only afterTextChanged is used; every keystroke is validated, so clearing the field shows
        // the required error at once.
        binding.name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onNameChanged();
            }
        });
        binding.save.setOnClickListener(v -> onSaveClick());
        binding.appBar.setTitle(R.string.add_a_new_option);
    }

    void attach(AddDimensionPresenter presenter) {
        this.presenter = presenter;
    }

    void update(AddDimension data) {
        Context context = getContext();
        String currentName = data.dimensionName();
        // Writing only on a difference keeps setText from firing the watcher again in an endless
        // loop and from resetting the cursor on each keystroke.
        if (!binding.name.getText().toString().equals(currentName)) {
            binding.name.setText(data.dimensionName());
        }
        binding.name.setHint(context.getString(R.string.enter_s_name, data.dmName()));
        // A null error clears the message.
        binding.error.setText(data.error());
    }

    private void onNameChanged() {
        // Edits and taps made before attach are ignored.
        if (presenter != null)
            presenter.updateDimensionName(binding.name.getText().toString());
    }

    private void onSaveClick() {
        if (presenter != null)
            presenter.saveDimension();
    }

    public AppBarView getAppBar() {
        return binding.appBar;
    }
}
