package app.inappmessaging.storage;

import app.filter.store.FilterSource;
import kotlinx.datetime.Instant;

/**
 * Adds only matches and isAcked to FilterSource.
 */
public interface AckHolder extends FilterSource
{
    boolean matches(Instant timestamp);

    boolean isAcked();

    /**
     * Drops what the store keeps of its table so the next reads go back to it (the v1 sync's answer).
     */
    void clearCache();
}
