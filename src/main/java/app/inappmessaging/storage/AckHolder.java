package app.inappmessaging.storage;

import app.filter.store.FilterSource;
import app.time.Timestamp;

/**
 * Adds only matches and isAcked to FilterSource.
 */
public interface AckHolder extends FilterSource
{
    boolean matches(Timestamp timestamp);

    boolean isAcked();
}
