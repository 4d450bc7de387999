/*
 * Lists the photo extras that have a filename and loads each image with Glide from the file that
 * FileManager maps its name to, skipping Glide's disk cache. A long press on a photo that has an
 * id opens DeletePhotoDialog in the child fragment manager of the fragment that holds the view.
 * That fragment becomes the dialog's parent and receives its delete callback.
 */
package app.photos;

import app.models.ExtraModel;

import app.media.FileManager;

import kotlin.collections.CollectionsKt;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter {

    private List items = new ArrayList<>();
    private FragmentActivity fragmentManager;

    public PhotoAdapter(FragmentActivity fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Photos without an id get no dialog; both paths return false, which leaves the long click
     * unconsumed.
     */
    private boolean onPhotoLongClick(ExtraModel extra, View view) {
        if (extra.getId() == null) {
            return false;
        }
        // The list must sit inside a fragment, because findFragment throws otherwise, and that
        // fragment must implement DeleteListener.
        DeletePhotoDialog.newInstance(extra).show(FragmentManager.findFragment(view).getChildFragmentManager(), "photo-dialog");
        return false;
    }

    public void bindPhoto(PhotoViewHolder holder, int position) {
        ExtraModel extra = (ExtraModel) this.items.get(position);
        File file = FileManager.getInstance().pictureFile(extra.getFilename());
        holder.imageView.setOnLongClickListener((view) -> onPhotoLongClick(extra, view));
        ((RequestBuilder) Glide.with(FieldTrialsApplication.getAppContext()).load(file).diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.imageView);
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_list_item, parent, false);
        return new PhotoViewHolder(view);
    }

    public void setPhotos(List photos) {
        // Photos with a null filename are dropped, and the result is copied, so later changes to
        // photos show only after the next call.
        this.items = CollectionsKt.toList(CollectionsKt.filter(photos, (item) -> {
            return ((ExtraModel) item).getFilename() != null;
        }));
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhoto((PhotoViewHolder) holder, position);
    }
}
