/*
 * Moves the entry at idx one step up or down.
 */
package com.belvania.fieldtrials.overview.filters.components;

public interface OrderHeaderPresenter {
    void move(int idx, OrderActionView.Direction direction);
}
