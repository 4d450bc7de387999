/*
 * Lists one summary row per plot with its name and plot labels, the last plot in bold.
 * measureRowHeight derives a single row height from text metrics and the display mode, recomputed
 * in the constructor and in update, and bindRow applies it to every row. WidthCalculator
 * separately measures the widest row name to size the title column and caps it at 80% of the
 * screen width. measureRowHeight compares against that same 80% value to decide when titles wrap.
 * Clicks on a row or its action button reach SummaryListener with the row position.
 */
package app.overview.adapter;

import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.utils.TextEstimator;
import com.belvania.fieldtrials.utils.ViewUtils;
import app.trial.TrialDataController;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.views.ColumnSizes;
import com.belvania.fieldtrials.overview.views.ValuesLayoutManager;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

public class SummaryAdapter extends RecyclerView.Adapter {
    /**
     * Converted from dp to pixels once, when the class loads.
     */
    private static final int smallPadding = (int) UnitUtils.dpToPx(2.0F);

    private final SummaryListener listener;
    private TrialDataController values;
    /**
     * Converted once at class load; added to the title column width while syncing.
     */
    private static final int minColumnWidth = (int) UnitUtils.dpToPx(36.0F);
    private int displayMode;
    private int rowHeight;

    public SummaryAdapter(Context context, SummaryListener listener,
                          TrialDataController values, int displayMode, ColumnSizes sizes) {
        this.listener = listener;
        this.values = values;
        this.displayMode = displayMode;
        rowHeight = measureRowHeight(context, displayMode, sizes);
    }

    private static int readScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int measureRowHeight(Context context, int displayMode,
                                       ColumnSizes columnSizes) {
        // Despite its name, width holds the title's single-line height, measured on the sample
        // text.
        int padding = ValuesLayoutManager.gapSize * 2;
        int titleSize = (int) context.getResources().getDimension(R.dimen.heading_text_size);
        int valueSize = (int) context.getResources().getDimension(R.dimen.content_text_size);
        TextEstimator titleMeasurer = new TextEstimator(context, titleSize, true);
        TextEstimator valueMeasurer = new TextEstimator(context, valueSize, false);
        float width = titleMeasurer.height("Aq", Integer.MAX_VALUE);
        // A title column at its widest allowed width wraps onto two lines
        boolean wrapText = false;
        // Only display mode 1 checks for the cap: a cached width exactly equal to 80% of the
        // screen width doubles the title height.
        if (displayMode == 1) {
            if (columnSizes.cellHelper.cachedWidth
                    == readScreenWidth(context) * 0.8F) {
                wrapText = true;
            }
        }
        if (wrapText) {
            width *= 2f;
        }
        float valueHeight = valueMeasurer.height("Aq", Integer.MAX_VALUE);
        float rawHeight = width + valueHeight;
        // The height is never below 36dp. Title 20px, value 16px and padding 8px give 44px, but if
        // 36dp converts to 54px, 54 is used.
        return Math.round(Math.max(UnitUtils.dpToPx(36.0F), rawHeight + padding));
    }

    private void onRowClicked(int row, View view) {
        listener.onRowSelected(row);
    }

    private void onRowActionClicked(int row, View view) {
        listener.onRowAction(row);
    }

    public void bindRow(SummaryHolder holder, int position) {
        // The values line shows only in mode 1. The title fills the row height in mode 0 and wraps
        // its content otherwise.
        ViewUtils.setVisible(holder.valueView, displayMode == 1);
        ViewUtils.setVisible(holder.actionButton, values.isSyncing());
        holder.titleView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, displayMode == 0
                        ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT));
        holder.titleView.setText(values.formatCellName(position));
        int plotsNum = values.getRowCount();
        // LinkedHashMap keeps plot order. Plots sharing a label collapse into one entry holding
        // the later plot's flag.
        Map<CharSequence, Boolean> valueMap = new LinkedHashMap<>();
        for (int i=0; i < plotsNum; ++i) {
            valueMap.put(values.getPlotLabel(position, i), values.isLastPlot(position, i));
        }
        holder.bindValues(valueMap, values.getPlotCodeLabel(position));
        // Every row gets the same precomputed height.
        holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        holder.itemView.setOnClickListener(view -> SummaryAdapter.this.onRowClicked(position, view));
        holder.actionButton.setOnClickListener(view -> SummaryAdapter.this.onRowActionClicked(position, view));
    }

    @Override
    public SummaryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_summary, parent, false);
        return new SummaryHolder(view);
    }

    @Override
    public int getItemCount() {
        return values.getPlotCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindRow((SummaryHolder) viewHolder, position);
    }

    class SummaryHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final TextView titleView;
        private final TextView valueView;
        private final ImageButton actionButton;

        SummaryHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.titleContainer);
            titleView = (TextView) view.findViewById(R.id.itemTitle);
            valueView = (TextView) view.findViewById(R.id.values);
            actionButton = (ImageButton) view.findViewById(R.id.rowAction);
        }

        /**
         * Example: label L with A normal and B bold gives "L: A, B". Commas go only between
         * entries, and a null label drops the prefix.
         */
        void bindValues(Map<CharSequence, Boolean> values, String label) {
            SpannableStringBuilder builder = new SpannableStringBuilder("");
            if (label != null) {
                builder.append(label);
                builder.append(": ");
            }
            int index = 0;
            for (Map.Entry<CharSequence, Boolean> entry : values.entrySet()) {
                int pos = builder.length();
                builder.append(entry.getKey());
                int end = builder.length();
                // The span covers only the text just appended, so each plot label gets its own
                // weight.
                builder.setSpan(new StyleSpan(
                                entry.getValue() ? Typeface.BOLD : Typeface.NORMAL), pos, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (index < values.size() - 1) {
                    builder.append(", ");
                }
                ++index;
            }
            valueView.setText(builder);
        }
    }

    /**
     * Row height depends on the mode and the column sizes, so it is recomputed before the full
     * redraw.
     */
    public void update(Context context, TrialDataController values, int displayMode, ColumnSizes columnSizes) {
        this.values = values;
        this.displayMode = displayMode;
        rowHeight = measureRowHeight(context, displayMode, columnSizes);
        notifyDataSetChanged();
    }

    public interface SummaryListener {
        void onRowSelected(int position);

        void onRowAction(int position);
    }

    /**
     * Sizes title columns. Header 0 uses a fixed dimension, and every other header shares one
     * width that is measured once. That width is cached for the life of the instance against the
     * values given at construction.
     */
    public static class WidthCalculator {
        private final TrialDataController values;
        private final Context context;
        private float cachedWidth = -1;

        public WidthCalculator(Context context, TrialDataController values) {
            this.context = context;
            this.values = values;
        }

        public float getColumnWidth(int headerIdx) {
            if (headerIdx == 0) {
                return context.getResources().getDimension(R.dimen.column_width_head);
            }
            if (cachedWidth > -1f) {
                return cachedWidth;
            }
            int textSize = (int) context.getResources().getDimension(R.dimen.heading_text_size);
            TextEstimator measurer = new TextEstimator(context, textSize, true);
            int maxLength = 0;
            for (int row = 0; row < values.getPlotCount(); ++row) {
                String cellValue = values.formatCellName(row);
                int valueLength = measurer.width(cellValue);
                maxLength = Math.max(maxLength, valueLength);
            }
            // Widest row name plus padding, plus minColumnWidth while syncing, which is when
            // bindRow shows the row action button.
            int width = smallPadding + ValuesLayoutManager.gapSize * 2 + maxLength
                    + (values.isSyncing() ? minColumnWidth : 0);
            // Clamped to at least column_width_widest and at most 80% of the screen width. The cap
            // is applied last, so it wins even over a larger dimension; a 1000px screen caps the
            // width at 800.
            cachedWidth = Math.min(readScreenWidth(context) * 0.8F,
                    Math.max(context.getResources().getDimension(R.dimen.column_width_widest),
                            width));
            return cachedWidth;
        }
    }
}
