/*
 * Binds the cells of one row, chosen by index, into a RecyclerView, sizing, labelling and coloring
 * each cell from a TrialDataController and two column calculators supplied together through
 * setData. Taps on a cell go to a CellActions callback, and taps on its menu button open a popup
 * menu whose items are enabled or shown according to the cell's state before forwarding the choice
 * to the same callback. No items are shown until setData has supplied data, a row index and the
 * height calculator.
 */
package app.overview.adapter;

import com.belvania.fieldtrials.utils.ViewUtils;
import app.trial.TrialDataController;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.views.ColumnSizes;
import com.belvania.fieldtrials.overview.views.ColumnWidths;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter for rendering a list of cells within a row.
 */
public class CellAdapter extends RecyclerView.Adapter<CellAdapter.CellHolder> {

    /**
     * Background palette indexed by cell priority modulo its ten entries; for example priority 13
     * picks the fourth entry. Java's % keeps the sign, so a priority must be non-negative to give
     * a valid index.
     */
    public static final int COLORS[] = {0xffd0d2ff, 0xffd2e09c, 0xfffaf391, 0xffffcccf, 0xffd3eaff, 0xffefcfeb, 0xfff1d8bf, 0xffe1eee3, 0xffdee8f9, 0xffd9d9d9};

    private final CellActions actions;
    private TrialDataController data;
    /**
     * Row index into the data; -1 means no row has been set and keeps getItemCount at 0.
     */
    private int index = -1;
    private ColumnSizes widthCalculator;
    private ColumnWidths heightCalculator;

    public CellAdapter(CellActions actions) {
        this.actions = actions;
    }

    static void showItemMenu(CellActions actions, TrialDataController data, View menuButton, int overviewIndex, int rowIndex, int cellIndex) {
        // Runs before any menu item state is read.
        actions.prepareMenu();

        PopupMenu contextMenu = new PopupMenu(menuButton.getContext(), menuButton);

        contextMenu.inflate(R.menu.cell_menu);
        MenuItem editItem = contextMenu.getMenu().findItem(R.id.action_edit);
        MenuItem copyItem = contextMenu.getMenu().findItem(R.id.action_copy);
        MenuItem removeItem = contextMenu.getMenu().findItem(R.id.action_remove);

        // Edit is enabled only for active cells and copy only when the cell's editable flag is
        // set, while remove is hidden rather than disabled when the row can't be removed.
        editItem.setEnabled(data.isCellActive(rowIndex, cellIndex));
        copyItem.setEnabled(data.isCellEditableFlag(rowIndex, cellIndex));
        removeItem.setVisible(data.isRowRemovable(rowIndex));

        contextMenu.setOnMenuItemClickListener((MenuItem item) -> {
            if (item.getItemId() == R.id.action_edit) {
                actions.onItemEdit(overviewIndex, rowIndex, cellIndex);
            } else if (item.getItemId() == R.id.action_copy) {
                actions.onItemCopy(rowIndex, cellIndex);
            } else if (item.getItemId() == R.id.action_remove) {
                actions.onItemRemove(rowIndex);
            }
            // Returning false reports the click as not consumed to the PopupMenu.
            return false;
        });
        contextMenu.show();
    }

    private void onMenuButtonClick(int cellIndex, View menuButton) {
        // This adapter has no overview index, so -1 is passed and reaches onItemEdit as the
        // overviewIndex.
        CellAdapter.showItemMenu(actions, data, menuButton, -1, index, cellIndex);
    }

    private void onItemClick(int cellIndex, View itemView) {
        // The row index is passed in the overviewIndex position of onItemOpen and the cell index
        // as its second argument.
        actions.onItemOpen(index, cellIndex);
    }

    public void bindCell(final CellHolder holder, final int cellIndex) {
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Set the itemView layout height according to its row size
        layoutParams.height = heightCalculator.getWidth(index);
        holder.itemView.setLayoutParams(layoutParams);
        // title
        holder.title.setText(data.getCellRef(index, cellIndex));
        // The title gets its per-cell width from widthCalculator and the same row height as the
        // item view.
        holder.title.setLayoutParams(new LinearLayout.LayoutParams(widthCalculator.getCellWidth(index, cellIndex), heightCalculator.getWidth(index)));
        holder.title.setSingleLine(heightCalculator.isFirst());
        // menu button
        ViewUtils.setVisible(holder.menuButton, data.isCellVisible(index, cellIndex));
        // Listeners are reassigned on every bind because holders are recycled, and each lambda
        // captures this bind's cellIndex.
        holder.menuButton.setOnClickListener(view -> onMenuButtonClick(cellIndex, view));
        // item
        holder.itemView.setOnClickListener(view -> onItemClick(cellIndex, view));
        holder.itemView.setBackgroundColor(COLORS[data.getCellPriority(index, cellIndex) % COLORS.length]);
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the RecyclerView attaches the view itself.
        return new CellHolder(inflater.inflate(R.layout.cell_view, viewGroup, false));
    }

    /**
     * Replaces all four fields together and then redraws every cell; calling it is what makes
     * getItemCount non-zero.
     */
    public void setData(TrialDataController data, int index, ColumnSizes widthCalculator, ColumnWidths heightCalculator) {
        this.data = data;
        this.index = index;
        this.widthCalculator = widthCalculator;
        this.heightCalculator = heightCalculator;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // These checks keep bindCell, which dereferences data, index and heightCalculator, from
        // running before setData.
        if (data != null && index != -1 && heightCalculator != null) {
            return data.getCellSize(index);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(CellAdapter.CellHolder viewHolder, int i) {
        bindCell(viewHolder, i);
    }

    /**
     * Receives cell taps and menu choices; prepareMenu is called before each popup menu is built.
     */
    public interface CellActions {

        void prepareMenu();

        void onItemOpen(int overviewIndex, int index);

        void onItemEdit(int overviewIndex, int rowIndex, int cellIndex);

        void onItemRemove(int rowIndex);

        void onItemCopy(int rowIndex, int cellIndex);
    }

    /**
     * Keeps the title and menu button found in the cell_view layout so each bind reuses them
     * without searching the view tree again.
     */
    static class CellHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageButton menuButton;

        CellHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            menuButton = (ImageButton) view.findViewById(R.id.button_menu);
        }
    }
}
