/*
 * Declares a tracker that is initialized with a Context, then records named events with parameter
 * maps and a user id.
 */
package analytics;

import android.content.Context;

import java.util.Map;

public interface AnalyticsTracker {
    void initialize(Context context);

    void trackEvent(String eventName, Map<String, Object> params);

    void setUserId(String userId);
}
