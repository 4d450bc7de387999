/*
 * Single-method callback that turns a key, a DimensionMetaInfo, a value and an index into a
 * string.
 */
package app.plot;

import app.dataset.dimension.DimensionMetaInfo;

public interface StringLookup {

    String lookup(String key, DimensionMetaInfo dimensionMetaInfo, String value, int index);
}
