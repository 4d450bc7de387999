/*
 * Caches bitmaps weighted by their byte count; when an entry is removed without a replacement, the
 * bitmap is also dropped from the pool's size-keyed lists.
 */
package norlavo

import android.graphics.Bitmap
import android.util.LruCache

internal class BitmapLruCache(val pool: LruCache2, maxSize: Int): LruCache<Bitmap, Bitmap>(maxSize) {

    override fun sizeOf(key: Bitmap, value: Bitmap): Int {
        return value.byteCount
    }

    override fun entryRemoved(evicted: Boolean, key: Bitmap, oldValue: Bitmap, newValue: Bitmap?) {
        if (newValue == null) {
            pool.bitmapsBySize[LruCache2.sizeKey(key.getWidth(), key.getHeight())]?.remove(key)
        }
    }
}
