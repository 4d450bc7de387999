/*
 * Declares an analytics sink that is initialized with a Context, then sends or tracks events and
 * records a user id.
 */
package analytics;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public interface AnalyticsEventSink {
    void initialize(Context context);

    Object sendEvent(AnalyticEvent event, Function0<Object> task);

    void trackEvent(AnalyticEvent analyticEvent);

    void setUserId(String userId);
}
