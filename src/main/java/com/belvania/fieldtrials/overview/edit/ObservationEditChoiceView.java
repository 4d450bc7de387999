/*
 * Edits a single-choice observation as a scrolling list of radio rows. The list can end with an
 * "add" row, and a search box appears only when there are more than 15 choices. update sets the
 * title, the search box visibility and the adapter's data. Typing in the search box filters rows
 * by a case-insensitive substring match on each choice name. Tapping a row sends that choice's
 * value to the presenter. A row's picture button reports the choice's index in the full,
 * unfiltered list.
 */
package com.belvania.fieldtrials.overview.edit;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.utils.SimpleTextWatcher;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import java.util.ArrayList;
import java.util.List;

public class ObservationEditChoiceView extends LinearLayout implements ObservationEditWidget {

    /**
     * The search box is shown only when the choice count exceeds this, so exactly 15 choices still
     * hide it.
     */
    private static final int SHOW_SEARCH_ABOVE_CHOICE_NUMBER = 15;

    private final ImageButton showHelp;
    private final TextView title;
    private final RecyclerView choices;
    private final LinearLayout searchChoicesLayout;
    private final EditText searchEditText;
    private final ImageButton searchClearButton;
    private final Adapter adapter;

    private ObservationEditPresenter presenter;

    public ObservationEditChoiceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_observation_edit_choice, this);

        showHelp = findViewById(R.id.show_help);
        title = findViewById(R.id.title);
        choices = findViewById(R.id.choices);
        searchEditText = findViewById(R.id.search_choices_edit_text);
        searchClearButton = findViewById(R.id.search_choices_clear_button);
        searchChoicesLayout = findViewById(R.id.search_choices_layout);
        findViewById(R.id.next)
                .setOnClickListener(view -> onNext());

        adapter = new Adapter();

        choices.setLayoutManager(new LinearLayoutManager(context));
        choices.setAdapter(adapter);

        searchEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters and redraws the whole list.
                adapter.updateSearchText(s.toString());
            }
        });

        searchClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the text fires the watcher with an empty string, which restores the
                // full list.
                searchEditText.setText("");
            }
        });
    }

    @Override
    public void attach(ObservationEditPresenter presenter) {
        this.presenter = presenter;
        adapter.attach(presenter);
    }

    @Override
    public void update(ObservationEdit edit) {
        title.setText(edit.title());
        searchChoicesLayout.setVisibility(edit.choices().size() > SHOW_SEARCH_ABOVE_CHOICE_NUMBER ? VISIBLE : GONE);
        // Filtering is reapplied to the new choices with the current search text, so an active
        // search is kept across updates.
        adapter.update(edit);
    }

    @Override
    public ImageButton showHelp() {
        return showHelp;
    }

    @Override
    public ImageButton confirmButton() {
        // There is no confirm button; the next button moves focus through the presenter instead.
        return null;
    }

    private void onNext() {
        if(presenter != null) {
            presenter.focusNext();
        }
    }

    /**
     * Lists filteredChoices, followed by one add row when the edit shows the add action, so the
     * add row's position equals filteredChoices.size(). For example, 4 matches plus the add action
     * give 5 items, and position 4 is ADD.
     */
    private static class Adapter extends RecyclerView.Adapter<VH> {
        private static final int CHOICE = 1;
        private static final int ADD = 2;

        private ObservationEditPresenter presenter;
        private ObservationEdit edit;
        private List<Choice> choices;
        /**
         * This is either the same list as choices when no search is active, or a new list of
         * matches. It is never changed in place.
         */
        private List<Choice> filteredChoices;
        private String searchText;

        void attach(ObservationEditPresenter presenter) {
            this.presenter = presenter;
        }

        /**
         * The full data set is redrawn because filtering can change any position.
         */
        void updateSearchText(String newSearchText) {
            this.searchText = newSearchText;
            updateFilteredList();
            notifyDataSetChanged();
        }

        void update(ObservationEdit edit) {
            this.edit = edit;
            this.choices = edit.choices();
            updateFilteredList();
            notifyDataSetChanged();
        }

        /**
         * Matching lowercases both the name and the search text with the default locale. For
         * example, "ap" matches "Apple" and "Grape". A null or empty search reuses the original
         * list without copying it.
         */
        private void updateFilteredList() {
            if (searchText == null || searchText.isEmpty()) {
                filteredChoices = choices;
            } else {
                filteredChoices = new ArrayList<>();
                for (Choice choice : choices) {
                    if (choice.name.toLowerCase().contains(searchText.toLowerCase())) {
                        filteredChoices.add(choice);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 to size−1 are choices. The position equal to size exists only when the
            // add row is counted, so it is typed ADD.
            return position == filteredChoices.size() ? ADD : CHOICE;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            VH vh;
            if(viewType == ADD) {
                // Rows are inflated without a parent, so layout params are set below to make each
                // row fill the width.
                vh = new AddVH(inflate(parent.getContext(), R.layout.view_observation_edit_choice_add, null));
            } else {
                vh = new ChoiceVH(inflate(parent.getContext(), R.layout.view_observation_edit_choice_item, null));
            }

            RecyclerView.LayoutParams lp =  new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT );
            vh.itemView.setLayoutParams(lp);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Every holder receives the filtered list, so ChoiceVH positions index into the
            // filtered choices. AddVH ignores both the list and the position.
            holder.bind(presenter, edit, filteredChoices, position);
        }

        @Override
        public int getItemCount() {
            // Nothing is listed before the first update. After that, the add row is counted only
            // when the edit asks for it.
            int addCount = edit != null && edit.showAddAction() ? 1 : 0;
            return filteredChoices != null ? filteredChoices.size() + addCount : 0;
        }
    }

    /**
     * bind carries everything either row type may need, so the adapter treats both row types the
     * same way.
     */
    abstract static class VH extends RecyclerView.ViewHolder {

        VH(@NonNull View itemView) {
            super(itemView);
        }

        abstract void bind(
                ObservationEditPresenter presenter,
                ObservationEdit edit,
                List<Choice> choices,
                int position);
    }

    static class AddVH extends VH {

        private ObservationEditPresenter presenter;

        AddVH(@NonNull View itemView) {
            super(itemView);

            Button button = itemView.findViewById(R.id.add_button);
            button.setOnClickListener(view -> onAdd());
            button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        @Override
        void bind(
                ObservationEditPresenter presenter,
                ObservationEdit edit,
                List<Choice> choices,
                int position) {
            // Only the presenter is kept, because the add row shows no edit data.
            this.presenter = presenter;
        }

        private void onAdd() {
            if(presenter != null) {
                presenter.addChoice();
            }
        }
    }

    static class ChoiceVH extends VH {

        RadioButton button;
        TextView name;
        ImageView picture;
        Button openPicture;

        ChoiceVH(@NonNull View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.button);
            name = itemView.findViewById(R.id.name);
            picture = itemView.findViewById(R.id.picture);
            openPicture = itemView.findViewById(R.id.open_picture);
        }

        @Override
        void bind(
                ObservationEditPresenter presenter,
                ObservationEdit edit,
                List<Choice> choices,
                int position) {
            Choice choice = choices.get(position);
            // The checked state is taken from the edit on each bind, not from local click state.
            button.setChecked(edit.choiceSelected(choice));
            name.setText(choice.name);
            ViewUtils.setVisible(picture, choice.image != null);
            // A recycled holder has to drop an earlier picture when the new choice has none.
            if(choice.image == null) {
                picture.setImageBitmap(null);
            } else {
                // Loads through the application context with disk caching turned off.
                Glide.with(FieldTrialsApplication.getInstance())
                        .load(choice.image)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(picture);
            }
            ViewUtils.setVisible(openPicture, choice.image != null);
            // Listeners are set again on every bind so a recycled row refers to its current
            // choice.
            openPicture.setOnClickListener(view -> {
                if(presenter != null) {
                    // The index is looked up in the full choice list, not the filtered one, so it
                    // stays correct while a search is active. It is −1 if the choice is not in
                    // that list.
                    presenter.showChoicePicture(edit.choices().indexOf(choice));
                }
            });
            itemView.setOnClickListener(view -> {
                if(presenter != null) {
                    // Selecting a row sends the choice's value, not its name or index.
                    presenter.updateInputValue(choice.value);
                }
            });
        }
    }
}
