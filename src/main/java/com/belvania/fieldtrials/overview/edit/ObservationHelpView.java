/*
 * Lays out the observation help screen as a vertical column: an app bar, the edit's help text, and
 * a list of help pictures, each with an optional caption. The presenter attaches itself and then
 * calls update. update sets the text and hands the same edit to the inner adapter. On each bind
 * the adapter reads the count, caption and file from that edit, and it reports picture taps back
 * to the presenter by position.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;
import app.valdalor.SpacingDecoration;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.io.File;

public class ObservationHelpView extends LinearLayout {

    private final AppBarView appBar;
    private final TextView helpText;
    private final RecyclerView pictureList;
    private ObservationHelpPresenter presenter;
    private Adapter adapter;

    public ObservationHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(0xFFf4f4f4);

        inflate(context, R.layout.view_observation_help, this);
        appBar = findViewById(R.id.app_bar);
        helpText = findViewById(R.id.help_text);
        pictureList = findViewById(R.id.picture_list);

        appBar.setTitle(R.string.info);

        adapter = new Adapter();
        pictureList.addItemDecoration(new SpacingDecoration(0, (int)UnitUtils.dpToPx(45)));
        // canScrollVertically returns false, so the list itself never scrolls vertically and
        // cannot be dragged within its own bounds.
        pictureList.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        pictureList.setAdapter(adapter);
    }

    void attach(ObservationHelpPresenter p) {
        presenter = p;
    }

    /**
     * Call this only after attach. edit must not be null, since helpText() is called on it
     * directly.
     */
    void update(ObservationEdit edit) {
        helpText.setText(edit.helpText());
        adapter.update(edit);
    }

    public AppBarView getAppBar() {
        return appBar;
    }


    /**
     * Caches the caption and image views of one row so binding does not look them up again.
     */
    static class VH extends RecyclerView.ViewHolder {

        TextView text;
        ImageView picture;

        VH(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            picture = itemView.findViewById(R.id.picture);

        }
    }

    private class Adapter extends RecyclerView.Adapter<VH> {

        /**
         * Null until the first update, which makes getItemCount return 0, so no row is bound
         * before data arrives.
         */
        private ObservationEdit edit;

        void update(ObservationEdit edit) {
            this.edit = edit;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is inflated without a parent, so its layout params are set by hand on the
            // next line: full width, wrapped height.
            View v = View.inflate(parent.getContext(), R.layout.view_observation_help_picture, null);
            v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            String text = edit.helpPictureText(position);
            File img = edit.helpPictureFile(position);

            // The caption is hidden when the text is null or empty. setText still runs, so a
            // recycled row never keeps an old caption.
            ViewUtils.setVisible(holder.text, !TextUtils.isEmpty(text));
            holder.text.setText(text);

            // With no file, the image is cleared as well as hidden, so a recycled row does not
            // show a previous row's picture.
            if (img == null) {
                holder.picture.setVisibility(View.GONE);
                holder.picture.setImageDrawable(null);
            } else {
                // Loads through the application context and skips Glide's disk cache for this
                // file.
                Glide.with(FieldTrialsApplication.getInstance())
                        .load(img)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(holder.picture);
                holder.picture.setVisibility(View.VISIBLE);
            }

            // The listener is set on every bind, so it carries the position of the current bind.
            // Taps before attach do nothing because of the presenter check.
            holder.picture.setOnClickListener(v -> {
                if (presenter != null) {
                    presenter.onOpenPicture(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return edit == null ? 0 : edit.countHelpPictures();
        }
    }
}
