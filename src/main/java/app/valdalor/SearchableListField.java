/*
 * Shows a measurement's choices as a tappable list, with an optional search filter and an optional
 * row for adding a choice. bind sets the title, shows the search bar only for long lists and gives
 * the item to OptionAdapter, which keeps the full choice list and a filtered view of it. Typing in
 * the search field refilters through setFilter, and the clear button empties the field, which
 * refilters through the same watcher. Each row holder receives the presenter at bind time. Tapping
 * an option sends its code with setText, tapping its image asks for the choice picture, and the
 * add row calls addChoice.
 */
package app.valdalor;

import androidx.core.util.Consumer;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;
import com.belvania.fieldtrials.utils.SimpleTextWatcher;
import com.belvania.fieldtrials.utils.ViewUtils;
import app.picture.MeasurementEditor;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

public class SearchableListField extends LinearLayout implements FieldView {

    private final ImageButton backButton;
    private final TextView titleView;
    private final RecyclerView recyclerView;
    private final EditText searchField;
    private final ImageButton clearButton;
    private final LinearLayout searchBar;
    private final OptionAdapter adapter;

    /**
     * Set by setCallback and also passed to the adapter; until then the action button and the rows
     * do nothing.
     */
    private ObservationEditPresenter listener;

    public SearchableListField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_extension_field_searchable_list, this);

        backButton = findViewById(R.id.button_back);
        titleView = findViewById(R.id.text_title);
        recyclerView = findViewById(R.id.recycler_view);
        searchField = findViewById(R.id.edit_search);
        clearButton = findViewById(R.id.button_clear);
        searchBar = findViewById(R.id.search_bar);

        // button_action moves focus to the next field, while button_back is only exposed through
        // getActionButton.
        findViewById(R.id.button_action).setOnClickListener(this::onBackClick);

        adapter = new OptionAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        searchField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, rebuilding the filtered list and redrawing all rows.
                adapter.setFilter(s.toString());
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires the watcher above, which removes the filter.
                searchField.setText("");
            }
        });

    }

    private void onBackClick(View v) {
        notifyBack();
    }

    private void notifyBack() {
        if (listener != null) {
            listener.focusNext();
        }
    }

    @Override
    public void useMap(@NonNull Consumer m) {
        FieldViewUtils.subscribe(this, m);
    }

    @Override
    public ImageButton getActionButton() {
        return backButton;
    }

    @Override
    public void bind(@NonNull MeasurementEditor item) {
        titleView.setText(item.getLabel());
        // More than 15 choices shows the bar, so 16 choices show it and 15 hide it. A filter typed
        // earlier stays in effect after rebinding, even when the bar is hidden.
        searchBar.setVisibility(item.getChoices().size() > 15 ? View.VISIBLE : View.GONE);
        adapter.setItem(item);
    }

    @Override
    public ImageButton getSecondaryButton() {
        return null;
    }

    @Override
    public void setCallback(ObservationEditPresenter listener) {
        this.listener = listener;
        adapter.setListener(listener);  // Give adapter the listener directly
    }

    @Override
    public void showPoint(GeoJSONPoint position) {
        FieldViewUtils.showPoint(this, position);
    }

    @Override
    public AppBarView getAppBar() {
        return FieldViewUtils.appBarOf(this);
    }

    @Override
    public void reset() {
        FieldViewUtils.reset(this);
    }

    // --- RecyclerView Adapter ---

    private static class OptionAdapter extends RecyclerView.Adapter<BaseOptionHolder> {

        private MeasurementEditor item;
        private List<Choice> options;
        /**
         * Holders index into this list. With no filter it is the same list object as options;
         * otherwise it is a new list of the matches.
         */
        private List<Choice> visibleOptions;
        private ObservationEditPresenter listener;
        /**
         * Kept across setItem, so a new item is filtered with the previous search text.
         */
        private String filterText;

        void setListener(@Nullable ObservationEditPresenter l) {
            listener = l;
        }

        @Override
        public void onBindViewHolder(BaseOptionHolder holder, int position) {
            holder.bind(listener, item, visibleOptions, position);
        }

        @NonNull
        @Override
        public BaseOptionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BaseOptionHolder holder;

            // Type 2 is the add row, which getItemViewType places right after the last visible
            // option.
            if (viewType == 2) {
                // "Add new option" row
                View addView = View.inflate(parent.getContext(), R.layout.list_item_add_new_choice, null);
                holder = new AddOptionHolder(addView);
            } else {
                // Normal option row
                View itemView = View.inflate(parent.getContext(), R.layout.list_item_select_label, null);
                holder = new OptionHolder(itemView);
            }

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            );

            // Rows are inflated with a null parent and so have no layout params, which is why full
            // width and wrap height are set here.
            holder.itemView.setLayoutParams(params);
            return holder;
        }

        void setItem(MeasurementEditor newItem) {
            item = newItem;
            options = item.getChoices();
            applyFilter();
            // Every row is redrawn because both the choice list and the filtered list may have
            // changed.
            notifyDataSetChanged();
        }

        void setFilter(String text) {
            filterText = text;
            applyFilter();
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 visible options, positions 0 to 2 are options and position 3 is the add row,
            // which exists only when getItemCount counts it.
            if (position == visibleOptions.size()) {
                return 2; // "Add new option" button
            }
            return 1;
        }

        private void applyFilter() {
            if (filterText == null || filterText.isEmpty()) {
                visibleOptions = options;
            } else {
                visibleOptions = new ArrayList<>();
                for (Choice c : options) {
                    // Case-insensitive substring match: the filter "oa" keeps "Oak" and "Goat" but
                    // not "Ash". Both strings are lowercased with the default locale.
                    if (c.name.toLowerCase().contains(filterText.toLowerCase()))
                        visibleOptions.add(c);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The add row is counted only when item.isDisabled() returns true, and the count is 0
            // before the first setItem.
            final boolean canAdd = item != null && item.isDisabled();
            return visibleOptions == null ? 0 : visibleOptions.size() + (canAdd ? 1 : 0);
        }
    }

    // --- ViewHolders ---

    abstract static class BaseOptionHolder extends RecyclerView.ViewHolder {
        BaseOptionHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Holders are reused across positions, so each one gets the presenter, the item and the
         * filtered list on every bind.
         */
        abstract void bind(
                ObservationEditPresenter listener,
                MeasurementEditor item,
                List<Choice> options,
                int position
        );
    }

    static class OptionHolder extends BaseOptionHolder {
        RadioButton radio;
        TextView label;
        CardView card;
        ImageView image;

        OptionHolder(@NonNull View v) {
            super(v);
            radio = v.findViewById(R.id.radio);
            label = v.findViewById(R.id.text_label);
            image = v.findViewById(R.id.image_view);
            card = v.findViewById(R.id.card_image);
        }

        @Override
        void bind(
                ObservationEditPresenter listener,
                MeasurementEditor item,
                List<Choice> options,
                int index
        ) {
            // index is a position in the filtered list; the image card reports the option's
            // position in the item's full choice list instead.
            Choice option = options.get(index);
            // The checked state comes from the item, so it changes only when the adapter rebinds
            // after the presenter updates the value.
            radio.setChecked(item.matchesOption(option));
            label.setText(option.name);

            ViewUtils.setVisible(image, option.image != null);
            if (option.image == null) {
                // Clearing the bitmap keeps a reused row from showing the previous option's image.
                image.setImageBitmap(null);
            } else {
                // Loads through the application context and skips Glide's disk cache; memory
                // caching is left at its default.
                Glide.with(FieldTrialsApplication.getAppContext())
                        .load(option.image)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(image);
            }
            ViewUtils.setVisible(card, option.image != null);
            card.setOnClickListener(v -> {
                if (listener != null) {
                    listener.showChoicePicture(item.getChoices().indexOf(option));
                }
            });

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    String newValue = option.getCode();
                    // The special code "__no_value_set__" is sent as null, which clears the value;
                    // any other code is sent unchanged.
                    listener.setText(
                            Objects.equals(newValue, "__no_value_set__")
                            ? null
                            : newValue
                    );
                }
            });

        }
    }

    static class AddOptionHolder extends BaseOptionHolder {

        /**
         * Captured on bind, so taps before the first bind, or with a null presenter, do nothing.
         */
        private ObservationEditPresenter listener;

        AddOptionHolder(@NonNull View itemView) {
            super(itemView);

            Button button = itemView.findViewById(R.id.button);
            button.setOnClickListener(this::onAddClick);
            // Adds the underline flag without dropping the paint flags already set.
            button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        private void onAddClick(View v) {
            addOption();
        }

        private void addOption() {
            if (listener != null) {
                listener.addChoice();
            }
        }

        @Override
        void bind(
                ObservationEditPresenter listener,
                MeasurementEditor item,
                List<Choice> options,
                int position
        ) {
            this.listener = listener;
        }
    }

}
