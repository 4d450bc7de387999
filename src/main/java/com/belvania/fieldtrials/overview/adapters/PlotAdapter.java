/*
 * Binds one row per plot in the overview's plot column and reports taps on a row or on its
 * add-plot button through Listener. Each row shows the plot name, an optional detail line and an
 * add-plot button. The row height is computed by height on construction and on every update, then
 * applied to every bound row so all plot rows share one size. headerMode 0 is the collapsed
 * layout, where the name fills the row and details are hidden, and mode 1 shows details.
 * PlotWidthEstimator measures and caches the expanded column width, and height reads that cache to
 * decide whether titles wrap, so the two-line case only applies once the width has been measured.
 */
package com.belvania.fieldtrials.overview.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.overview.views.ValuesLayoutManager;
import com.belvania.fieldtrials.overview.views.WidthEstimator;
import com.belvania.fieldtrials.utils.TextEstimator;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.ViewUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlotAdapter extends RecyclerView.Adapter<PlotAdapter.PlotVH> {
    /**
     * Caps the expanded plot column at 80% of the screen width; height treats a cached width
     * exactly at this cap as a title that wraps onto two lines.
     */
    private static final float PLOT_TITLE_MAX_WIDTH_PERCENTAGE = 0.8f;
    private static final int TITLE_MARGIN = (int) UnitUtils.dpToPx(2f);
    private static final int ADD_PLOT_WIDTH = (int) UnitUtils.dpToPx(36f);
    private OverviewData data;
    private final Listener listener;
    private int headerMode;
    /**
     * Pixel height given to every row, recomputed together with headerMode so rows match the
     * current layout.
     */
    private int cellHeight;

    public PlotAdapter(Context ctx, Listener listener, OverviewData data, int headerMode, WidthEstimator estimator) {
        this.listener = listener;
        this.data = data;
        this.headerMode = headerMode;
        this.cellHeight = height(ctx, headerMode, estimator);
    }

    /**
     * Row height is one line of the bold name font (two when the title width is capped), plus one
     * line of the detail font, plus padding on both sides, never less than 36dp. For example, a
     * 20px name line doubled to 40, a 15px detail line and a padding sum of 16 give max(36dp, 71).
     */
    public static int height(Context ctx, int headerMode, WidthEstimator estimator) {
        int padding = 2 * ValuesLayoutManager.PADDING;
        int name = (int) ctx.getResources().getDimension(R.dimen.overview_font_size);
        int detail = (int) ctx.getResources().getDimension(R.dimen.overview_plot_detail_font_size);
        TextEstimator nameEstimator = new TextEstimator(ctx, name, true);
        TextEstimator detailEstimator = new TextEstimator(ctx, detail, false);
        // A title capped at the maximum width is assumed to wrap onto a second line
        boolean twoLines = headerMode == 1 &&
                estimator.plotWidthEstimator.cachedFullWidth == (getScreenWidth(ctx) * PLOT_TITLE_MAX_WIDTH_PERCENTAGE);
        // The sample "Aq" has both a capital and a descender, so the measured height covers a full
        // line of glyphs.
        float nameHeight = nameEstimator.height("Aq", Integer.MAX_VALUE) * (twoLines ? 2 : 1);
        float detailHeight = detailEstimator.height("Aq", Integer.MAX_VALUE);
        return Math.round(Math.max(UnitUtils.dpToPx(36), nameHeight + detailHeight + padding));
    }

    private static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * New data, mode or estimator can change both the row count and the row height, so every row
     * is rebound.
     */
    public void update(Context ctx, OverviewData data, int headerMode, WidthEstimator estimator) {
        this.data = data;
        this.headerMode = headerMode;
        this.cellHeight = height(ctx, headerMode, estimator);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PlotVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_overview_plot, parent, false);
        return new PlotVH(view);
    }

    @Override
    public int getItemCount() {
        return data.countPlots();
    }

    @Override
    public void onBindViewHolder(final @NonNull PlotVH holder, final int position) {
        ViewUtils.setVisible(holder.details, headerMode == 1);
        ViewUtils.setVisible(holder.addPlot, data.canAddPlot());
        // In collapsed mode the name takes the whole row height; otherwise it wraps its content so
        // the detail line fits below it.
        holder.name.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerMode == 0 ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT));
        holder.name.setText(data.plot(position));
        int countPlotDetails = data.countPlotDetails();
        // LinkedHashMap keeps the details in index order; two details with the same text merge
        // into one entry carrying the later highlight flag.
        Map<String, Boolean> details = new LinkedHashMap<>();
        for (int i = 0; i < countPlotDetails; i++) {
            details.put(data.plotDetail(position, i), data.highlightPlotDetail(position, i));
        }
        holder.setDetail(details, data.treatmentName(position));
        holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight));
        // The listeners capture the position being bound, so they are set again on every bind.
        holder.itemView.setOnClickListener(v -> listener.onPlotClick(position));
        holder.addPlot.setOnClickListener(v -> listener.onAddPlot(position));
    }

    class PlotVH extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView details;
        private final ImageButton addPlot;
        private final LinearLayout nameContainer;

        PlotVH(View itemView) {
            super(itemView);
            nameContainer = itemView.findViewById(R.id.name_container);
            name = itemView.findViewById(R.id.name);
            details = itemView.findViewById(R.id.details);
            addPlot = itemView.findViewById(R.id.add_plot);
        }

        /**
         * Builds "treatment: detail1, detail2", bolding each detail whose flag is true, and drops
         * the prefix when treatment is null. For example, treatment "T1" with {"a"=true,
         * "b"=false} yields "T1: a, b" with only "a" in bold.
         */
        void setDetail(Map<String, Boolean> map, String treatment) {
            SpannableStringBuilder str = new SpannableStringBuilder("");
            if (treatment != null) {
                str.append(treatment).append(": ");
            }

            int i = 0;
            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                int start = str.length();
                str.append(entry.getKey());
                StyleSpan span = new StyleSpan(entry.getValue() ? Typeface.BOLD : Typeface.NORMAL);
                // EXCLUSIVE_EXCLUSIVE keeps the ", " separator and any later detail appended at
                // the span's end out of this style.
                str.setSpan(span, start, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The counter keeps a separator from trailing the last detail.
                if (i < (map.size() - 1)) {
                    str.append(", ");
                }
                i++;
            }
            details.setText(str);
        }
    }

    public interface Listener {
        void onPlotClick(int plotIdx);

        void onAddPlot(int plotIdx);
    }

    public static class PlotWidthEstimator {
        private float cachedFullWidth = -1;
        private final Context ctx;
        private final OverviewData data;

        public PlotWidthEstimator(Context ctx, OverviewData data) {
            this.ctx = ctx;
            this.data = data;
        }

        /**
         * Collapsed mode returns a fixed dimension. Expanded mode measures every plot title once
         * and reuses the result for the life of this instance, with -1 marking a width not yet
         * measured.
         */
        public float width(int headerMode) {
            if (headerMode == 0) {
                return ctx.getResources().getDimension(R.dimen.overview_plot_width_collapsed);
            } else {
                if (cachedFullWidth > -1) {
                    return cachedFullWidth;
                } else {
                    int font = (int) ctx.getResources().getDimension(R.dimen.overview_font_size);
                    TextEstimator estimator = new TextEstimator(ctx, font, true);
                    int maxSize = 0;
                    for (int i = 0; i < data.countPlots(); i++) {
                        int w = estimator.width(data.plot(i));
                        maxSize = Math.max(maxSize, w);
                    }
                    // The widest title, plus padding on both sides, the title margin and, when
                    // plots can be added, room for the 36dp add button.
                    int newSize = 2
                            * ValuesLayoutManager.PADDING
                            + TITLE_MARGIN
                            + (data.canAddPlot() ? ADD_PLOT_WIDTH : 0)
                            + maxSize;

                    // The width is clamped between the expanded-width dimension and 80% of the
                    // screen. On a 1080px-wide screen any result above 864px becomes 864, which
                    // height then reads as a two-line title.
                    cachedFullWidth = Math.min(getScreenWidth(ctx) * PLOT_TITLE_MAX_WIDTH_PERCENTAGE,
                            Math.max(ctx.getResources().getDimension(R.dimen.overview_plot_width_expanded),
                                    newSize));
                    return cachedFullWidth;
                }
            }
        }
    }
}
