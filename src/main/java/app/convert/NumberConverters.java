/*
 * Provides one shared column adapter that decodes stored numbers to Long and encodes entity
 * numbers back to Integer, both by plain casts.
 */
package app.convert;

import db.query.ColumnAdapter;

public abstract class NumberConverters {
    private static final ColumnAdapter INT_LONG_CONVERTER = new ColumnAdapter() {

        public Integer toInt(long integer) {
            return (int) integer;
        }

        public Long toLong(int integer) {
            return (long) integer;
        }

        @Override
        public Object decode(Object columnValue) {
            return toLong(((Number) columnValue).intValue());
        }

        @Override
        public Object encode(Object entityValue) {
            // Longs outside the int range keep only their low 32 bits, so 4294967297L encodes as
            // 1; decode narrows through intValue the same way.
            return toInt(((Number) entityValue).longValue());
        }
    };

    public static final ColumnAdapter getConverter() {
        return INT_LONG_CONVERTER;
    }
}
