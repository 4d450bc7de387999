/*
 * Declares two event callbacks that each receive a listener taking a Boolean; the second also
 * passes an Instant.
 */
package app.events.callbacks;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.datetime.Instant;

public interface EventListener {
    void onEvent(Function1<? super Boolean, Unit> listener);

    void onEventWithData(Instant data, Function1<? super Boolean, Unit> listener);
}
