/*
 * Field view that shows an editor's pictures as previews: a horizontal strip in portrait and a
 * grid in landscape. bind turns the editor's existing picture items into a list of files, using
 * one empty-path placeholder when there are none, and submits it to the ListAdapter. Once the list
 * is committed, refreshPictures sets the button layout and scrolls to the last preview. Taps go to
 * the ObservationEditPresenter given through setCallback and are ignored while it is null; app
 * bar, map and point handling are delegated to FieldViewUtils.
 */
package app.valdalor;

import com.belvania.fieldtrials.utils.ViewUtils;
import app.picture.MeasurementEditor;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.MultiPicture;
import com.belvania.fieldtrials.databinding.ItemPictureListPreviewBinding;
import com.belvania.fieldtrials.databinding.ItemPicturePreviewBinding;

import androidx.core.util.Consumer;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureSelectorView extends androidx.constraintlayout.widget.ConstraintLayout implements FieldView {
    private final RecyclerView recycler;
    private final ListAdapter adapter;
    private final TextView titleView;
    private ObservationEditPresenter presenter;
    private final ImageButton cameraButton;
    private final Button deleteButton;
    private final Button confirmButton;
    private final ImageButton retakeButton;
    private final ImageButton backButton;

    public PictureSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int height;
        // In portrait the view wraps its content height; in any other orientation it fills the
        // parent.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        View.inflate(context, R.layout.view_picture_selector, this);
        recycler = findViewById(R.id.recycler);
        // The adapter and layout manager are chosen once, here; adapter is final, so they stay
        // fixed for the life of this view.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adapter = new GridAdapter(this::onGridPreviewClick);
            // Three columns when the screen_type resource is not "phone", two on phones.
            int columns = !isPhone() ? 3 : 2;
            recycler.setLayoutManager(new GridLayoutManager(context, columns));
        } else {
            final PictureListAdapter listAdapter = new PictureListAdapter(this::onListPreviewClick);
            adapter = listAdapter;
            recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // The strip's width is known only after layout. The listener removes itself on its
            // first call, so the preview width is computed once.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int recyclerWidth = recycler.getWidth();
                    isPhone();
                    // Three previews fit across the strip
                    int imageWidth = recyclerWidth / 3;
                    // Integer division: a 1080 px strip gives 360 px previews, and a 1000 px strip
                    // gives 333.
                    listAdapter.setPreviewWidth(imageWidth);
                }
            });
        }
        recycler.setAdapter(adapter);
        backButton = findViewById(R.id.back_button);
        titleView = findViewById(R.id.title_view);
        cameraButton = findViewById(R.id.camera_button);
        deleteButton = findViewById(R.id.remove_button);
        deleteButton.setOnClickListener(this::onDeleteClick);
        cameraButton.setOnClickListener(this::onDeleteClick);
        confirmButton = findViewById(R.id.next_button);
        confirmButton.setOnClickListener(this::onRetakeClick);
        retakeButton = findViewById(R.id.retake_button);
        retakeButton.setOnClickListener(this::onRetakeClick);
        findViewById(R.id.add_button).setOnClickListener(this::onBackClick);
    }

    private boolean isPhone() {
        // screen_type is a string resource, so its value can differ by resource qualifier.
        String screenType = getContext().getString(R.string.screen_type);
        return "phone".equals(screenType);
    }

    private void onGridPreviewClick(View view) {
        if (presenter != null) {
            presenter.editPictures();
        }
    }

    private void onListPreviewClick(View view) {
        if (presenter != null) {
            presenter.editPictures();
        }
    }

    private void onDeleteClick(View view) {
        if (presenter != null) {
            presenter.takePicture();
        }
    }

    private void onRetakeClick(View view) {
        if (presenter != null) {
            presenter.selectPicture();
        }
    }

    private void onBackClick(View view) {
        if (presenter != null) {
            presenter.focusNext();
        }
    }

    @Override
    public AppBarView getAppBar() {
        return FieldViewUtils.appBarOf(this);
    }

    private void scrollToLast() {
        recycler.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void refreshPictures(MeasurementEditor screen) {
        // More than two items counts as multiple pictures. The placeholder is an item too, so no
        // pictures gives 1 item and false, while 3 pictures gives true.
        boolean multiPicture = adapter.getItemCount() > 2;
        boolean hasPicture = screen.hasValue();
        updateButtons(multiPicture, hasPicture);
        // Posted so the scroll runs after the recycler has laid out the newly committed list.
        recycler.post(this::scrollToLast);
    }

    private void updateButtons(boolean multiPicture, boolean hasPicture) {
        int currentOrientation = (getResources().getConfiguration().orientation);
        boolean isLandscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isGrid = multiPicture || isLandscape;
        // Grid mode moves the guideline to 0.85 instead of 0.5.
        float position = !isGrid ? 0.5f : 0.85f;
        androidx.constraintlayout.widget.Guideline guideline = findViewById(R.id.guideline);
        guideline.setGuidelinePercent(position);
        // In grid mode the camera button shows, and the retake button shows when there is a
        // picture; otherwise the delete button shows, and the confirm button shows when there is a
        // picture. In portrait with one picture, for example, delete and confirm are visible.
        ViewUtils.setVisible(cameraButton, isGrid);
        ViewUtils.setVisible(retakeButton, hasPicture && isGrid);
        ViewUtils.setVisible(confirmButton, hasPicture && !isGrid);
        ViewUtils.setVisible(deleteButton, !isGrid);
    }

    @Override
    public ImageButton getSecondaryButton() {
        return backButton;
    }

    @Override
    public ImageButton getActionButton() {
        // This view has no action button and reports null.
        return null;
    }

    @Override
    public void useMap(Consumer callback) {
        FieldViewUtils.subscribe(this, callback);
    }

    @Override
    public void showPoint(GeoJSONPoint location) {
        FieldViewUtils.showPoint(this, location);
    }

    @Override
    public void setCallback(ObservationEditPresenter listener) {
        this.presenter = listener;
    }

    @Override
    public void reset() {
        FieldViewUtils.reset(this);
    }

    @Override
    public void bind(MeasurementEditor screen) {
        titleView.setText(screen.getLabel());
        List<MultiPicture.MultiPictureItem> items = screen.getMultiPicture().existingItems();
        List<File> files = new ArrayList<>();
        for (MultiPicture.MultiPictureItem item : items) {
            files.add(item.getOutputFile());
        }
        // An empty file keeps a placeholder preview in the list
        if (files.isEmpty()) {
            files.add(new File(""));
        }
        // submitList diffs in the background; the callback runs once the new list is committed, so
        // refreshPictures sees the new item count.
        adapter.submitList(files, () -> refreshPictures(screen));
    }

    /**
     * File.equals compares paths, so a file at an unchanged path counts as the same item with the
     * same contents and is not rebound.
     */
    private static class PictureDiffCallback extends DiffUtil.ItemCallback<File> {
        @Override
        public boolean areItemsTheSame(@NonNull File oldItem, @NonNull File newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull File oldItem, @NonNull File newItem) {
            return oldItem.equals(newItem);
        }
    }

    private static class GridItemHolder extends RecyclerView.ViewHolder {
        private final ItemPicturePreviewBinding binding;

        public GridItemHolder(ItemPicturePreviewBinding binding, View.OnClickListener clickListener) {
            // The binding's root is the image itself, so the whole item is the click target.
            super(binding.pictureImage);
            this.binding = binding;
            binding.pictureImage.setOnClickListener(clickListener);
        }

        public void bindImage(File file) {
            Glide.with(binding.pictureImage.getContext())
                    .load(file)
                    .placeholder(R.drawable.dotted_image_border)
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(16)))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(binding.pictureImage);
        }
    }

    private static class GridAdapter extends ListAdapter<File, GridItemHolder> {
        private final View.OnClickListener clickListener;

        protected GridAdapter(View.OnClickListener clickListener) {
            super(new PictureDiffCallback());
            this.clickListener = clickListener;
        }

        @NonNull
        @Override
        public GridItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ItemPicturePreviewBinding binding = ItemPicturePreviewBinding.inflate(inflater, parent, false);
            return new GridItemHolder(binding, clickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull GridItemHolder holder, int position) {
            holder.bindImage(getItem(position));
        }
    }

    private static class ListItemHolder extends RecyclerView.ViewHolder {
        private final ItemPictureListPreviewBinding binding;

        public ListItemHolder(ItemPictureListPreviewBinding binding, View.OnClickListener clickListener) {
            super(binding.pictureImage);
            this.binding = binding;
            binding.pictureImage.setOnClickListener(clickListener);
        }

        public void bindImage(File file, int imageWidth) {
            ViewGroup.LayoutParams layoutParams = binding.pictureImage.getLayoutParams();
            // The width is applied to the existing layout params before loading, so Glide sizes
            // the image to the strip's third.
            layoutParams.width = imageWidth;
            binding.pictureImage.setLayoutParams(layoutParams);
            Glide.with(binding.pictureImage.getContext())
                    .load(file)
                    .placeholder(R.drawable.dotted_image_border)
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(16)))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(binding.pictureImage);
        }
    }

    private static class PictureListAdapter extends ListAdapter<File, ListItemHolder> {
        private final View.OnClickListener clickListener;
        /**
         * Zero until the first layout pass reports the strip width; previews bound before then get
         * this width.
         */
        private int previewWidth;

        protected PictureListAdapter(View.OnClickListener clickListener) {
            super(new PictureDiffCallback());
            this.clickListener = clickListener;
        }

        @NonNull
        @Override
        public ListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ItemPictureListPreviewBinding binding = ItemPictureListPreviewBinding.inflate(inflater, parent, false);
            return new ListItemHolder(binding, clickListener);
        }

        public void setPreviewWidth(int previewWidth) {
            this.previewWidth = previewWidth;
            // Rebinds every row so that previews already shown take the new width.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull ListItemHolder holder, int position) {
            holder.bindImage(getItem(position), previewWidth);
        }
    }
}
