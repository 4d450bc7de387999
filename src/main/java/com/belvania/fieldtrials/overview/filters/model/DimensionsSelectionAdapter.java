/*
 * Exposes one dimension of a DimFilters, chosen by dmIdx, as a SelectionAdapter by forwarding
 * every call with that fixed index.
 */
package com.belvania.fieldtrials.overview.filters.model;

public class DimensionsSelectionAdapter implements SelectionAdapter {

    /**
     * Item indexes passed to the methods are positions within this one dimension.
     */
    private final int dmIdx;
    private final OverviewFilters.DimFilters filters;

    DimensionsSelectionAdapter(int dmIdx, OverviewFilters.DimFilters filters) {
        this.dmIdx = dmIdx;
        this.filters = filters;
    }

    @Override
    public String name(int idx) {
        return filters.dim(dmIdx, idx);
    }

    @Override
    public boolean isSelected(int idx) {
        return filters.isDimSelected(dmIdx, idx);
    }

    @Override
    public int count() {
        return filters.countDims(dmIdx);
    }

    @Override
    public boolean isExpanded() {
        return filters.isExpanded(dmIdx);
    }
}
