/*
 * Displays the photo files of a list of extras in a RecyclerView. Glide loads each image from
 * disk, and long-pressing a photo whose extra has a database id opens a DeletePhotoDialog.
 * setExtras replaces the whole list and redraws it. The activity is held only to reach its
 * fragment manager for the dialog.
 */
package com.belvania.fieldtrials.measurement;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.Extra;
import app.media.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExtraPhotosAdapter extends RecyclerView.Adapter<PhotoViewHolder> {
    private List<Extra> extras = new ArrayList<>();
    private FragmentActivity activity;

    public ExtraPhotosAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Extras without a file are dropped, so every position shown has a picture; the adapter keeps
     * the filtered copy rather than the caller's list.
     */
    public void setExtras(List<Extra> extras) {
        // filter out extras without a file
        this.extras = Lists.newArrayList(Iterables.filter(extras, input -> input.getFile() != null));
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View childView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_photo, parent, false);
        return new PhotoViewHolder(childView);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        final Extra extra = extras.get(position);
        // The image path is built from the extra's file name through FileManager.
        File imageFile = FileManager.getInstance().pictureFile(extra.getFileName());
        holder.photo.setOnLongClickListener(view -> {
            if (extra.getId() == null) {
                // extras without an id can't be deleted
                return false;
            }
            DeletePhotoDialog.newInstance(extra)
                    .show(activity.getSupportFragmentManager(), "photo-dialog");
            // Returning false leaves the long click unconsumed, both when the dialog opens and
            // when it is skipped.
            return false;
        });
        // Glide is bound to the application context rather than the activity. With
        // DiskCacheStrategy.NONE nothing is written to its disk cache, so images are read from the
        // file itself whenever they are not in memory.
        Glide.with(FieldTrialsApplication.getInstance())
                .load(imageFile)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.photo);
    }

    @Override
    public int getItemCount() {
        return extras.size();
    }
}
