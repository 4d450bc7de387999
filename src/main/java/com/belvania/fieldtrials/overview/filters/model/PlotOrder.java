/*
 * Plot sort order with an int code for persistence; fromInt maps 0 to WALKING_ORDER and any other
 * value to NAME.
 */
package com.belvania.fieldtrials.overview.filters.model;

public enum PlotOrder {
    WALKING_ORDER(0),
    NAME(1);

    private int value;

    PlotOrder(int value) {
        this.value = value;
    }

    int toInt() {
        return this.value;
    }

    static PlotOrder fromInt(int value) {
        return (value == 0) ? WALKING_ORDER : NAME;
    }
}
