/*
 * Adapts an ML Kit barcode object to the a_2 interface: most methods return one of its fields
 * directly, and b() derives a bounding box from its corner points.
 */
package barcode;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.internal.mlkit_vision_barcode.zzu;

import K8.a_2;

public final class BarcodeWrapper implements a_2 {

    private final zzu barcode;

    public BarcodeWrapper(zzu barcode) {
        this.barcode = barcode;
    }

    @Override
    public final String a() {
        return this.barcode.zzc;
    }

    // Smallest rectangle holding all corner points, or null when there are none.
    @Override
    public final Rect b() {
        Point[] points = this.barcode.zze;
        if (points != null && points.length > 0) {
            // Starting each bound at its opposite extreme lets the first point set all four;
            // corners (2,5), (8,1), (6,9) give Rect(2, 1, 8, 9).
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int i = 0; i < this.barcode.zze.length; i++) {
                Point point = this.barcode.zze[i];
                minX = Math.min(minX, point.x);
                maxX = Math.max(maxX, point.x);
                minY = Math.min(minY, point.y);
                maxY = Math.max(maxY, point.y);
            }
            // Rect takes left, top, right, bottom, so the largest x and y become the right and
            // bottom edges.
            return new Rect(minX, minY, maxX, maxY);
        }
        return null;
    }

    @Override
    public final String c() {
        return this.barcode.zzb;
    }

    @Override
    public final int d() {
        return this.barcode.zzd;
    }

    @Override
    public final Point[] e() {
        // Hands out the wrapped array itself, not a copy.
        return this.barcode.zze;
    }

    @Override
    public final int getFormat() {
        return this.barcode.zza;
    }

}
