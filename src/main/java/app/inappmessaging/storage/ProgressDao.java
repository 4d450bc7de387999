package app.inappmessaging.storage;

import app.filter.store.FilterSource;
import kotlinx.datetime.Instant;

public interface ProgressDao extends FilterSource
{
    /**
     * Four String and two int parameters. Swapping progress and total, or any two Strings, still
     * compiles.
     */
    void saveProgress(String id, String name, String data, int progress, int total, String state);

    boolean matches(Instant timestamp);

    boolean isComplete();

    /**
     * Drops what the store keeps of its table so the next reads go back to it (the v1 sync's answer).
     */
    void clearCache();
}
