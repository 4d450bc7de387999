/*
 * Holds one photo row whose whole item view must be an ImageView, because the constructor casts
 * it.
 */
package com.belvania.fieldtrials.measurement;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

class PhotoViewHolder extends RecyclerView.ViewHolder {

    ImageView photo;

    PhotoViewHolder(final View itemView) {
        super(itemView);
        photo = (ImageView) itemView;
    }

}
