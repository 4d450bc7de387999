/*
 * Draws the picture-editing screen: an app bar, an "n of m" counter, a horizontal paged list of
 * picture cards with comment fields, and an overlay with an action panel for the targeted picture.
 * Every control calls the attached PictureEditPresenter. The presenter answers with update,
 * updateVisiblePicture or scrollToLast. Beyond the adapter's reference to the same PictureEdit,
 * the view keeps no edit state. Each scroll reports the leading visible card, so the counter
 * follows the page.
 */
package com.belvania.fieldtrials.overview.edit;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarView;
import com.belvania.fieldtrials.overview.edit.data.PictureEdit;
import com.belvania.fieldtrials.overview.views.SpacingDecoration;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

public class PictureEditView extends LinearLayout {

    /**
     * The extra gap before the first card and after the last. It also counts twice in each card's
     * width in VH.
     */
    private static final int MARGIN_SPACING = (int)UnitUtils.dpToPx(32);

    private PictureEditPresenter presenter;

    private final TextView picturesCount;
    private final View overlay;
    private final View actionsContainer;
    private final Button takePicture;
    private final Button selectPicture;
    private final Button deleteAction;
    private final LinearLayoutManager lm;
    private final Adapter adapter = new Adapter();
    AppBarView appBar;

    public PictureEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.color.grey_100);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_picture_edit, this);

        appBar = findViewById(R.id.app_bar);
        picturesCount = findViewById(R.id.pictures_count);
        RecyclerView photoList = findViewById(R.id.photo_list);
        overlay = findViewById(R.id.overlay);
        actionsContainer = findViewById(R.id.actions_container);
        takePicture = findViewById(R.id.take_picture);
        selectPicture = findViewById(R.id.select_picture);
        deleteAction = findViewById(R.id.delete);

        lm = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        photoList.setNestedScrollingEnabled(true);
        photoList.setHasFixedSize(true);
        photoList.setLayoutManager(lm);
        photoList.addItemDecoration(new SpacingDecoration((int)UnitUtils.dpToPx(8), 0));
        photoList.setAdapter(adapter);
        // With no item animator, the frequent notifyItemRangeChanged calls from update do not
        // animate the cards.
        photoList.setItemAnimator(null);
        photoList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Only the end cards get the outer gap. In a one-item list only the left gap
                // applies, because the first branch wins.
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.left = MARGIN_SPACING;
                } else if (parent.getChildLayoutPosition(view) == adapter.getItemCount()-1) {
                    outRect.right = MARGIN_SPACING;
                }
            }
        });

        // Snaps the list to one card at a time.
        new PagerSnapHelper().attachToRecyclerView(photoList);
        photoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (presenter != null) {
                    // Prefers the first fully visible card. Mid-swipe none may be fully visible,
                    // so it falls back to the first partly visible one. -1, as in an empty list,
                    // sends nothing.
                    int first = lm.findFirstCompletelyVisibleItemPosition();
                    if (first < 0) {
                        first = lm.findFirstVisibleItemPosition();
                    }
                    if (first >= 0) {
                        presenter.setVisiblePicture(first);
                    }
                }
            }
        });

        overlay.setOnClickListener(v -> {
            if (presenter != null) {
                presenter.dismissActions();
            }
        });

        deleteAction.setOnClickListener(v -> {
            if (presenter != null) {
                presenter.deletePicture();
            }
        });

        takePicture.setOnClickListener(v -> {
            if (presenter != null) {
                presenter.takePicture();
            }
        });

        selectPicture.setOnClickListener(v -> {
            if (presenter != null) {
                presenter.selectPicture();
            }
        });

        findViewById(R.id.add_picture).setOnClickListener(v -> {
            if (presenter != null) {
                presenter.addPicture();
            }
        });

        findViewById(R.id.save).setOnClickListener(v -> {
            if (presenter != null) {
                presenter.closeExtra();
            }
        });
    }

    void attach(PictureEditPresenter p) {
        presenter = p;
    }

    void update(String title, PictureEdit edit) {
        appBar.setTitle(title);
        updateVisiblePicture(edit);
        adapter.update(edit);
        ViewUtils.setVisible(overlay, edit.hasTarget());
        ViewUtils.setVisible(actionsContainer, edit.hasTarget());
        // The gallery button needs both gallery pictures to be allowed and the target picture to
        // be editable; the camera button needs only the latter.
        ViewUtils.setVisible(selectPicture, edit.showPicturesFromGallery() && edit.canEditTargetPicture());
        ViewUtils.setVisible(takePicture, edit.canEditTargetPicture());
        ViewUtils.setVisible(deleteAction, edit.canDeleteTarget());
    }

    void updateVisiblePicture(PictureEdit edit) {
        // visibleIdx is zero-based, so index 0 with three pictures reads as 1 of 3.
        picturesCount.setText(getContext().getString(R.string.d_of_d, edit.visibleIdx+1, edit.count()));
    }

    void scrollToLast() {
        lm.scrollToPosition(adapter.getItemCount()-1);
    }

    class VH extends RecyclerView.ViewHolder {

        /**
         * Set in each bind and read by the listeners at tap time, so a recycled holder acts on the
         * position it currently shows.
         */
        int position;
        private final ImageView picture;
        private final TextView comment;

        VH(View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.picture);
            comment = itemView.findViewById(R.id.comment);

            itemView.setClipToOutline(true);
            // getWidth() here is the enclosing PictureEditView's width. The card is 32dp narrower
            // than that, minus both outer gaps; with MARGIN_SPACING at 32dp, that is 96dp
            // narrower.
            int m = (int)UnitUtils.dpToPx(32) + 2*MARGIN_SPACING;
            itemView.setLayoutParams(new RecyclerView.LayoutParams(getWidth() - m, LayoutParams.MATCH_PARENT));
            itemView.findViewById(R.id.picture_actions).setOnClickListener(v -> {
                if (presenter != null) {
                    presenter.editPicture(position);
                }
            });

            picture.setOnClickListener(v -> {
                if (presenter != null) {
                    presenter.onPictureClick(position);
                }
            });

            // Every text change goes to the presenter, including one made by setText in
            // onBindViewHolder. The presenter drops values equal to the stored comment.
            comment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable edt) {
                    if (presenter != null) {
                        presenter.setComment(position, comment.getText().toString());
                    }
                }
            });
        }
    }

    class Adapter extends RecyclerView.Adapter<VH> {

        private PictureEdit edit;

        {
            // Stable ids are simply the positions, as getItemId shows.
            setHasStableIds(true);
        }

        void update(PictureEdit edit) {
            // The first update, or any change in count, needs a full refresh. With the same count,
            // the existing items are only rebound in place.
            boolean sameCount = this.edit != null && this.edit.count() == edit.count();
            this.edit = edit;
            if (!sameCount) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeChanged(0, edit.count());
            }
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_picture_edit_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            holder.position = position;
            Glide.with(FieldTrialsApplication.getInstance())
                    .load(edit.imageAtAbsolutePosition(position))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.ic_insert_photo_b6b6b6_32dp)
                    .into(holder.picture);

            String s = edit.comment(position);
            // Text is set only when it differs. This avoids firing the text watcher, and moving
            // the cursor, when the comment is already shown.
            if (!s.equals(holder.comment.getText().toString())) {
                holder.comment.setText(s);
            }
            // The comment field is hidden for pictures whose comment the edit says cannot be
            // changed.
            ViewUtils.setVisible(holder.comment, edit.canEditComment(position));
        }

        @Override
        public int getItemCount() {
            return edit == null ? 0 : edit.count();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
