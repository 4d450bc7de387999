/*
 * Cache contract: read keys into a pair, store a map, and merge two key collections.
 */
package app.inappmessaging.storage;

import kotlin.Pair;

import java.util.Collection;
import java.util.Map;

public interface CacheOps
{
    Pair getCachedValues(Collection keys);

    void putCachedValues(Map values);

    Map mergeCache(Collection keys, Collection otherKeys);
}
