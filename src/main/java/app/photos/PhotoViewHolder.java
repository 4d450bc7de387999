/*
 * Holds one photo row, whose inflated root must be an ImageView because the constructor casts it.
 */
package app.photos;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

class PhotoViewHolder extends RecyclerView.ViewHolder {
    ImageView imageView;

    PhotoViewHolder(View v) {
        super(v);
        imageView = (ImageView) v;
    }
}
