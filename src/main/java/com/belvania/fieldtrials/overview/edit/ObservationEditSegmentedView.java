/*
 * Renders one choice measurement as a tappable picker and reports the picked choice's code to a
 * presenter. bind picks one of three layouts: a list of text-and-image rows when any choice has an
 * image, a single segmented radio row when all choices fit on one line of screen width, or a grid
 * of buttons otherwise. Both RecyclerView adapters are created once with the view and reused
 * across binds. Every choice tap goes through select, which writes the code and then moves focus
 * on. Taps do nothing until setCallback has supplied a presenter, because each handler returns
 * early while it is null.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import app.picture.MeasurementEditor;
import app.valdalor.FieldView;
import app.valdalor.ObservationEditPresenter;
import app.valdalor.SpacingDecoration;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class ObservationEditSegmentedView extends LinearLayout implements FieldView {

    /**
     * Looked up once in init from the inflated layout and reused for every bind.
     */
    ImageButton showHelp;
    TextView title;
    SegmentedGroup segmentedGroup;
    LinearLayout viewContainer;
    RecyclerView recyclerView;
    Button addButton;
    /**
     * Null until setCallback; each click handler checks it and does nothing while it is null.
     */
    ObservationEditPresenter presenter;

    /**
     * Shared by every bind that takes the grid path; a button tap goes straight to select.
     */
    private final GridAdapter gridAdapter =
            new GridAdapter(
                    (choice) -> {
                        select(choice);
                    });

    /**
     * Used for the image path. A row tap selects the choice, while an image tap only asks the
     * presenter to show that choice's picture by adapter position, without selecting it.
     */
    private final TextAndImageListAdapter textAndImageAdapter =
            new TextAndImageListAdapter(
                    (choice) -> {
                        select(choice);
                    },
                    imageIndex -> {
                        if (presenter == null) {
                            return;
                        }
                        presenter.showChoicePicture(imageIndex);
                    });

    public ObservationEditSegmentedView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Inflating with this as root attaches the layout's children directly to this view, so the
        // findViewById calls below must come after it.
        inflate(getContext(), R.layout.view_segmented_choice_widget, this);
        showHelp = findViewById(R.id.show_help);
        title = findViewById(R.id.segmented_title);
        segmentedGroup = findViewById(R.id.segmented_group);
        viewContainer = findViewById(R.id.segmented_group_container);
        recyclerView = findViewById(R.id.segmented_recycler_view);
        addButton = findViewById(R.id.add_button);

        // The next button only moves focus on and does not change the value.
        findViewById(R.id.next)
                .setOnClickListener(
                        (view) -> {
                            onNext();
                        });

        // 8 dp at start and end, 16 dp below, and no top padding.
        setPaddingRelative(
                (int) UnitUtils.dpToPx(8),
                (int) UnitUtils.dpToPx(0f),
                (int) UnitUtils.dpToPx(8),
                (int) UnitUtils.dpToPx(16));

        recyclerView.setHasFixedSize(true);
        // Added once here rather than in bind, so the 8 dp spacing is not stacked again on every
        // rebind.
        recyclerView.addItemDecoration(
                new SpacingDecoration((int) UnitUtils.dpToPx(8), (int) UnitUtils.dpToPx(8)));
    }

    @Override
    public void setCallback(@NonNull ObservationEditPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void bind(MeasurementEditor edit) {
        // Title and add button are refreshed on every bind, before the layout is chosen.
        setTitle(edit);
        updateAddChoiceButton(edit);

        // Number of lines needed to fit all choices into the available screen width
        float maxWidth = edit.measureWidth(getContext());
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Ratio of the width the choices need to the denominator below, rounded up. With
        // widthPixels 1200 and 32 dp = 64 px, the denominator is 1136, so 2000 px needed gives
        // 2.
        int maxWidthPerItem =
                (int)
                        Math.ceil(
                                maxWidth
                                        / (displayMetrics.widthPixels
                                                - UnitUtils.dpToPx(32f)));

        // Capped at the number of choices, and at least 1.
        int columnCount = Math.max(1, Math.min(edit.getChoices().size(), maxWidthPerItem));
        // Images take precedence, so one choice with an image forces the list layout whatever
        // columnCount is. Otherwise, 5 choices needing 2 lines give columnCount 2 and the grid,
        // and needing 1 line gives the segmented row. An empty choice list gives columnCount 1 and
        // an empty segmented row.
        if (edit.getChoices().stream().anyMatch(c -> c.image != null)) {
            setImageAndText(edit);
        } else {
            if (columnCount == 1) {
                setSegments(edit);
            } else {
                setMultilineButtons(edit, columnCount);
            }
        }
    }

    private void updateAddChoiceButton(MeasurementEditor edit) {
        // The add button is shown only while the editor reports isDisabled.
        addButton.setVisibility(edit.isDisabled() ? VISIBLE : GONE);
        // The listener is replaced on each bind, and a tap asks the presenter to add a choice.
        addButton.setOnClickListener((view) -> {
            if(presenter == null) return;
            presenter.addChoice();
        });
    }

    private void setTitle(MeasurementEditor edit) {
        title.setText(edit.getLabel());
    }

    /**
     * Rebuilds the radio segments from scratch on each bind, so segments from an earlier bind
     * never linger.
     */
    private void setSegments(MeasurementEditor edit) {
        recyclerView.setVisibility(View.GONE);
        segmentedGroup.setVisibility(View.VISIBLE);

        segmentedGroup.removeAllViews();

        for (Choice choice : edit.getChoices()) {
            final RadioButton segment =
                    (RadioButton)
                            LayoutInflater.from(getContext())
                                    .inflate(
                                            R.layout.view_mm_segmented_choice_item, segmentedGroup, false);
            segment.setText(choice.name);
            // A generated id gives each segment a distinct id, which check below relies on.
            segment.setId(generateViewId());
            // Tapping calls select even for the segment that is already checked.
            segment.setOnClickListener((view) -> select(choice));
            segmentedGroup.addView(segment);

            // Mark current choice as checked
            if (edit.matchesOption(choice) && choice.value != null) {
                segmentedGroup.check(segment.getId());
            }

            // Called once per added segment, so the group's background is refreshed for the
            // segments present so far.
            segmentedGroup.updateBackground();
        }
    }

    private void setImageAndText(MeasurementEditor edit) {

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(textAndImageAdapter);

        // On screens ViewUtils does not treat as wide, the list gets a fixed height of 280 scaled
        // pixels. For example, that is 840 px when scaledDensity is 3, and longer lists scroll
        // inside it.
        if (!ViewUtils.isWideScreen(getContext())) {
            ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
            lp.height = (int) (280f * getContext().getResources().getDisplayMetrics().scaledDensity);
            recyclerView.setLayoutParams(lp);
        }

        segmentedGroup.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // The selected index is the last position whose choice has a non-null value and matches
        // the editor. It stays null when none match, and the adapter then highlights nothing.
        Integer i = null;
        for (int p = 0; p < edit.getChoices().size(); p++) {
            Choice choice = edit.getChoices().get(p);
            if (choice.value != null && edit.matchesOption(choice)) {
                i = p;
            }
        }
        textAndImageAdapter.setChoices(edit.getChoices(), i);
    }

    private void setMultilineButtons(MeasurementEditor edit, int columnCount) {

        // The span count is the number of choices divided by columnCount with integer division, so
        // 7 choices on 2 lines give 3 columns. This branch is only reached with columnCount at
        // least 2 and no more than the choice count, so the span is at least 1.
        recyclerView.setLayoutManager(
                new GridLayoutManager(getContext(), edit.getChoices().size() / columnCount));
        recyclerView.setAdapter(gridAdapter);

        segmentedGroup.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Same selection rule as the image list: the last matching choice with a non-null value,
        // or null.
        Integer i = null;
        for (int p = 0; p < edit.getChoices().size(); p++) {
            Choice choice = edit.getChoices().get(p);
            if (choice.value != null && edit.matchesOption(choice)) {
                i = p;
            }
        }
        gridAdapter.setChoices(edit.getChoices(), i);
    }

    private void select(Choice choice) {
        if (presenter == null) {
            return;
        }
        // The code is written before focus moves, so the value is set before the next field takes
        // focus.
        presenter.setText(choice.getCode());
        presenter.focusNext();
    }

    @Override
    public ImageButton getActionButton() {
        return showHelp;
    }

    @Override
    public ImageButton getSecondaryButton() {
        return null;
    }

    /**
     * Moves focus on without changing the selected value; does nothing until a presenter is set.
     */
    void onNext() {
        if (presenter == null) {
            return;
        }
        presenter.focusNext();
    }

    /**
     * Holds the four views of one text-and-image row, looked up once when the row is created.
     */
    static class TextAndImageItemViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public ImageView imageView;
        public ImageView fullscreenIcon;
        public View container;

        TextAndImageItemViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.segmented_choice_item_text);
            imageView = itemView.findViewById(R.id.segmented_choice_item_image);
            fullscreenIcon = itemView.findViewById(R.id.segmented_choice_item_image_fullscreen_icon);
            container = itemView.findViewById(R.id.segmented_choice_with_image_item_container);
        }
    }

    /**
     * Holds the single button of one grid cell.
     */
    static class GridItemViewHolder extends RecyclerView.ViewHolder {
        public Button button;

        GridItemViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.segmented_choice_row_button);
        }
    }

    static class GridAdapter extends RecyclerView.Adapter<GridItemViewHolder> {
        List<Choice> choices = new ArrayList<>();
        ChoiceItemSelectionListener listener;
        Integer selectedChoiceIndex;

        GridAdapter(ChoiceItemSelectionListener listener) {
            this.listener = listener;
        }

        /**
         * Keeps the passed list itself, then asks the RecyclerView to rebind positions 0 up to the
         * new list's size.
         */
        void setChoices(List<Choice> choices, Integer selectedChoiceIndex) {
            this.choices = choices;
            this.selectedChoiceIndex = selectedChoiceIndex;
            notifyItemRangeChanged(0, choices.size());
        }

        @NonNull
        @Override
        public GridItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(
                                    R.layout.segmented_choice_multiline_button,
                                    parent, // Important: The RecyclerView supplies the layout params
                                    false // Important: This ensures it's not attached immediately
                                    );
            return new GridItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GridItemViewHolder holder, int position) {
            final Choice item = choices.get(position);
            // The listener is set on each bind, so a recycled button always reports the choice at
            // its current position.
            holder.button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onSelect(item);
                        }
                    });
            holder.button.setText(item.name);
            // Highlights only the cell whose position equals the selected index; with a null index
            // no cell is highlighted.
            holder.button.setSelected(selectedChoiceIndex != null && position == selectedChoiceIndex);
        }

        @Override
        public int getItemCount() {
            return choices.size();
        }
    }

    /**
     * Image list adapter with the same setChoices behaviour as GridAdapter, plus a separate
     * listener for image taps.
     */
    static class TextAndImageListAdapter
            extends RecyclerView.Adapter<TextAndImageItemViewHolder> {
        List<Choice> choices = new ArrayList<>();
        ChoiceItemSelectionListener listener;
        ChoiceImageSelectionListener imageClickListener;
        Integer selectedChoiceIndex;


        /**
         * Log tag for the tap timing lines written by the row click handler.
         */
        static String tag = "SEGPERFDBG";

        TextAndImageListAdapter(
                ChoiceItemSelectionListener listener, ChoiceImageSelectionListener imageClickListener) {
            this.listener = listener;
            this.imageClickListener = imageClickListener;
        }

        void setChoices(List<Choice> choices, Integer selectedChoiceIndex) {
            this.choices = choices;
            this.selectedChoiceIndex = selectedChoiceIndex;
            notifyItemRangeChanged(0, choices.size());
        }

        @NonNull
        @Override
        public TextAndImageItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(
                                    R.layout.segmented_choice_image_with_text,
                                    parent, // Important: The RecyclerView supplies the layout params
                                    false // Important: This ensures it's not attached immediately
                            );
            return new TextAndImageItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final TextAndImageItemViewHolder holder, final int position) {
            final Choice item = choices.get(position);
            holder.text.setText(item.name);

            // Loaded through the application context with nothing written to Glide's disk cache.
            // The placeholder shows until the image is ready.
            Glide.with(FieldTrialsApplication.getInstance())
                    .load(item.image)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.image_placeholder)
                    .into(holder.imageView);

            // INVISIBLE rather than GONE keeps the icon's space, so rows without an image keep the
            // same layout.
            holder.fullscreenIcon.setVisibility(
                    item.image == null ? INVISIBLE : VISIBLE);

            holder.container.setSelected(selectedChoiceIndex != null && position == selectedChoiceIndex);

            // Attach click listeners to the ViewHolder's views
            holder.container.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Logic for when the container is clicked
                            LogUtils.i(tag, "start: " + System.nanoTime());
                            listener.onSelect(item);
                            LogUtils.i(tag, "end: " + System.nanoTime());
                        }
                    });

            holder.imageView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Logic for when the image is clicked
                            final int imageIndex = holder.getAbsoluteAdapterPosition();
                            imageClickListener.onSelect(imageIndex);
                        }
                    });
        }

        @Override
        public int getItemCount() {
            return choices.size();
        }
    }
}
