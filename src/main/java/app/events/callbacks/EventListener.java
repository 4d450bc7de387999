package app.events.callbacks;

import Pg.h_2;

import ef.p_2;

public interface EventListener {
    void onEvent(p_2 listener);

    /**
     * Same as onEvent, but passes data along with the listener.
     */
    void onEventWithData(h_2 data, p_2 listener);
}
