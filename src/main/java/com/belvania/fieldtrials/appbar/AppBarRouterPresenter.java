/*
 * Handles the app bar's back action by handing it directly to the screen router's goBack, with no
 * other logic.
 */
package com.belvania.fieldtrials.appbar;

import com.belvania.fieldtrials.router.ScreenRouter;

public class AppBarRouterPresenter implements AppBarPresenter {
    private ScreenRouter router;

    public AppBarRouterPresenter(ScreenRouter router) {
        this.router = router;
    }

    @Override
    public void onBack() {
        router.goBack();
    }
}
