/*
 * Pages through a DatasetGridPair with one page per site. Each page is a newly inflated grid whose
 * RecyclerView gets a PlotCellAdapter for that site index and the shared selection listener. An
 * empty view shows for a site with no rows or no columns. Until setData is called the count is
 * zero, so no page or title asks for data.
 */
package com.belvania.fieldtrials.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.belvania.fieldtrials.R;

import app.models.DimensionModel;
import app.plot.DatasetGridPair;
import app.plot.SiteGridDataModel;

//Soporta el paginado
class PlotPagerAdapter extends PagerAdapter {

    private Context context;
    private PlotCellAdapter.PlotSelectionListener listener;
    private DatasetGridPair data;

    PlotPagerAdapter(Context context, PlotCellAdapter.PlotSelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.data == null ? 0 : this.data.getData().getSites().size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A site with no site dimension gets an empty title.
        DimensionModel site = this.data.getData().getSites().get(position).getSite();
        return (CharSequence) (site == null ? "" : site.getName());
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View viewObj = LayoutInflater.from(this.context).inflate(R.layout.trials_plot_grid, (ViewGroup) null);
        View emptyView = viewObj.findViewById(R.id.empty_view);
        RecyclerView recyclerView = (RecyclerView) viewObj.findViewById(R.id.recycler_view);
        SiteGridDataModel gridData = this.data.getData().getSites().get(position);
        // A zero in either size means no cells; for example, 0 columns by 5 rows shows the empty
        // view, and the cell adapter reports 0 items.
        if (gridData.getNumberOfColumns() > 0 && gridData.getNumberOfRows() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(
                new PlotCellAdapter(this.data, position, this.listener)
        );
        // The span count equals the column count (at least one), so each grid row fills one line.
        // This matches the row-major position mapping in PlotCellAdapter.
        recyclerView.setLayoutManager(
                new GridLayoutManager(this.context, Math.max(1, gridData.getNumberOfColumns()))
        );
        // The page view itself is the key object, which is why isViewFromObject compares identity
        // and destroyItem removes it directly.
        container.addView(viewObj);
        return viewObj;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    void setData(DatasetGridPair data) {
        this.data = data;
        // Makes the pager, and the tabs linked to it, read the count and titles again.
        this.notifyDataSetChanged();
    }
}
