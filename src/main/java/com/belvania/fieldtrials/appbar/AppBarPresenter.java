/*
 * Declares the single back-navigation action an app bar passes to its presenter.
 */
package com.belvania.fieldtrials.appbar;

public interface AppBarPresenter {
    void onBack();
}
