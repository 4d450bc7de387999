/*
 * Shows the pictures of a multi-picture field as rounded thumbnails together with take-picture and
 * select-picture buttons. In portrait the thumbnails sit in a horizontal list whose item width is
 * a third of the list's measured width; in landscape they sit in a grid of 2 or 3 columns. update
 * turns the field's existing items into their output files and submits them to the adapter. Once
 * the diff is applied, it moves a guideline, chooses labelled or icon-only buttons, and scrolls to
 * the last picture. A tap on any thumbnail opens the picture editor, and every click does nothing
 * until attach has supplied a presenter.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.MultiPicture;
import com.belvania.fieldtrials.databinding.ItemPictureListPreviewBinding;
import com.belvania.fieldtrials.databinding.ItemPicturePreviewBinding;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ObservationEditMultiPicturesView extends ConstraintLayout implements ObservationEditWidget {

    /**
     * Phone and tablet both show three thumbnails across the list width.
     */
    private static final int LIST_COUNT_PHONE = 3;
    private static final int LIST_COUNT_TABLET = 3;

    /**
     * Column counts for the landscape grid.
     */
    private static final int GRID_SPAN_COUNT_PHONE = 2;
    private static final int GRID_SPAN_COUNT_TABLET = 3;

    private final RecyclerView previewList;
    /**
     * Chosen once in the constructor from the orientation at that time, and then kept for the life
     * of this view.
     */
    private final ListAdapter<File, ? extends RecyclerView.ViewHolder> adapter;
    private final TextView hint;
    private final ImageButton showHelp;

    private final Button selectPicture;
    private final Button takePicture;
    private final ImageButton selectPictureNoText;
    private final ImageButton takePictureNoText;
    private ObservationEditPresenter presenter;

    public ObservationEditMultiPicturesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int orientation = this.getResources().getConfiguration().orientation;
        // Portrait wraps the content height, landscape fills the parent's height.
        int height = orientation == Configuration.ORIENTATION_PORTRAIT ? ConstraintLayout.LayoutParams.WRAP_CONTENT : ConstraintLayout.LayoutParams.MATCH_PARENT;
        setLayoutParams(new ViewGroup.LayoutParams(-1, height));
        inflate(context, R.layout.view_observation_edit_multi_pictures, this);

        previewList = findViewById(R.id.picture_recyclerview);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adapter = new PictureGridAdapter(v -> {
                if (presenter != null) {
                    presenter.showPictureEdit();
                }
            });
            // The phone/tablet split comes from the screen_type string resource.
            int column = isPhone() ? GRID_SPAN_COUNT_PHONE : GRID_SPAN_COUNT_TABLET;
            previewList.setLayoutManager(new GridLayoutManager(context, column));
        } else {
            PictureListAdapter pictureListAdapter = new PictureListAdapter(v -> {
                if (presenter != null) {
                    presenter.showPictureEdit();
                }
            });
            adapter = pictureListAdapter;
            previewList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // The list width is unknown until layout, so the item width is computed in the first
            // global-layout pass and the listener removes itself to run just once; e.g. a 900 px
            // wide list gives 300 px items.
            previewList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    previewList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = previewList.getWidth();
                    int count = isPhone() ? LIST_COUNT_PHONE : LIST_COUNT_TABLET;
                    int itemWidth = width / count;
                    pictureListAdapter.setItemWidth(itemWidth);
                }
            });
        }
        previewList.setAdapter(adapter);

        showHelp = findViewById(R.id.show_help);
        hint = findViewById(R.id.hint);

        takePictureNoText = findViewById(R.id.take_picture_no_text);
        takePicture = findViewById(R.id.take_picture);
        // The labelled and icon-only buttons share one listener, so whichever is visible behaves
        // the same.
        OnClickListener takePictureListener = v -> {
            if (presenter != null) {
                presenter.takePicture();
            }
        };
        takePicture.setOnClickListener(takePictureListener);
        takePictureNoText.setOnClickListener(takePictureListener);

        selectPicture = findViewById(R.id.select_picture);
        selectPictureNoText = findViewById(R.id.select_picture_no_text);
        OnClickListener selectPictureListener = v -> {
            if (presenter != null) {
                presenter.selectPicture();
            }
        };
        selectPicture.setOnClickListener(selectPictureListener);
        selectPictureNoText.setOnClickListener(selectPictureListener);
        findViewById(R.id.next).setOnClickListener(v -> {
            if (presenter != null) {
                presenter.focusNext();
            }
        });
    }

    @Override
    public void attach(ObservationEditPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void update(ObservationEdit edit) {
        hint.setText(edit.title());
        // Each existing item contributes its output file, in the same order, as the adapter's
        // list.
        List<MultiPicture.MultiPictureItem> items = edit.mpValue().existingItems();
        List<File> files = new ArrayList<>();
        for (MultiPicture.MultiPictureItem item : items) {
            files.add(item.getOutputFile());
        }

        // The callback runs after the diff is committed, so getItemCount reflects the new list;
        // three or more pictures count as enough to tighten the layout.
        adapter.submitList(files, () -> {
            updateConstraints(adapter.getItemCount() > 2, edit.showPicturesFromGallery());
            // Posting defers the scroll until the list has laid out the new items.
            previewList.post(() -> {
                previewList.scrollToPosition(adapter.getItemCount() - 1);
            });
        });
    }

    private void updateConstraints(boolean hasEnoughPictures, boolean showSelectPicture) {
        int orientation = this.getResources().getConfiguration().orientation;
        // The layout is tight with more than two pictures or in landscape: the guideline moves to
        // 85% and only the icon buttons show. Otherwise it sits at 50% with the labelled buttons,
        // and the select buttons show only when gallery selection is allowed.
        boolean tight = hasEnoughPictures || orientation == Configuration.ORIENTATION_LANDSCAPE;
        float percent = tight ? 0.85f : 0.5f;
        Guideline guideline = findViewById(R.id.guideline);
        guideline.setGuidelinePercent(percent);

        ViewUtils.setVisible(takePictureNoText, tight);
        ViewUtils.setVisible(selectPictureNoText, showSelectPicture && tight);
        ViewUtils.setVisible(selectPicture, showSelectPicture && !tight);
        ViewUtils.setVisible(takePicture, !tight);
    }

    @Override
    public ImageButton showHelp() {
        return showHelp;
    }

    private boolean isPhone() {
        // Any value other than "phone" is treated as a tablet.
        return getContext().getString(R.string.screen_type).equals("phone");
    }

    @Override
    public ImageButton confirmButton() {
        // This widget has no confirm button.
        return null;
    }

    private static class PictureViewHolder extends RecyclerView.ViewHolder {
        private final ItemPicturePreviewBinding binding;

        public PictureViewHolder(ItemPicturePreviewBinding binding, OnClickListener clickListener) {
            super(binding.picture);
            this.binding = binding;
            this.binding.picture.setOnClickListener(clickListener);
        }

        public void update(File file) {
            // Images skip Glide's disk cache and are center-cropped, then given 16 px rounded
            // corners.
            Glide
                .with(binding.picture.getContext())
                .load(file)
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(16)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(binding.picture);
        }
    }

    private static class PictureListAdapter extends ListAdapter<File, ListPictureViewHolder> {

        private final OnClickListener itemClickListener;
        /**
         * Stays 0 until the first layout pass supplies a width.
         */
        private int itemWidth;

        protected PictureListAdapter(OnClickListener itemClickListener) {
            super(new PictureDiff());
            this.itemClickListener = itemClickListener;
        }

        @NonNull
        @Override
        public ListPictureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemPictureListPreviewBinding binding = ItemPictureListPreviewBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new ListPictureViewHolder(binding, itemClickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull ListPictureViewHolder holder, int position) {
            holder.update(getItem(position), itemWidth);
        }

        /**
         * Rebinding every item applies the new width to holders that were bound before the width
         * was known.
         */
        public void setItemWidth(int itemWidth) {
            this.itemWidth = itemWidth;
            notifyDataSetChanged();
        }
    }

    private static class PictureGridAdapter extends ListAdapter<File, PictureViewHolder> {

        private final OnClickListener itemClickListener;

        protected PictureGridAdapter(OnClickListener itemClickListener) {
            super(new PictureDiff());
            this.itemClickListener = itemClickListener;
        }

        @NonNull
        @Override
        public PictureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemPicturePreviewBinding binding = ItemPicturePreviewBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new PictureViewHolder(binding, itemClickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull PictureViewHolder holder, int position) {
                holder.update(getItem(position));
        }
    }

    /**
     * File equality compares paths, so a file rewritten at the same path counts as unchanged and
     * is not rebound.
     */
    private static class PictureDiff extends DiffUtil.ItemCallback<File> {

        @Override
        public boolean areItemsTheSame(@NonNull File oldItem, @NonNull File newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull File oldItem, @NonNull File newItem) {
            return oldItem.equals(newItem);
        }
    }

    private static class ListPictureViewHolder extends RecyclerView.ViewHolder {
        private final ItemPictureListPreviewBinding binding;

        public ListPictureViewHolder(ItemPictureListPreviewBinding binding, OnClickListener clickListener) {
            super(binding.picture);
            this.binding = binding;
            this.binding.picture.setOnClickListener(clickListener);
        }

        public void update(File file, int itemWidth) {
            // Width is set on every bind because recycled holders may carry a width from an
            // earlier bind.
            ViewGroup.LayoutParams layoutParams = binding.picture.getLayoutParams();
            layoutParams.width = itemWidth;
            binding.picture.setLayoutParams(layoutParams);
            Glide
                .with(binding.picture.getContext())
                .load(file)
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(16)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(binding.picture);
        }
    }
}
