package app.plot.filter;

import Fg.g_2;

import Ve.e_2;

public interface TaskDispatcher {
    /**
     * Both methods take the same overviewElementId to pick the element.
     */
    public Object dispatch(
        int overviewElementId,
        OverviewFilterModel overviewFilterModel,
        e_2 continuation
    );

    public g_2 getHandler(int overviewElementId);
}
