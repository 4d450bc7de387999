/*
 * Shows a toolbar and three option spinners for crop, partner and customer, and passes the user's
 * choices to a TrialsFiltersPresenter. The presenter arrives through attach() after inflation, and
 * until then spinner changes and save clicks are dropped. The presenter pushes state back through
 * update(), which refills each spinner from a TrialsFilters. update() also hides the partner or
 * customer row when its list holds a single option. Both the toolbar's back arrow and the close
 * view end in the presenter's onSave().
 */
package com.belvania.fieldtrials.triallist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.utils.SelectionOption;
import com.belvania.fieldtrials.views.widgets.SelectionOptionSpinner;

import app.chart.DropDownSelectionItem;

import java.util.ArrayList;
import java.util.List;

public class TrialsFiltersView extends FrameLayout {
    private TrialsFiltersPresenter presenter;
    /**
     * Index 0 is crop, 1 partner and 2 customer; these indices are the tags handed to onSelected,
     * so reordering the array changes what the presenter receives.
     */
    private SelectionOptionSpinner[] spinners = new SelectionOptionSpinner[3];

    private View partnerContainer;
    private View customerContainer;

    public TrialsFiltersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_trials_filters, this, true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.search_trials);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Navigating back goes through onSave, the same path as the close view wired at the end of
        // the constructor.
        toolbar.setNavigationOnClickListener(this::onSave);

        spinners[0] = findViewById(R.id.select_crop);
        spinners[1] = findViewById(R.id.select_partner);
        spinners[2] = findViewById(R.id.select_customer);

        partnerContainer = findViewById(R.id.partner_container);
        customerContainer = findViewById(R.id.customer_container);

        // Each spinner's array index (its tag) tells the presenter which filter changed.
        // The listener checks for a presenter because attach() may run after inflation.
        for (int i=0; i<spinners.length; ++i) {
            final int tag = i;
            spinners[i].listener = (oldSelection, selection) -> {
                if (presenter != null)
                    presenter.onSelected(tag, selection);
            };
        }

        findViewById(R.id.close).setOnClickListener(this::onSave);
    }

    void attach(TrialsFiltersPresenter presenter) {
        this.presenter = presenter;
    }

    void update(TrialsFilters filters) {
        spinners[0].setItems(items(filters.cropOptions), filters.cropId);
        spinners[1].setItems(items(filters.partnerOptions), filters.partnerId);
        spinners[2].setItems(items(filters.customerOptions), filters.customerId);

        // A single option leaves nothing to pick, so the row is hidden; any other size, including
        // an empty list, shows it.
        if (filters.partnerOptions.size() == 1)
            partnerContainer.setVisibility(GONE);
        else
            partnerContainer.setVisibility(VISIBLE);

        if (filters.customerOptions.size() == 1)
            customerContainer.setVisibility(GONE);
        else
            customerContainer.setVisibility(VISIBLE);
    }

    /** The options as the spinner lists them. */
    private static List<DropDownSelectionItem> items(List<SelectionOption> options) {
        List<DropDownSelectionItem> items = new ArrayList<>();
        // Ids and names are copied in list order, so spinner positions line up with the options
        // list.
        for (SelectionOption option : options) items.add(new DropDownSelectionItem(option.id, option.name));
        return items;
    }

    /**
     * Shared by the toolbar navigation and the close view; before attach() a click does nothing.
     */
    private void onSave(View v) {
        if (presenter != null)
            presenter.onSave();
    }
}
