/*
 * Shows the pages of a PictureEditor as a horizontal, snapping strip of cards, with a page
 * counter, an app bar and action buttons. bindPage pushes a page into the adapter and sets which
 * buttons are visible from the page's flags. Every click, scroll, card selection and comment edit
 * is forwarded to the PicturePresenter set through setPageListener, and is dropped while none is
 * set. Each card holder keeps its adapter position so that its callbacks report the right page
 * index.
 */
package app.valdalor;

import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;
import app.picture.PictureEditor;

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


public class PageEditorView extends LinearLayout {
    /**
     * 32 dp converted to pixels once, when the class loads; it is used as the outer margin of the
     * first and last cards and is also subtracted twice from the card width.
     */
    private static final int EDGE_SPACING = (int) UnitUtils.dpToPx(32F);
    private final TextView pageCountView;
    private final View firstButtonView;
    private final Button addButton, nextButton, removeButton;
    AppBarView appBar;
    private final LinearLayoutManager layoutManager;
    private final PageAdapter pageAdapter;
    private final View emptyView;
    private PicturePresenter pageListener;

    public PageEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageAdapter = new PageAdapter();
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.setBackgroundResource(R.color.page_background);
        this.setOrientation(LinearLayout.VERTICAL);
        View.inflate(context, R.layout.view_page_editor, this);
        appBar = findViewById(R.id.appbar);
        pageCountView = findViewById(R.id.page_count_view);
        RecyclerView recycler = findViewById(R.id.pages_recycler);
        firstButtonView = findViewById(R.id.hotspot_view);
        emptyView = findViewById(R.id.empty_view);
        addButton = findViewById(R.id.remove_button);
        nextButton = findViewById(R.id.next_button);
        removeButton = findViewById(R.id.pick_image_button);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recycler.setNestedScrollingEnabled(true);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(layoutManager);
        // Adds 8 dp on both sides of every card, so neighbouring cards sit 16 dp apart; the
        // vertical spacing is zero.
        recycler.addItemDecoration(new SpacingDecoration((int) UnitUtils.dpToPx(8f), 0));
        recycler.setAdapter(pageAdapter);
        // With no item animator, the notifyItemRangeChanged calls from setPage redraw cards in
        // place without change animations.
        recycler.setItemAnimator(null);
        // Extra spacing before the first and after the last page
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Position 0 gets the left margin and the last position gets the right margin.
                // Because this is an else-if, a single page, which is both first and last, gets
                // only the left margin.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = EDGE_SPACING;
                } else if (parent.getChildAdapterPosition(view) == pageAdapter.getItemCount() - 1) {
                    outRect.right = EDGE_SPACING;
                }
            }
        });
        // The snap helper makes each fling settle on one card.
        new PagerSnapHelper().attachToRecyclerView(recycler);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (pageListener != null) {
                    // Prefers the first fully visible card. While two cards are only partly shown
                    // mid-swipe this returns -1, and the first partly visible card is used
                    // instead; with an empty list both calls return -1 and nothing is reported.
                    int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (first < 0) {
                        first = layoutManager.findFirstVisibleItemPosition();
                    }
                    if (first >= 0) {
                        pageListener.onPageScrolled(first);
                    }
                }
            }
        });
        firstButtonView.setOnClickListener(this::onFirstButtonClick);
        removeButton.setOnClickListener(this::onRemoveClick);
        addButton.setOnClickListener(this::onAddClick);
        nextButton.setOnClickListener(this::onNextClick);
        findViewById(R.id.page_background).setOnClickListener(this::onPageClick);
        findViewById(R.id.options_button).setOnClickListener(this::onEmptyClick);
    }

    private void onFirstButtonClick(View view) {
        if (pageListener != null) {
            pageListener.onFirstButtonClicked();
        }
    }

    private void onRemoveClick(View view) {
        if (pageListener != null) {
            pageListener.onRemoveClicked();
        }
    }

    private void onAddClick(View view) {
        if (pageListener != null) {
            pageListener.onAddClicked();
        }
    }

    private void onNextClick(View view) {
        if (pageListener != null) {
            pageListener.onNextClicked();
        }
    }

    private void onPageClick(View view) {
        if (pageListener != null) {
            pageListener.onPageClicked();
        }
    }

    private void onEmptyClick(View view) {
        if (pageListener != null) {
            pageListener.onEmptyClicked();
        }
    }

    void setPageListener(PicturePresenter pageListener) {
        this.pageListener = pageListener;
    }

    void scrollToLast() {
        layoutManager.scrollToPosition(pageAdapter.getItemCount() - 1);
    }

    /**
     * The counter and the adapter are updated first, and then the buttons are toggled from the
     * page's flags. For example, a page with a target file that is not editable shows addButton
     * but hides nextButton.
     */
    void bindPage(String title, PictureEditor page) {
        appBar.setTitle(title);
        updatePageCount(page);
        pageAdapter.setPage(page);
        ViewUtils.setVisible(firstButtonView, page.isTargetSet());
        ViewUtils.setVisible(emptyView, page.isTargetSet());
        ViewUtils.setVisible(nextButton, page.isEditable() && page.hasTargetFile());
        ViewUtils.setVisible(addButton, page.hasTargetFile());
        ViewUtils.setVisible(removeButton, page.hasPicture());
    }

    void updatePageCount(PictureEditor page) {
        // visibleIndex is zero-based, so one is added; visibleIndex 0 with 3 pictures formats
        // page_counter with 1 and 3.
        String pageTitle = getContext().getString(
                R.string.page_counter,
                page.visibleIndex + 1,
                page.countPictures()
        );
        pageCountView.setText(pageTitle);
    }

    /**
     * Holds one page card. position is rewritten on every bind, so the click and text listeners
     * created once here always report the card's current index.
     */
    class PageHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView textView;
        int position;

        PageHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.comment_text);
            itemView.setClipToOutline(true);
            // getWidth here is the enclosing PageEditorView's width when the holder is created,
            // minus 32 dp and twice EDGE_SPACING, which is 96 dp in total. At a density of 3, a
            // 1080 px view gives 1080 - 288 = 792 px cards.
            int width = getWidth() - ((int) UnitUtils.dpToPx(32F) + EDGE_SPACING * 2);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(width, LayoutParams.MATCH_PARENT));
            itemView.findViewById(R.id.highlight_view).setOnClickListener(this::onSelectClick);
            imageView.setOnClickListener(this::onFullscreenClick);
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The watcher also fires when onBindViewHolder calls setText with a different
                    // comment, so the presenter hears bound values as well as typed ones.
                    if (pageListener != null) {
                        PicturePresenter listener = pageListener;
                        listener.onCommentChanged(position, textView.getText().toString());
                    }
                }
            });
        }

        private void onSelectClick(View view) {
            if (pageListener != null) {
                pageListener.onPageSelected(position);
            }
        }

        private void onFullscreenClick(View view) {
            if (pageListener != null) {
                pageListener.onFullscreenClicked(position);
            }
        }
    }

    class PageAdapter extends RecyclerView.Adapter<PageHolder> {
        private PictureEditor page;

        PageAdapter() {
            // Item ids are the positions themselves; see getItemId.
            this.setHasStableIds(true);
        }

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new PageHolder(inflater.inflate(R.layout.view_page_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            holder.position = position;
            // With the application context, each load is tied to the application's lifetime rather
            // than to this view.
            Context context = FieldTrialsApplication.getAppContext();
            Glide.with(context)
                    .load(page.getFileAt(position))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.dotted_image_border)
                    .into(holder.imageView);

            String newText = page.getComment(position);
            // Text is set only when it differs, which keeps the cursor in place and avoids firing
            // the watcher for an unchanged comment.
            if (!newText.equals(holder.textView.getText().toString())) {
                holder.textView.setText(newText);
            }
            ViewUtils.setVisible(holder.textView, page.hasFileAt(position));
        }

        @Override
        public int getItemCount() {
            // With no page bound yet, the strip is empty.
            return page == null ? 0 : page.countPictures();
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        void setPage(PictureEditor page) {
            // A first page, or a change in picture count, rebinds everything. With the same count,
            // every card is redrawn in place: going from 3 pictures to 3 calls
            // notifyItemRangeChanged(0, 3).
            boolean newPage = this.page == null || this.page.countPictures() != page.countPictures();
            this.page = page;
            if (newPage) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeChanged(0, page.countPictures());
            }
        }
    }
}
